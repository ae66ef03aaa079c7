/*
 * Applies a queued update job to a matching instance record, then either deletes the job or
 * updates it for another pass. exeInstanceJob calls updateInstance on the caller's connection.
 * updateInstance picks one of four update statements from the response type in attribute3 and from
 * runTimes, limits the match to a window of three days either side of the response time, and
 * returns the updated row count. That count decides which job statement runs. All statements come
 * by name from UpdInstJobDBUtils.
 */
package com.minedex.dsgc.logging.entitys;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.utils.UpdInstJobDBUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class InstanceJobEntity implements Serializable{
  private long jobId;
  private String trackId;
  private int runTimes;
  private String instStatus;
  private String bizStatusDtl;
  private Timestamp endTime;
  private String obLob;
  private String results;
  private String invokeResult;
  private Timestamp resTime;
  private double msgSize;
  private String bizKey2;
  private long msgnum1;
  private String attribute1;
  private String attribute2;
  private String attribute3;//resType
  private String attribute4;

  
	/**
	 * Returns false only when an exception occurs, after printing it; a zero row count still
	 * counts as success because the job update ran. Only one of the two job statements is ever
	 * prepared, and closing both in finally covers either path.
	 */
	public boolean exeInstanceJob(Connection loggingConn) {
		boolean res = true;
		int updRows = 0;
		PreparedStatement delInstJob = null;
		PreparedStatement updInstJob = null;

		try {
			updRows = updateInstance(loggingConn);// 返回0说明实例记录未更新成功

			if (updRows == 0) {// 没有找到处理的instance 更新task查询次数
				updInstJob = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,
						"SQL_UPD_INST_JOB");
				updInstJob.setLong(1, this.getJobId());
				updInstJob.executeUpdate();
			} else {
				delInstJob = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,
						"SQL_DEL_INST_JOB");
				delInstJob.setLong(1, this.getJobId());
				delInstJob.executeUpdate();
			}

		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		} finally {
			DSUtils.close(updInstJob);
			DSUtils.close(delInstJob);
		}
		return res;
	}
	
	
	/**
	 * Returns 0 without touching the database when no branch applies, for example when attribute3
	 * is null and runTimes is 1; exeInstanceJob then runs the job update instead of the delete.
	 * Exceptions propagate to the caller.
	 */
	public int updateInstance(Connection loggingConn) throws Exception {
		int updRows = 0;
		PreparedStatement updInstResOnlyPs = null;

		try {
			long partionTimeInMills = System.currentTimeMillis();
			if (resTime != null)
				partionTimeInMills = resTime.getTime();
			// The span is 1000*60*60*24*3 = 259,200,000 ms, so a response time T gives bounds of T
			// minus and T plus that span. A null resTime centres the window on the current time.
			Timestamp partionBeginTime = new Timestamp(partionTimeInMills - 1000L * 60 * 60 * 24 * 3);
			Timestamp partionEndTime = new Timestamp(partionTimeInMills + 1000L * 60 * 60 * 24 * 3);
			double msgSizeD = 0;
			// attribute2 is parsed into the size value that is bound twice below, while msgSize is
			// bound separately. Null or empty leaves it at 0, and a non-numeric value throws
			// NumberFormatException out of this method.
			if (attribute2 != null && attribute2.length() > 0)
				msgSizeD = new Double(attribute2).doubleValue();

			// This branch binds 17 values: end time, status three times, response time, the parsed
			// size twice, obLob, invokeResult, results, msgSize, bizKey2 and msgnum1, then the
			// window, trackId and runTimes.
			if ("INST_RES".equals(attribute3) && runTimes == 1) {// 入站只有响应的实例
				updInstResOnlyPs = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,
						"SQL_UPDATE_INST");

				updInstResOnlyPs.setTimestamp(1, endTime);
				updInstResOnlyPs.setString(2, instStatus);
				updInstResOnlyPs.setString(3, instStatus);
				updInstResOnlyPs.setString(4, instStatus);
				updInstResOnlyPs.setTimestamp(5, resTime);

				updInstResOnlyPs.setDouble(6, msgSizeD);
				updInstResOnlyPs.setDouble(7, msgSizeD);

				updInstResOnlyPs.setString(8, obLob);
				updInstResOnlyPs.setString(9, invokeResult);
				updInstResOnlyPs.setString(10, results);
				updInstResOnlyPs.setDouble(11, msgSize);
				updInstResOnlyPs.setString(12, bizKey2);
				updInstResOnlyPs.setLong(13, msgnum1);

				updInstResOnlyPs.setTimestamp(14, partionBeginTime);
				updInstResOnlyPs.setTimestamp(15, partionEndTime);
				updInstResOnlyPs.setString(16, trackId);
				updInstResOnlyPs.setInt(17, runTimes);

				updRows = updInstResOnlyPs.executeUpdate();

			} else if ("INST_OB_RES".equals(attribute3) && runTimes == 1) {// 入站的响应和出站的内容
				updInstResOnlyPs = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,
						"SQL_UPDATE_INST1");

				updInstResOnlyPs.setTimestamp(1, endTime);
				updInstResOnlyPs.setString(2, instStatus);
				updInstResOnlyPs.setString(3, instStatus);
				updInstResOnlyPs.setString(4, instStatus);
				updInstResOnlyPs.setTimestamp(5, resTime);

				updInstResOnlyPs.setDouble(6, msgSizeD);
				updInstResOnlyPs.setDouble(7, msgSizeD);

				updInstResOnlyPs.setString(8, obLob);
				updInstResOnlyPs.setString(9, invokeResult);
				updInstResOnlyPs.setString(10, results);

				String systemCode = "N/A";
				String systemRes = "1";
				// Splits at the first colon only: SYS:0 gives SYS and 0, and A:B:C gives A and
				// B:C. A null value, or one with no colon, keeps N/A and 1.
				if (bizStatusDtl != null && bizStatusDtl.indexOf(":") >= 0) {
					systemCode = bizStatusDtl.substring(0, bizStatusDtl.indexOf(":"));
					systemRes = bizStatusDtl.substring(bizStatusDtl.indexOf(":") + 1);
				}

				updInstResOnlyPs.setString(11, systemCode);
				updInstResOnlyPs.setString(12, systemRes);
				updInstResOnlyPs.setString(13, systemCode);
				updInstResOnlyPs.setString(14, systemRes);

				updInstResOnlyPs.setDouble(15, msgSize);
				updInstResOnlyPs.setString(16, bizKey2);
				updInstResOnlyPs.setLong(17, msgnum1);

				updInstResOnlyPs.setTimestamp(18, partionBeginTime);
				updInstResOnlyPs.setTimestamp(19, partionEndTime);
				updInstResOnlyPs.setString(20, trackId);
				updInstResOnlyPs.setInt(21, runTimes);

				updRows = updInstResOnlyPs.executeUpdate();
			} else if ("OB_RES".equals(attribute3) || "SOB_RES".equals(attribute3) || runTimes != 1) {
				// Types other than INST_RES and INST_OB_RES use SQL_UPDATE_INST2, while those two
				// types on later runs use SQL_UPDATE_INST3. Both statements take the same 11
				// values.
				if (!("INST_RES".equals(attribute3)) && !("INST_OB_RES".equals(attribute3))) {
					// 不为INST_RES或者INST_OB_RES时，不更新入站数据
					updInstResOnlyPs = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,
							"SQL_UPDATE_INST2");
				} else {
					updInstResOnlyPs = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,
							"SQL_UPDATE_INST3");
				}

				updInstResOnlyPs.setString(1, instStatus);

				updInstResOnlyPs.setDouble(2, msgSizeD);
				updInstResOnlyPs.setDouble(3, msgSizeD);

				// INST_RES时系统编码和结果为空
				String systemCode = null;
				String systemRes = null;
				if (!("INST_RES".equals(attribute3))) {
					// Every other type, INST_OB_RES included, gets the colon split, with N/A and 1
					// as defaults.
					systemCode = "N/A";
					systemRes = "1";
					if (bizStatusDtl != null && bizStatusDtl.indexOf(":") >= 0) {
						systemCode = bizStatusDtl.substring(0, bizStatusDtl.indexOf(":"));
						systemRes = bizStatusDtl.substring(bizStatusDtl.indexOf(":") + 1);
					}
				}
				// The code and the result are each bound twice, at positions 4 to 7.
				updInstResOnlyPs.setString(4, systemCode);
				updInstResOnlyPs.setString(5, systemRes);
				updInstResOnlyPs.setString(6, systemCode);
				updInstResOnlyPs.setString(7, systemRes);

				updInstResOnlyPs.setTimestamp(8, partionBeginTime);
				updInstResOnlyPs.setTimestamp(9, partionEndTime);
				updInstResOnlyPs.setString(10, trackId);
				updInstResOnlyPs.setInt(11, runTimes);

				updRows = updInstResOnlyPs.executeUpdate();
			}

		} finally {
			DSUtils.close(updInstResOnlyPs);
		}

		return updRows;
	}

  public double getMsgSize() {
    return msgSize;
  }

  public void setMsgSize(double msgSize) {
    this.msgSize = msgSize;
  }

  public void setJobId(long jobId) {
    this.jobId = jobId;
  }

  public long getJobId() {
    return jobId;
  }

  public void setTrackId(String trackId) {
    this.trackId = trackId;
  }

  public String getTrackId() {
    return trackId;
  }

  public void setRunTimes(int runTimes) {
    this.runTimes = runTimes;
  }

  public int getRunTimes() {
    return runTimes;
  }

  public void setInstStatus(String instStatus) {
    this.instStatus = instStatus;
  }

  public String getInstStatus() {
    return instStatus;
  }

  public void setBizStatusDtl(String bizStatusDtl) {
    this.bizStatusDtl = bizStatusDtl;
  }

  public String getBizStatusDtl() {
    return bizStatusDtl;
  }

  public void setEndTime(Timestamp endTime) {
    this.endTime = endTime;
  }

  public Timestamp getEndTime() {
    return endTime;
  }

  public void setObLob(String obLob) {
    this.obLob = obLob;
  }

  public String getObLob() {
    return obLob;
  }

  public void setResults(String results) {
    this.results = results;
  }

  public String getResults() {
    return results;
  }

  public void setInvokeResult(String invokeResult) {
    this.invokeResult = invokeResult;
  }

  public String getInvokeResult() {
    return invokeResult;
  }

  public void setResTime(Timestamp resTime) {
    this.resTime = resTime;
  }

  public Timestamp getResTime() {
    return resTime;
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

  public String getBizKey2() {
    return bizKey2;
  }

  public void setBizKey2(String bizKey2) {
    this.bizKey2 = bizKey2;
  }

  public void setMsgnum1(long msgnum1) {
    this.msgnum1 = msgnum1;
  }

  public long getMsgnum1() {
    return msgnum1;
  }

	@Override
	public String toString() {
		return "jobId="+jobId;
	}
}
