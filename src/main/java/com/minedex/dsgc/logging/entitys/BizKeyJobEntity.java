/*
 * Represents one row of a business-key job queue and carries the statements that add, claim,
 * finish and back up such rows, each looked up by name from BizKeyJobDBUtils. insertBizKeyJob
 * queues a row under a fresh UUID. getBizKeyJobTask claims up to a batch of rows under a random
 * lock id, on its own connection, and reads them back into entities. After the work runs,
 * deleteExecutedBizKeyJob removes the row and then, depending on the RtnMsgBean result, drops the
 * stored payload or copies the row through failedToBak.
 */
package com.minedex.dsgc.logging.entitys;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.utils.BizKeyJobDBUtils;
import com.minedex.dsgc.logging.utils.PayloadUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public class BizKeyJobEntity implements Serializable {
	
	public static final String PL_FLAG_REQUEST = "REQ";
	public static final String PL_FLAG_REPONSE = "RES";

	
	private String jobId;
	private String servNo;
	private String trackId;
	private String plId;
	private String plFlag;
	private String plDataType;
	private String storeType;//LOB/NON
	private String isCompress;//Y/N
	/**
	 * None of the database methods in this class set or read this field; only its accessors touch
	 * it.
	 */
	private String payload;
	private String processId;
	private Timestamp creationDate;
	private String attr1;
	private String attr2;
	private String attr3;
	private String attr4;
	private String attr5;
	
	/**
	 * The job id is a new random UUID bound first, and trackId is bound before servNo, which is
	 * the reverse of the argument order. Any SQL error propagates after the statement is closed.
	 */
	public static void insertBizKeyJob(Connection conn,String servNo,String trackId,String plId,String plFlag,String plDataType,String storeType,String isCompress) throws Exception {
		PreparedStatement insertPs = null;
		try {
			insertPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn, "SQL_INSERT_BIZKEYJOB");
			insertPs.setString(1, UUID.randomUUID().toString());
			insertPs.setString(2, trackId);
			insertPs.setString(3, servNo);
			insertPs.setString(4, plId);
			insertPs.setString(5, plFlag);
			insertPs.setString(6, plDataType);
			insertPs.setString(7, storeType);
			insertPs.setString(8, isCompress);
			insertPs.executeUpdate();
		}finally {
			DSUtils.close(insertPs);
		}
	}
	
	/**
	 * Every exception is swallowed, including a failure to prepare the statement, so callers
	 * cannot tell whether the row was removed.
	 */
	public static void deleteBizKeyJob(Connection conn,String jobId) {
		PreparedStatement bizPs = null;
		try {
			bizPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn, "SQL_DEL_JOB_TASK");
			bizPs.setString(1, jobId);
			bizPs.executeUpdate();
		}catch(Exception e) {
			//ignore
		}finally {
			DSUtils.close(bizPs);
		}
	}
	
	/**
	 * The returned array always has batchLimit slots. Rows fill it from index 0 and the remaining
	 * slots stay null, so callers must stop at the first null. On any error the stack trace is
	 * printed and the array is returned holding whatever rows were read before the error.
	 */
	public static BizKeyJobEntity[] getBizKeyJobTask(int batchLimit) {
		BizKeyJobEntity[] bjeArray = new BizKeyJobEntity[batchLimit];
		Connection conn = null;
		PreparedStatement lockPs = null;
		PreparedStatement qps = null;
		ResultSet rs = null;
		
		try {
			conn = DSUtils.getDSGCDBConnect();
			// A new UUID on each call tags the rows this call claims, so the query below reads
			// back only those rows.
			String lockId = UUID.randomUUID().toString();
			lockPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn, "SQL_LOCK_JOB_TASK");
			lockPs.setString(1, lockId);
			lockPs.setInt(2, batchLimit);
			lockPs.executeUpdate();
			
			// When auto-commit is off, the claiming update is committed before the query runs;
			// when auto-commit is on, the driver has already committed it.
			if(!conn.getAutoCommit()) {
				conn.commit();
			}
			
			qps = BizKeyJobDBUtils.getSQLPreparedStatement(conn,"SQL_QUERY_JOB_TASK");
			qps.setString(1, lockId);
			rs = qps.executeQuery();
			int i = 0;
			while(rs.next()) {
				BizKeyJobEntity e = new BizKeyJobEntity();
				e.setJobId(rs.getString("JOB_ID"));
				e.setServNo(rs.getString("SERV_NO"));
				e.setTrackId(rs.getString("TRACK_ID"));
				e.setPlId(rs.getString("PL_ID"));
				e.setPlFlag(rs.getString("PL_FLAG"));
				e.setPlDataType(rs.getString("PL_DATA_TYPE"));
				e.setStoreType(rs.getString("STORE_TYPE"));
				e.setIsCompress(rs.getString("IS_COMPRESS"));
				e.setProcessId(rs.getString("PROCESS_ID"));
				e.setCreationDate(rs.getTimestamp("CREATION_DATE"));
				e.setAttr1(rs.getString("ATTRIBUE1"));
				e.setAttr2(rs.getString("ATTRIBUE2"));
				e.setAttr3(rs.getString("ATTRIBUE3"));
				e.setAttr4(rs.getString("ATTRIBUE4"));
				e.setAttr5(rs.getString("ATTRIBUE5"));
				// A query that returns more than batchLimit rows would throw here and end in the
				// catch below, keeping the slots filled earlier.
				bjeArray[i] = e;
				++i;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			DSUtils.close(rs);
			DSUtils.close(qps);
			DSUtils.close(lockPs);
			// This method opened the connection, so it closes it here; the other methods use the
			// caller's connection.
			DSUtils.close(conn);
		}
		
		return bjeArray;
	}
	
	/**
	 * The job row is deleted first, and the outcome then decides the rest. failedToBak still works
	 * after the delete because it reads the entity's own fields. Nothing is committed here; commit
	 * is left to the caller.
	 */
	public void deleteExecutedBizKeyJob(Connection conn,RtnMsgBean rmb) throws Exception {
		PreparedStatement delPs = null;
		try {
			delPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn, "SQL_DEL_JOB_TASK");
	    	delPs.setString(1, jobId);
	    	delPs.executeUpdate();
	    	
	    	//轮询保留方式为NON，且执行成功时 直接删除Payload
	    	if(rmb.getRtnCodeIsSuccess()&&"NON".equals(getStoreType())) {
	    		long logTimeInMills = System.currentTimeMillis();
	    		// A null creation date falls back to the current time for the timestamp passed to
	    		// delPLInDB along with the code BP.
	    		if(creationDate!=null) {
	    			logTimeInMills = creationDate.getTime();
	    		}
	    		PayloadUtils.delPLInDB(conn, plId,"BP",new Timestamp(logTimeInMills));
	    	}
	    	
	    	if(!rmb.getRtnCodeIsSuccess()) {
	    		failedToBak(conn,rmb.getRtnMsg());
	    	}
	    	
		}finally {
			DSUtils.close(delPs);
		}
    	
	}
	
	/**
	 * Binds every stored field except payload, in order from jobId to attr5, followed by the
	 * failure message at position 16. The creation date may be null.
	 */
	public void failedToBak(Connection conn,String failedMsg) throws SQLException {
		PreparedStatement insertPs = null;
		try {
		   insertPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn, "SQL_BAK_JOB_FAILED");
		   insertPs.setString(1, jobId);
		   insertPs.setString(2, trackId);
		   insertPs.setString(3, servNo);
		   insertPs.setString(4, plId);
		   insertPs.setString(5, plFlag);
		   insertPs.setString(6, plDataType);
		   insertPs.setString(7, storeType);
		   insertPs.setString(8, isCompress);
		   insertPs.setString(9, processId);
		   insertPs.setTimestamp(10, creationDate);
		   insertPs.setString(11, attr1);
		   insertPs.setString(12, attr2);
		   insertPs.setString(13, attr3);
		   insertPs.setString(14, attr4);
		   insertPs.setString(15, attr5);
		   insertPs.setString(16, failedMsg);
		   insertPs.executeUpdate();
		}finally {
			DSUtils.close(insertPs);
		}
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getServNo() {
		return servNo;
	}

	public void setServNo(String servNo) {
		this.servNo = servNo;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public String getPlId() {
		return plId;
	}

	public void setPlId(String plId) {
		this.plId = plId;
	}

	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public String getAttr1() {
		return attr1;
	}

	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}

	public String getAttr2() {
		return attr2;
	}

	public void setAttr2(String attr2) {
		this.attr2 = attr2;
	}

	public String getAttr3() {
		return attr3;
	}

	public void setAttr3(String attr3) {
		this.attr3 = attr3;
	}

	public String getAttr4() {
		return attr4;
	}

	public void setAttr4(String attr4) {
		this.attr4 = attr4;
	}

	public String getAttr5() {
		return attr5;
	}

	public void setAttr5(String attr5) {
		this.attr5 = attr5;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getIsCompress() {
		return isCompress;
	}

	public void setIsCompress(String isCompress) {
		this.isCompress = isCompress;
	}

	public String getPlFlag() {
		return plFlag;
	}

	public void setPlFlag(String plFlag) {
		this.plFlag = plFlag;
	}

	public String getPlDataType() {
		return plDataType;
	}

	public void setPlDataType(String plDataType) {
		this.plDataType = plDataType;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

}
