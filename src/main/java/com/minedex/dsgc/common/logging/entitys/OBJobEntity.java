/*
 * Completes one outbound job's log record in the database using the response fields held in this
 * object. When the record's service number is unknown and a trackId is present, exeUpdJob first
 * looks up a related instance row by trackId and takes its token, service details and payload
 * settings. Depending on those settings it deletes, re-flags or copies to file the stored request
 * and response payloads before updating. Every SQL statement comes from UpdOBJobDBUtils by numeric
 * id, and all queries are limited to a window of three days either side of the response time. The
 * final job statement chosen depends on whether any row was updated. The remaining members are
 * plain accessors.
 */
package com.minedex.dsgc.common.logging.entitys;

import com.minedex.dsgc.common.logging.utils.PayloadUtils;
import com.minedex.dsgc.common.logging.utils.UpdOBJobDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

public class OBJobEntity {
	
	private long JobId;
	private String obUUID;
	/**
	 * Centre of the query time window; when null, the current time is used.
	 */
	private java.sql.Timestamp resTime;
	private String status;
	private String invokeResult;
	private String result;
	/**
	 * Used as the payload id of the response body in payload calls; when blank, some updates store
	 * SQL NULL.
	 */
	private String resBodyLob;
	private String errorLob;
	private int jobRetryNumber;
	private java.sql.Timestamp creationDate;
	private String attribute1;
	private String attribute2;
	private String attribute3;
	private String attribute4;
	
	private double resMsgSize;
	
	/**
	 * Null or "N/A" together with a non-empty trackId selects the instance lookup path.
	 */
	private String servNO;
	
	private String trackId;
	
	/**
	 * Returns false if any step throws, after printing the error. It closes every statement and
	 * result set it opened, but it neither commits nor closes loggingConn, which stays with the
	 * caller.
	 */
	public boolean exeUpdJob(Connection loggingConn) {
		boolean res = true;
		PreparedStatement updPs = null;
    	PreparedStatement updOBJob = null;
    	PreparedStatement delOBJob = null;
    	PreparedStatement instQueryPs = null;
    	ResultSet instQueryRes = null;
    	PreparedStatement obQueryPs = null;
    	ResultSet obQueryRes = null;
    	try {
    		long partionTimeInMills = System.currentTimeMillis();
    		if(resTime!=null) partionTimeInMills = resTime.getTime();
    		// 24*3600*1000*3 is 259,200,000 ms (three days), which still fits in an int before it
    		// is widened to long. A resTime at noon gives a window from noon three days earlier to
    		// noon three days later.
    		java.sql.Timestamp partionBeginTime = new java.sql.Timestamp(partionTimeInMills - 24*3600*1000*3);
	    	java.sql.Timestamp partionEndTime = new java.sql.Timestamp(partionTimeInMills + 24*3600*1000*3);
	    	int updRowCount = 0;
	    	// Stays true only when the instance path is taken; the generic update further down
	    	// runs only when it is false.
	    	boolean needInstanceInfo = false;
	    	// This runs when servNO is null or "N/A", and only if trackId is non-empty.
	    	if((servNO == null||"N/A".equals(servNO))&&trackId!=null&&trackId.length()>0) {
	    		needInstanceInfo = true;
	    		instQueryPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, 1);
	    		instQueryPs.setTimestamp(1, partionBeginTime);
				instQueryPs.setTimestamp(2, partionEndTime);
				instQueryPs.setString(3, trackId);
				instQueryRes = instQueryPs.executeQuery();
				// When no instance row comes back, needInstanceInfo stays true and updRowCount
				// stays 0, so neither update runs and the zero-row job statement follows.
				if(instQueryRes.next()) {
					String instServNo = instQueryRes.getString("SERV_NO");
					// An instance without its own service number gives nothing to copy, so the
					// generic update is used instead.
					if(instServNo==null||"N/A".equals(instServNo)) {
						needInstanceInfo = false;
					}else {
						String instReqFrom = instQueryRes.getString("REQ_FROM");
						String instToken = instQueryRes.getString("TOKEN");
						String instServName = instQueryRes.getString("SERV_NAME");
						String instPlStoreType = instQueryRes.getString("PL_STORE_TYPE");
						String instPlCompress = instQueryRes.getString("PL_COMPRESS");
						if("1".equals(instPlCompress)&&"DB".equals(instPlStoreType)) {
							//实例已经落库压缩
			    			updPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, 41);
			    			updPs.setTimestamp(1, this.resTime);
			    			updPs.setString(2, this.status);
			    			updPs.setString(3, this.invokeResult);
			    			updPs.setString(4, this.result);
			    			if(this.resBodyLob==null||this.resBodyLob.trim().length()==0) {
			    				updPs.setNull(5, Types.NULL);
			    			}else {
			    				updPs.setString(5, this.resBodyLob);
			    			}
			    			updPs.setString(6, this.errorLob);
			    			updPs.setDouble(7, this.getResMsgSize());
			    			updPs.setString(8, instToken);
			    			updPs.setString(9, instServNo);
			    			updPs.setString(10, instServName);
			    			updPs.setString(11, instReqFrom);
			    			updPs.setTimestamp(12, partionBeginTime);
			    			updPs.setTimestamp(13, partionEndTime);
			    			updPs.setString(14, this.obUUID);
			    			updRowCount = updPs.executeUpdate();
						}else {
							// Statement 40 reads the record's request body and header ids, which
							// the payload moves below need. If it returns no row, nothing is
							// updated and updRowCount stays 0.
							obQueryPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, 40);
							obQueryPs.setTimestamp(1, partionBeginTime);
							obQueryPs.setTimestamp(2, partionEndTime);
							obQueryPs.setString(3, this.obUUID);
							obQueryRes = obQueryPs.executeQuery();
							if(obQueryRes.next()) {
								String reqBodyId = obQueryRes.getString("REQ_BODY_LOB");
								String reqHeaderId = obQueryRes.getString("REQ_HEADER_LOB");
								// Payload calls use the window centre as their log date.
								java.sql.Timestamp logDate = new java.sql.Timestamp(partionTimeInMills);
								// Store type "NON": all three payloads are deleted. Statement 42
								// also records the instance's compress flag and store type, and it
								// does not set a response body id.
								if("NON".equals(instPlStoreType)) {
									//NONE
									PayloadUtils.delPayload(loggingConn, "N/A", reqBodyId, "BP", "DB", logDate);
									PayloadUtils.delPayload(loggingConn, "N/A", reqHeaderId, "HP", "DB", logDate);
									PayloadUtils.delPayload(loggingConn, "N/A", resBodyLob, "BP", "DB", logDate);
									updPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, 42);
					    			updPs.setTimestamp(1, this.resTime);
					    			updPs.setString(2, this.status);
					    			updPs.setString(3, this.invokeResult);
					    			updPs.setString(4, this.result);
					    			updPs.setString(5, instPlCompress);
					    			updPs.setString(6, instPlStoreType);
					    			updPs.setString(7, this.errorLob);
					    			updPs.setDouble(8, this.getResMsgSize());
					    			updPs.setString(9, instToken);
					    			updPs.setString(10, instServNo);
					    			updPs.setString(11, instServName);
					    			updPs.setString(12, instReqFrom);
					    			updPs.setTimestamp(13, partionBeginTime);
					    			updPs.setTimestamp(14, partionEndTime);
					    			updPs.setString(15, this.obUUID);
					    			updRowCount = updPs.executeUpdate();
								}else {
									//DB\FILE\BOTH
									if("DB".equals(instPlStoreType)) {
										PayloadUtils.changePLCompressTypeInDB(loggingConn, reqBodyId, "BP", "1", instPlCompress, logDate);
										PayloadUtils.changePLCompressTypeInDB(loggingConn, reqHeaderId, "HP", "1", instPlCompress, logDate);
										PayloadUtils.changePLCompressTypeInDB(loggingConn, resBodyLob, "BP", "1", instPlCompress, logDate);
									}else if("FILE".equals(instPlStoreType)) {
										if(reqBodyId!=null&&reqBodyId.trim().length()>0) {
											String bodyPl = PayloadUtils.getPayload(loggingConn, this.servNO, reqBodyId, "BP", "DB", "1", logDate);
											PayloadUtils.storePLToFile(instServNo, reqBodyId, bodyPl, logDate);
											PayloadUtils.delPLInDB(loggingConn, reqBodyId, "BP", logDate);
										}
										if(reqHeaderId!=null&&reqHeaderId.trim().length()>0) {
											String headerPl = PayloadUtils.getPayload(loggingConn, this.servNO, reqHeaderId, "HP", "DB", "1", logDate);
											PayloadUtils.storePLToFile(instServNo, reqHeaderId, headerPl, logDate);
											PayloadUtils.delPLInDB(loggingConn, reqHeaderId, "HP", logDate);
										}
										if(resBodyLob!=null&&resBodyLob.length()>0) {
											String resBodyPl = PayloadUtils.getPayload(loggingConn, this.servNO, resBodyLob, "BP", "DB", "1", logDate);
											PayloadUtils.storePLToFile(instServNo, resBodyLob, resBodyPl, logDate);
											PayloadUtils.delPLInDB(loggingConn, resBodyLob, "BP", logDate);
										}
									}else if("BOTH".equals(instPlStoreType)) {
										if(reqBodyId!=null&&reqBodyId.trim().length()>0) {
											String bodyPl = PayloadUtils.getPayload(loggingConn, this.servNO, reqBodyId, "BP", "DB", "1", logDate);
											PayloadUtils.storePLToFile(instServNo, reqBodyId, bodyPl, logDate);
										}
										if(reqHeaderId!=null&&reqHeaderId.trim().length()>0) {
											String headerPl = PayloadUtils.getPayload(loggingConn, this.servNO, reqHeaderId, "HP", "DB", "1", logDate);
											PayloadUtils.storePLToFile(instServNo, reqHeaderId, headerPl, logDate);
										}
										if(resBodyLob!=null&&resBodyLob.length()>0) {
											String resBodyPl = PayloadUtils.getPayload(loggingConn, this.servNO, resBodyLob, "BP", "DB", "1", logDate);
											PayloadUtils.storePLToFile(instServNo, resBodyLob, resBodyPl, logDate);
										}
									}
									updPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, 44);
					    			updPs.setTimestamp(1, this.resTime);
					    			updPs.setString(2, this.status);
					    			updPs.setString(3, this.invokeResult);
					    			updPs.setString(4, this.result);
					    			if(this.resBodyLob==null||this.resBodyLob.trim().length()==0) {
					    				updPs.setNull(5, Types.NULL);
					    			}else {
					    				updPs.setString(5, this.resBodyLob);
					    			}
					    			updPs.setString(6, this.errorLob);
					    			updPs.setDouble(7, this.getResMsgSize());
					    			updPs.setString(8, instToken);
					    			updPs.setString(9, instServNo);
					    			updPs.setString(10, instServName);
					    			updPs.setString(11, instReqFrom);
					    			updPs.setString(12, instPlCompress);
					    			updPs.setString(13, instPlStoreType);
					    			updPs.setTimestamp(14, partionBeginTime);
					    			updPs.setTimestamp(15, partionEndTime);
					    			updPs.setString(16, this.obUUID);
					    			updRowCount = updPs.executeUpdate();
								}
							}
						}
					}
				}
	    	}
	    	// Generic update with the response fields only, used when no instance lookup was
	    	// needed or when the instance had no service number.
	    	if(!needInstanceInfo){
	    		updPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, 19);
	    		updPs.setTimestamp(1, this.resTime);
	    		updPs.setString(2, this.status);
	    		updPs.setString(3, this.invokeResult);
	    		updPs.setString(4, this.result);
	    		updPs.setString(5, this.resBodyLob);
	    		updPs.setString(6, this.errorLob);
	    		updPs.setDouble(7, this.getResMsgSize());
	    		updPs.setTimestamp(8, partionBeginTime);
	    		updPs.setTimestamp(9, partionEndTime);
	    		updPs.setString(10, this.obUUID);
	    		updRowCount = updPs.executeUpdate();
	    	}
	    	// Zero rows updated runs job statement 24; one or more runs statement 23. Both take
	    	// only the job id.
	    	if(updRowCount == 0) {
	    		updOBJob = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, 24);
				updOBJob.setLong(1, this.getJobId());
				updOBJob.executeUpdate();
	    	}else {
	    		delOBJob = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, 23);
				delOBJob.setLong(1, this.getJobId());
				delOBJob.executeUpdate();
	    	}
		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		}finally {
			DSUtils.close(instQueryRes);
			DSUtils.close(instQueryPs);
			DSUtils.close(obQueryRes);
			DSUtils.close(obQueryPs);
			DSUtils.close(updPs);
			DSUtils.close(updOBJob);
			DSUtils.close(delOBJob);
		}
		return res;
	}
	
	public void setJobId(long JobId) {
		this.JobId = JobId;
	}

	public long getJobId() {
		return JobId;
	}

	public void setObUUID(String obUUID) {
		this.obUUID = obUUID;
	}

	public String getObUUID() {
		return obUUID;
	}

	public void setResTime(java.sql.Timestamp resTime) {
		this.resTime = resTime;
	}

	public java.sql.Timestamp getResTime() {
		return resTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setInvokeResult(String invokeResult) {
		this.invokeResult = invokeResult;
	}

	public String getInvokeResult() {
		return invokeResult;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	public void setResBodyLob(String resBodyLob) {
		this.resBodyLob = resBodyLob;
	}

	public String getResBodyLob() {
		return resBodyLob;
	}

	public void setErrorLob(String errorLob) {
		this.errorLob = errorLob;
	}

	public String getErrorLob() {
		return errorLob;
	}

	public void setJobRetryNumber(int jobRetryNumber) {
		this.jobRetryNumber = jobRetryNumber;
	}

	public int getJobRetryNumber() {
		return jobRetryNumber;
	}

	public void setCreationDate(java.sql.Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public java.sql.Timestamp getCreationDate() {
		return creationDate;
	}

	public void setAttribute1(String attribute1) {
		this.attribute1 = attribute1;
	}

	public String getAttribute1() {
		return attribute1;
	}

	public void setAttribute2(String attribute2) {
		this.attribute2 = attribute2;
	}

	public String getAttribute2() {
		return attribute2;
	}

	public void setAttribute3(String attribute3) {
		this.attribute3 = attribute3;
	}

	public String getAttribute3() {
		return attribute3;
	}

	public void setAttribute4(String attribute4) {
		this.attribute4 = attribute4;
	}

	public String getAttribute4() {
		return attribute4;
	}

	public double getResMsgSize() {
		return resMsgSize;
	}

	public void setResMsgSize(double resMsgSize) {
		this.resMsgSize = resMsgSize;
	}

	public String getServNO() {
		return servNO;
	}

	public void setServNO(String servNO) {
		this.servNO = servNO;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}
	
	/**
	 * Identifies the job by id only.
	 */
	@Override
	public String toString() {
		return "jobId="+this.JobId;
	}
	
}
