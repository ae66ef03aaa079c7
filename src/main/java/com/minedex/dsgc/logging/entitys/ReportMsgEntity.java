/*
 * Carries one report message, keyed by its GUID, from a collection database into a logging
 * database. loadReportMsgEntiry reads an attribute row and a data row by GUID, decoding the stored
 * blob with the row's encoding and decompressing it into dataValue. bakRptMsg writes the same
 * fields to the logging connection and recompresses the payload on the way. purgeRptMsg deletes
 * the source attribute, data and process-flag rows. bakRptMsg writes whatever the fields currently
 * hold, so they must be loaded or set first, and every statement, result set and stream is closed
 * through DSUtils in finally blocks.
 */
package com.minedex.dsgc.logging.entitys;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ReportMsgEntity implements Serializable{
	/**
	 * Key bound as parameter 1 of every query, backup and delete; the load, backup and purge
	 * methods read it but never change it.
	 */
	private String msgGuid = null;	
	/**
	 * Both timestamps are held as java.sql.Date built from the full millisecond value, so
	 * toTimestamp can restore the time of day when backing up.
	 */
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
	 * Stays 0 until a data row is loaded or the setter is called.
	 */
	private int dataType = 0;
	private String encoding = null;
	/**
	 * Holds the decompressed payload after loading; bakRptMsg overwrites it with the compressed
	 * text, so after a backup getDataValue returns the compressed form.
	 */
	private String dataValue = null;
	
	public ReportMsgEntity(String msgGuid) {
		this.msgGuid = msgGuid;
	}
	
	/**
	 * Null-safe and keeps the milliseconds: a Timestamp for 10:15:30.250 becomes a Date with the
	 * same getTime value, time of day included.
	 */
	private static Date toDate(Timestamp ts) {
		return ts == null ? null : new Date(ts.getTime());
	}

	private static Timestamp toTimestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * 从收集数据库获取report信息
	 * @param soaInfraConn
	 */
	public void loadReportMsgEntiry(Connection soaInfraConn) {
		PreparedStatement attrPs = null;
		ResultSet attrRs = null;
		PreparedStatement dataPs = null;
		ResultSet dataRs = null;
		try {
			// Columns are read from index 2 on; column 1 is not read. If no row matches, the
			// attribute fields keep their previous values and no error is raised.
			attrPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn,"SQL_GET_RPT_ATTRIBUTE");
			attrPs.setString(1, msgGuid);
			attrRs = attrPs.executeQuery();
			if (attrRs.next()) {
				dbTimeStamp = toDate(attrRs.getTimestamp(2));
				localHostTimeStamp = toDate(attrRs.getTimestamp(3));
				hostName = attrRs.getString(4);
				sate = attrRs.getString(5);
				node = attrRs.getString(6);
				piplineName = attrRs.getString(7);
				stageName = attrRs.getString(8);
				inboundServiceName = attrRs.getString(9);
				inboundServiceUri = attrRs.getString(10);
				inboundOperation = attrRs.getString(11);
				outboundServiceName = attrRs.getString(12);
				outboundServiceUri = attrRs.getString(13);
				outboundOperation = attrRs.getString(14);
				msgLables = attrRs.getString(15);
				errorCode = attrRs.getString(16);
				errorReason = attrRs.getString(17);
				errorDetails = attrRs.getString(18);
			}
			
			// The data row is queried on its own, so when only the attribute row exists the
			// payload fields simply stay as they were.
			dataPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn,"SQL_GET_RPT_DATA");
			dataPs.setString(1, msgGuid);
			dataRs = dataPs.executeQuery();
			if (dataRs.next()) {
				dataType = dataRs.getInt(2);
				encoding = dataRs.getString(3);
				Blob dataBlob = dataRs.getBlob(4);
				// JDBC blob positions start at 1, so this copies the whole blob into one array.
				byte[] blobBytes = dataBlob.getBytes(1l, (int)dataBlob.length());
				// The row's own encoding decodes the bytes and null or empty falls back to UTF-8,
				// the same rule bakRptMsg uses when encoding, so text written there reads back
				// unchanged.
				if (encoding != null && encoding.length() > 0) {
					dataValue = MsgCompressUtil.deCompress(new String(blobBytes, encoding));
				} else {
					dataValue = MsgCompressUtil.deCompress(new String(blobBytes, "utf-8"));
				}
			}
		} catch (SQLException e) {
			// SQL and decoding failures are printed and rethrown unchecked, so the caller does
			// not go on with a partly loaded entity.
			e.printStackTrace();
			throw new IllegalStateException("Failed to load report message " + msgGuid, e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to load report message " + msgGuid, e);
		} finally {
			// Each result set is closed before its statement.
			DSUtils.close(attrRs);
			DSUtils.close(attrPs);
			DSUtils.close(dataRs);
			DSUtils.close(dataPs);
		}
	}
	
	
	/**
	 * 将数据备份到日志数据库中
	 * @param loggingConn
	 * @throws Exception
	 */
	public void bakRptMsg(Connection loggingConn) throws Exception {
		PreparedStatement attrBakPs = null;
		PreparedStatement dataBakPs = null;
		ByteArrayInputStream inStream = null;
		PreparedStatement oralceBakPs = null;
		ResultSet oracleBakRs = null;
		OutputStream os = null;
		try {
			// Parameter order matches the columns read by loadReportMsgEntiry; parameters 6 to 18
			// are cut to fixed limits before binding, and the timestamps go back as Timestamp with
			// their full milliseconds.
			attrBakPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_BAK_RPT_ATTRIBUTE");
			attrBakPs.setString(1, msgGuid); 
			attrBakPs.setTimestamp(2, toTimestamp(dbTimeStamp));
			attrBakPs.setTimestamp(3, toTimestamp(localHostTimeStamp));
			attrBakPs.setString(4, hostName);
			attrBakPs.setString(5, sate);
			attrBakPs.setString(6, truncate(node, 128));
			attrBakPs.setString(7, truncate(piplineName, 128));
			attrBakPs.setString(8, truncate(stageName, 128));
			attrBakPs.setString(9, truncate(inboundServiceName,256)); 
			attrBakPs.setString(10,truncate(inboundServiceUri, 128));
			attrBakPs.setString(11,truncate(inboundOperation, 64)); 
			attrBakPs.setString(12,truncate(outboundServiceName, 256));
			attrBakPs.setString(13,truncate(outboundServiceUri, 256));  
			attrBakPs.setString(14,truncate(outboundOperation, 64));
			attrBakPs.setString(15,truncate(msgLables, 2048));
			attrBakPs.setString(16,truncate(errorCode, 64)); 
			attrBakPs.setString(17,truncate(errorReason, 1024)); 
			attrBakPs.setString(18,truncate(errorDetails, 2048)); 
			attrBakPs.executeUpdate();
			// 存储数据
			dataBakPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_BAK_RPT_DATA");
			dataBakPs.setString(1, msgGuid);
			dataBakPs.setInt(2, getDataType());
			//压缩
			dataValue = MsgCompressUtil.compress(dataValue);
			byte[] binData = null;
			// The encoding column gets the charset actually used for the bytes, UTF-8 when none is
			// set, so a later load decodes with the same charset.
			if (encoding != null && encoding.length() > 0) {
				dataBakPs.setString(3, encoding);
				binData = dataValue.getBytes(encoding);
			}else {
				binData = dataValue.getBytes("utf-8");
				dataBakPs.setString(3, "utf-8");
			}
			inStream = new ByteArrayInputStream(binData);
			// Other databases receive the bytes as a bound stream in the data statement itself;
			// for Oracle, parameter 4 is left unbound here and the bytes are written afterwards
			// into the blob of the row selected by GUID.
			if (!DSUtils.loggingIsOracleDB()) {
				dataBakPs.setBinaryStream(4, inStream, binData.length);
			}
			dataBakPs.executeUpdate();
			if (DSUtils.loggingIsOracleDB()) {
				oralceBakPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_BAK_ORACLE_DATA");
				oralceBakPs.setString(1, msgGuid);
				oracleBakRs = oralceBakPs.executeQuery();
				if (oracleBakRs.next()) {
					Blob blob = oracleBakRs.getBlob(1); 	 
			        os = blob.setBinaryStream(1L);	
			        byte[] buf = new byte[4096];  
			        int numRead = -1;
			        int sum = 0;
			        // Copies the still unread byte stream into the blob in 4096-byte chunks; sum
			        // counts chunks and only feeds the console trace.
			        while ( (numRead = inStream.read(buf)) != -1 ){  
			            if (++sum > 10000 && sum < 10100) {
						System.out.println("==========>reportMsgEntity 183"+sum);
			            }
			            os.write(buf, 0, numRead);  
			        } 
			        os.flush();
				}
			}
		} finally {
			DSUtils.close(attrBakPs);
			DSUtils.close(dataBakPs);
			DSUtils.close(oracleBakRs);
			DSUtils.close(oralceBakPs);
			DSUtils.close(os);
			DSUtils.close(inStream);
		}
	}
	
	/**
	 * 从收集数据库中删除数据
	 * @param soaInfraConn
	 */
	public void purgeRptMsg(Connection soaInfraConn) {
		PreparedStatement delAttrPs = null;
		PreparedStatement delDataPs = null;
		PreparedStatement delProcessFlas = null;
		try {
			// The three deletes run in order on one connection; whether they commit together
			// depends on the connection's auto-commit setting, which is not changed here.
			delAttrPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn, "SQL_DEL_RPT_ATTRIBUTE");
			delAttrPs.setString(1, msgGuid);
			delAttrPs.executeUpdate();
			
			delDataPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn, "SQL_DEL_RPT_DATA");
			delDataPs.setString(1, msgGuid);
		    delDataPs.executeUpdate();
		    
			delProcessFlas = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn, "SQL_DEL_PROCESS_FLG");
			delProcessFlas.setString(1, msgGuid);
		    delProcessFlas.executeUpdate();
		} catch (SQLException e) {
			// A failure is only printed; the method returns normally, and the caller is not told
			// which deletes already ran.
			e.printStackTrace();
			return;
		}finally {
			DSUtils.close(delAttrPs);
			DSUtils.close(delDataPs);
			DSUtils.close(delProcessFlas);
		}
	}
	
	/**
	 * 超过指定长度的截断字符串。
	 * @param data
	 * @param length
	 * @return 
	 */
	private String truncate(String data, int length) {
		// Null and strings within the limit are returned as they are.
		if (data == null || data.length() <= length) {
			return data;
		}else {
			return data.substring(0,length-1);
		}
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
		return "msgGuid="+this.msgGuid;
	}
	

}
