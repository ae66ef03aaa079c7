/*
 * Copies one logged message, identified by its GUID, from the database behind soaInfraConn to the
 * one behind loggingConn, and can then delete the source rows. loadReportMsgEntiry reads the
 * attribute row and the data row into the fields and decompresses the stored payload. bakRptMsg
 * inserts those fields as new rows through the logging connection and compresses the payload
 * again. purgeRptMsg deletes the source rows. The backup writes whatever the fields hold, so they
 * must be loaded or set first. Statements come from LoggingDBUtils by number, and no method here
 * commits or closes either connection.
 */
package com.minedex.dsgc.common.logging.entitys;

import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ReportMsgEntity {
	

	
	/**
	 * Bound as parameter 1 of every query, insert and delete below, and the only value toString
	 * shows.
	 */
	private String msgGuid = null;
	private Date dbTimeStamp = null;
	private Date localHostTimeStamp = null;
	private String hostName = null;
	private String sate = null;
	private String node = null;
	private String piplineName = null;
	private String stageName = null;
	private String inboundServiceName = null;
	private String inboundServiceUri = null;
	private String inboundOperation = null;
	
	
	private String outboundServiceName = null;
	private String outboundServiceUri = null;
	private String outboundOperation = null;
	private String msgLables = null;
	private String errorCode = null;
	private String errorReason = null;
	
	private String errorDetails = null;
	
	/**
	 * Stays 0 until a data row is loaded or the setter is called, and is written unchanged to the
	 * backup.
	 */
	private int dataType = 0;
	/**
	 * Charset name for the payload bytes. Null or empty means UTF-8, both when reading and when
	 * writing.
	 */
	private String encoding = null;
	private String dataValue = null;
	
	/**
	 * loggingConn is the target of bakRptMsg. soaInfraConn is the source that load reads and purge
	 * clears. Both come from the caller and are never closed here.
	 */
	private Connection loggingConn = null;
	private Connection soaInfraConn = null;
	
	public ReportMsgEntity( Connection loggingConn, Connection soaInfraConn ,String msgGuid){
		this.loggingConn = loggingConn;
		this.soaInfraConn = soaInfraConn;
		this.msgGuid = msgGuid;
	}
	
	/**
	 * Keeps the full millisecond value, so time of day survives the round trip back through
	 * toTimestamp.
	 */
	private Date toDate(Timestamp ts){
		return ts == null ? null : new Date(ts.getTime());
	}

	private Timestamp toTimestamp(Date d){
		return d == null ? null : new Timestamp(d.getTime());
	}

	/**
	 * If no attribute row or no data row exists, the matching fields keep their earlier values.
	 * SQL and decoding errors are printed and rethrown unchecked, so callers do not go on with a
	 * partly loaded entity.
	 */
	public void loadReportMsgEntiry(){
		PreparedStatement attrPs = null;
		ResultSet attrRs = null;
		PreparedStatement dataPs = null;
		ResultSet dataRs = null;
		try{
			// Fields are read by position from 2 to 18, so their order must match the column order
			// of statement 2.
			attrPs = LoggingDBUtils.getSQLPreparedStatement(this.soaInfraConn, 2);
			attrPs.setString(1, this.msgGuid);
			attrRs = attrPs.executeQuery();
			if(attrRs.next()){
				this.dbTimeStamp = toDate(attrRs.getTimestamp(2));
				this.localHostTimeStamp = toDate(attrRs.getTimestamp(3));
				this.hostName = attrRs.getString(4);
				this.sate = attrRs.getString(5);
				this.node = attrRs.getString(6);
				this.piplineName = attrRs.getString(7);
				this.stageName = attrRs.getString(8);
				this.inboundServiceName = attrRs.getString(9);
				this.inboundServiceUri = attrRs.getString(10);
				this.inboundOperation = attrRs.getString(11);
				this.outboundServiceName = attrRs.getString(12);
				this.outboundServiceUri = attrRs.getString(13);
				this.outboundOperation = attrRs.getString(14);
				this.msgLables = attrRs.getString(15);
				this.errorCode = attrRs.getString(16);
				this.errorReason = attrRs.getString(17);
				this.errorDetails = attrRs.getString(18);
			}
			// Statement 3 supplies the data row: type, encoding and the payload blob in columns 2
			// to 4.
			dataPs = LoggingDBUtils.getSQLPreparedStatement(this.soaInfraConn, 3);
			dataPs.setString(1, msgGuid);
			dataRs = dataPs.executeQuery();
			if(dataRs.next()){
				this.dataType = dataRs.getInt(2);
				this.encoding = dataRs.getString(3);
				Blob dataBlob = dataRs.getBlob(4);
				// Blob positions start at 1, and the whole blob is read into memory at once.
				byte[] blobBytes = dataBlob.getBytes(1, (int)dataBlob.length());
				// Bytes are decoded with the row's own charset and then decompressed. bakRptMsg
				// reverses this by compressing and then encoding with the same charset rule.
				if(this.encoding != null && this.encoding.length()>0 ){
					this.dataValue = MsgCompressUtil.deCompress(new String(blobBytes, this.encoding));
				}else{
					this.dataValue = MsgCompressUtil.deCompress(new String(blobBytes, "utf-8"));
				}
			}
		}catch(SQLException e){
			e.printStackTrace();
			throw new IllegalStateException("Failed to load report message " + msgGuid, e);
		}catch(IOException e){
			e.printStackTrace();
			throw new IllegalStateException("Failed to load report message " + msgGuid, e);
		}finally{
			// Every handle goes through close, even when a query failed or never ran and the
			// variable is still null.
			DSUtils.close(attrRs);
			DSUtils.close(attrPs);
			DSUtils.close(dataRs);
			DSUtils.close(dataPs);
		}
	}
	
	/**
	 * Inserts the backup copy on loggingConn, with the attributes through statement 4 and the
	 * payload through statement 5. Unlike load and purge, exceptions propagate to the caller, and
	 * the finally block still closes every handle.
	 */
	public void bakRptMsg() throws Exception{
		PreparedStatement attrBakPs = null;
		PreparedStatement dataBakPs = null;
		ByteArrayInputStream inStream = null;
		PreparedStatement oralceBakPs = null;
		ResultSet oracleBakRs = null;
		OutputStream os = null;
		try{
			attrBakPs = LoggingDBUtils.getSQLPreparedStatement(this.loggingConn, 4);
			attrBakPs.setString(1, msgGuid);
			attrBakPs.setTimestamp(2, toTimestamp(this.dbTimeStamp));
			attrBakPs.setTimestamp(3, toTimestamp(this.localHostTimeStamp));
			attrBakPs.setString(4, this.hostName);
			attrBakPs.setString(5, this.sate);
			// Text fields are capped to fixed widths before the insert, while hostName and sate go
			// in uncapped.
			attrBakPs.setString(6, truncate(this.node, 128));
			attrBakPs.setString(7, truncate(this.piplineName, 128));
			attrBakPs.setString(8, truncate(this.stageName, 128));
			attrBakPs.setString(9, truncate(this.inboundServiceName, 256));
			attrBakPs.setString(10, truncate(this.inboundServiceUri, 128));
			attrBakPs.setString(11, truncate(this.inboundOperation, 64));
			attrBakPs.setString(12, truncate(this.outboundServiceName, 256));
			attrBakPs.setString(13, truncate(this.outboundServiceUri, 256));
			attrBakPs.setString(14, truncate(this.outboundOperation, 64));
			attrBakPs.setString(15, truncate(this.msgLables, 2048));
			attrBakPs.setString(16, truncate(this.errorCode, 64));
			attrBakPs.setString(17, truncate(this.errorReason, 1024));
			attrBakPs.setString(18, truncate(this.errorDetails, 2048));
			attrBakPs.executeUpdate();
			
			
			dataBakPs = LoggingDBUtils.getSQLPreparedStatement(this.loggingConn, 5);
			dataBakPs.setString(1, msgGuid);
			dataBakPs.setInt(2, this.getDataType());
			// dataValue is overwritten with its compressed form, so after this call getDataValue
			// returns the compressed text, not the loaded payload.
			dataValue = MsgCompressUtil.compress(dataValue);
			byte[] binData = null;
			// Uses the same charset rule as loading: the row's encoding, or UTF-8 when it is
			// empty. That name is stored in column 3 so that a later load decodes the bytes the
			// same way.
			if(this.encoding != null && this.encoding.length()>0){
				dataBakPs.setString(3, this.encoding);
				binData = dataValue.getBytes(this.encoding);
			}else{
				binData = dataValue.getBytes("utf-8");
				dataBakPs.setString(3, "utf-8");
			}
			// One stream serves both paths: other databases bind it as parameter 4, and the Oracle
			// path reads it below to fill the blob.
			inStream = new ByteArrayInputStream(binData);
			if(!DSUtils.loggingIsOracleDB()){
				dataBakPs.setBinaryStream(4, inStream, binData.length);
			}
			
			
			dataBakPs.executeUpdate();
			// on Oracle the blob is written through a separate select after the insert
			if(DSUtils.loggingIsOracleDB()){
				// Statement 6 selects the blob of the row just inserted, by GUID. If no row comes
				// back, the payload bytes are not written.
				oralceBakPs = LoggingDBUtils.getSQLPreparedStatement(this.loggingConn, 6);
				oralceBakPs.setString(1, msgGuid);
				oracleBakRs = oralceBakPs.executeQuery();
				if(oracleBakRs.next()){
					Blob blob = (Blob)oracleBakRs.getBlob(1);
					// Writing starts at blob offset 1 and goes in 4096-byte chunks, so a
					// 10000-byte payload takes writes of 4096, 4096 and 1808 bytes.
					os = blob.setBinaryStream(1L);
					byte[] buf = new byte[4096];
					int numRead = -1;
					int sum = 0;
					while((numRead = inStream.read(buf))!=-1){
						if((++sum) > 10000 && sum < 10100)
							System.out.println("==========>reportMsgEntity 183" + sum);
						os.write(buf, 0, numRead);
					}
					os.flush();
				}
			}
		}finally{
			DSUtils.close(attrBakPs);
			DSUtils.close(dataBakPs);
			DSUtils.close(oracleBakRs);
			DSUtils.close(oralceBakPs);
			DSUtils.close(os);	
			DSUtils.close(inStream);
		}
	}
	
	/**
	 * Deletes this GUID's soaInfra rows with statements 7, 8 and 12, in that order. An
	 * SQLException is printed rather than thrown, and the deletes after the failing one do not
	 * run.
	 */
	public void purgeRptMsg(){
		PreparedStatement delAttrPs = null;
		PreparedStatement delDataPs = null;	
		PreparedStatement delProcessFlas = null;
		try{
			delAttrPs = LoggingDBUtils.getSQLPreparedStatement(this.soaInfraConn, 7);
			delAttrPs.setString(1, this.msgGuid);
			delAttrPs.executeUpdate();
			delDataPs = LoggingDBUtils.getSQLPreparedStatement(this.soaInfraConn, 8);
			delDataPs.setString(1, this.msgGuid);
			delDataPs.executeUpdate();
			delProcessFlas = LoggingDBUtils.getSQLPreparedStatement(this.soaInfraConn, 12);
			delProcessFlas.setString(1, this.msgGuid);
			delProcessFlas.executeUpdate();
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			DSUtils.close(delAttrPs);
			DSUtils.close(delDataPs);	
			DSUtils.close(delProcessFlas);
		}
	}
	
	
	/**
	 * Null and strings no longer than the limit are returned unchanged. Longer ones keep their
	 * first length-1 characters, so a 200-character node with limit 128 becomes 127 characters.
	 */
	private String truncate(String data, int length){
		String returnData = null;
		if(data!=null && data.length()>length){
			returnData = data.substring(0, length-1);
		}else{
			return data;
		}
		return returnData;
	}

	public void setMsgGuid(String msgGuid) {
		this.msgGuid = msgGuid;
	}

	public String getMsgGuid() {
		return msgGuid;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setSate(String sate) {
		this.sate = sate;
	}

	public String getSate() {
		return sate;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getNode() {
		return node;
	}
	
	public void setPiplineName(String piplineName) {
		this.piplineName = piplineName;
	}

	public String getPiplineName() {
		return piplineName;
	}

	public void setStageName(String stageName) {
		this.stageName = stageName;
	}

	public String getStageName() {
		return stageName;
	}

	public void setInboundServiceName(String inboundServiceName) {
		this.inboundServiceName = inboundServiceName;
	}

	public String getInboundServiceName() {
		return inboundServiceName;
	}

	public void setInboundServiceUri(String inboundServiceUri) {
		this.inboundServiceUri = inboundServiceUri;
	}

	public String getInboundServiceUri() {
		return inboundServiceUri;
	}

	public void setInboundOperation(String inboundOperation) {
		this.inboundOperation = inboundOperation;
	}

	public String getInboundOperation() {
		return inboundOperation;
	}

	public void setOutboundServiceName(String outboundServiceName) {
		this.outboundServiceName = outboundServiceName;
	}

	public String getOutboundServiceName() {
		return outboundServiceName;
	}

	public void setOutboundServiceUri(String outboundServiceUri) {
		this.outboundServiceUri = outboundServiceUri;
	}

	public String getOutboundServiceUri() {
		return outboundServiceUri;
	}

	public void setOutboundOperation(String outboundOperation) {
		this.outboundOperation = outboundOperation;
	}

	public String getOutboundOperation() {
		return outboundOperation;
	}

	public void setMsgLables(String msgLables) {
		this.msgLables = msgLables;
	}

	public String getMsgLables() {
		return msgLables;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}



	public void setDbTimeStamp(Date dbTimeStamp) {
		this.dbTimeStamp = dbTimeStamp;
	}

	public Date getDbTimeStamp() {
		return dbTimeStamp;
	}

	public void setLocalHostTimeStamp(Date localHostTimeStamp) {
		this.localHostTimeStamp = localHostTimeStamp;
	}

	public Date getLocalHostTimeStamp() {
		return localHostTimeStamp;
	}

	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	public String getDataValue() {
		return dataValue;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}

	public String getErrorDetails() {
		return errorDetails;
	}
	
	
	
	@Override
	public String toString() {
		return "msgGuid=" +this.msgGuid;
	}

	public void setLoggingConn(Connection loggingConn) {
		this.loggingConn = loggingConn;
	}

	public Connection getLoggingConn() {
		return loggingConn;
	}



}
