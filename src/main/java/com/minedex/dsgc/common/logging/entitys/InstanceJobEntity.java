/*
 * Holds one pending job for a tracked instance and applies it through exeInstanceJob on a logging
 * connection the caller supplies. That method picks prepared statement 15, 27, 32 or 33 from
 * UpdInstJobDBUtils according to attribute3 and runTimes. It binds the entity's fields, a time
 * window around resTime, and the track id. Then, according to how many rows the update touched, it
 * runs statement 26 or 25 with the job id. Any exception is printed and the method returns false;
 * the connection is never committed or closed here.
 */
package com.minedex.dsgc.common.logging.entitys;

import com.minedex.dsgc.common.logging.utils.UpdInstJobDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class InstanceJobEntity{
  /**
   * jobId is used only by statements 25 and 26 and by toString. trackId and runTimes are always
   * the last two parameters of whichever update statement runs.
   */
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
  /**
   * msgSize is bound directly, while the size bound twice (parameters 6 and 7, or 2 and 3) is
   * parsed from attribute2.
   */
  private double msgSize;
  private String bizKey2;
  private long msgnum1;

  private String attribute1;
  private String attribute2;
  private String attribute3;
  private String attribute4;

    /**
     * Returns true whenever no exception occurs, even if the update matched nothing. A false
     * result can follow an update that ran but whose follow-up statement did not.
     */
    public boolean exeInstanceJob(Connection loggingConn){
        boolean res = true;
        int updRows = 0;
        PreparedStatement updInstResOnlyPs = null;
        PreparedStatement delInstJob = null;
        PreparedStatement updInstJob = null;
        try{
            // The window is centred on resTime, or on the current time when resTime is null.
            long partionTimeInMills = System.currentTimeMillis();
            if(resTime!=null){
                partionTimeInMills = resTime.getTime();
            }
            // partition window of three days before and after
            Timestamp partionBeginTime = new Timestamp(partionTimeInMills-259200*1000);
            // 259200*1000 is 259,200,000 ms, which fits in int arithmetic before widening to long,
            // so the window runs from resTime minus that amount to resTime plus it.
            Timestamp partionEndTime = new Timestamp(partionTimeInMills+259200*1000);
            double msgSizeD = 0.0d;
            // A null or empty attribute2 leaves the size at 0.0. A non-numeric value throws
            // NumberFormatException, which is caught below, so the method returns false before any
            // statement runs.
            if(this.attribute2!=null && attribute2.length()>0){
                msgSizeD = new Double(attribute2);
            }
            // The first two branches apply only when runTimes is 1. The third takes OB_RES and
            // SOB_RES on any run, and any attribute3 once runTimes is not 1. With runTimes 1 and
            // another attribute3, such as null, no update runs, updRows stays 0, and statement 26
            // follows.
            if("INST_RES".equals(this.attribute3) && this.runTimes ==1){
                updInstResOnlyPs = UpdInstJobDBUtils.
                    getSQLPreparedStatement(loggingConn, 15);
                updInstResOnlyPs.setTimestamp(1,this.endTime);
                updInstResOnlyPs.setString(2,this.instStatus);
                updInstResOnlyPs.setString(3,this.instStatus);
                updInstResOnlyPs.setString(4,this.instStatus);
                updInstResOnlyPs.setTimestamp(5,this.resTime);
                updInstResOnlyPs.setDouble(6,msgSizeD);
                updInstResOnlyPs.setDouble(7,msgSizeD);
                updInstResOnlyPs.setString(8,this.obLob);
                updInstResOnlyPs.setString(9,this.invokeResult);
                updInstResOnlyPs.setString(10,this.results);
                updInstResOnlyPs.setDouble(11,this.msgSize);

                updInstResOnlyPs.setString(12,bizKey2);
                updInstResOnlyPs.setLong(13,msgnum1);

                updInstResOnlyPs.setTimestamp(14,partionBeginTime);
                updInstResOnlyPs.setTimestamp(15,partionEndTime);
                updInstResOnlyPs.setString(16,this.trackId);
                updInstResOnlyPs.setInt(17,runTimes);
                updRows = updInstResOnlyPs.executeUpdate();
            }else if("INST_OB_RES".equals(this.attribute3) && this.runTimes ==1){
                updInstResOnlyPs = UpdInstJobDBUtils.
                    getSQLPreparedStatement(loggingConn, 27);
                updInstResOnlyPs.setTimestamp(1,this.endTime);
                updInstResOnlyPs.setString(2,this.instStatus);
                updInstResOnlyPs.setString(3,this.instStatus);
                updInstResOnlyPs.setString(4,this.instStatus);
                updInstResOnlyPs.setTimestamp(5,this.resTime);
                updInstResOnlyPs.setDouble(6,msgSizeD);
                updInstResOnlyPs.setDouble(7,msgSizeD);
                updInstResOnlyPs.setString(8,this.obLob);
                updInstResOnlyPs.setString(9,this.invokeResult);
                updInstResOnlyPs.setString(10,this.results);
                String systemCode = "N/A";
                String systemRes="1";
                // bizStatusDtl is split at its first colon: "AB:2" gives code "AB" and result "2",
                // and "AB:" gives an empty result. A null value or one without a colon keeps "N/A"
                // and "1".
                if(this.bizStatusDtl!=null && bizStatusDtl.indexOf(":")>=0){
                    systemCode = bizStatusDtl.substring(0,bizStatusDtl.indexOf(":"));
                    systemRes = bizStatusDtl.substring(bizStatusDtl.indexOf(":")+1);
                }
                updInstResOnlyPs.setString(11,systemCode);
                updInstResOnlyPs.setString(12,systemRes);
                // The same code and result pair is bound twice, at 11 and 12 and again at 13 and
                // 14.
                updInstResOnlyPs.setString(13,systemCode);
                updInstResOnlyPs.setString(14,systemRes);
                updInstResOnlyPs.setDouble(15,this.msgSize);

                updInstResOnlyPs.setString(16,bizKey2);
                updInstResOnlyPs.setLong(17,msgnum1);

                updInstResOnlyPs.setTimestamp(18,partionBeginTime);
                updInstResOnlyPs.setTimestamp(19,partionEndTime);
                updInstResOnlyPs.setString(20,this.trackId);
                updInstResOnlyPs.setInt(21,runTimes);
                updRows = updInstResOnlyPs.executeUpdate();
            }else if("OB_RES".equals(this.attribute3) || "SOB_RES".equals(this.attribute3) || this.runTimes !=1){
                // This test can only be true when runTimes is not 1, because first-run INST_RES
                // and INST_OB_RES were handled above. Those two values use statement 33; every
                // other value uses 32.
                if("INST_RES".equals(this.attribute3) || "INST_OB_RES".equals(this.attribute3)){
                    updInstResOnlyPs = UpdInstJobDBUtils.
                        getSQLPreparedStatement(loggingConn, 33);
                }else{
                    updInstResOnlyPs = UpdInstJobDBUtils.
                        getSQLPreparedStatement(loggingConn, 32);
                }
                updInstResOnlyPs.setString(1,this.instStatus);
                updInstResOnlyPs.setDouble(2,msgSizeD);
                updInstResOnlyPs.setDouble(3,msgSizeD);

                String systemCode = null;
                String systemRes = null;
                // For INST_RES the code and result stay null and are passed as null to parameters
                // 4 to 7. Every other value gets the same colon split as above.
                if(!"INST_RES".equals(this.attribute3)){
                    systemCode = "N/A";
                    systemRes="1";
                    if(this.bizStatusDtl!=null && bizStatusDtl.indexOf(":")>=0){
                        systemCode = bizStatusDtl.substring(0,bizStatusDtl.indexOf(":"));
                        systemRes = bizStatusDtl.substring(bizStatusDtl.indexOf(":")+1);
                    }
                }
                updInstResOnlyPs.setString(4,systemCode);
                updInstResOnlyPs.setString(5,systemRes);
                updInstResOnlyPs.setString(6,systemCode);
                updInstResOnlyPs.setString(7,systemRes);
                updInstResOnlyPs.setTimestamp(8,partionBeginTime);
                updInstResOnlyPs.setTimestamp(9,partionEndTime);
                updInstResOnlyPs.setString(10,this.trackId);
                updInstResOnlyPs.setInt(11,runTimes);
                updRows = updInstResOnlyPs.executeUpdate();
            }
            // Zero updated rows, including when no update ran at all, sends the job id to
            // statement 26 through updInstJob. One or more rows sends it to statement 25 through
            // delInstJob.
            if(updRows == 0){
                updInstJob = UpdInstJobDBUtils.
                    getSQLPreparedStatement(loggingConn, 26);
                updInstJob.setLong(1,this.getJobId());
                updInstJob.executeUpdate();
            }else{
                delInstJob = UpdInstJobDBUtils.
                    getSQLPreparedStatement(loggingConn, 25);
                delInstJob.setLong(1,this.getJobId());
                delInstJob.executeUpdate();
            }

        }catch(Exception e){
            res = false;
            e.printStackTrace();
        }finally{
            DSUtils.close(updInstResOnlyPs);
            DSUtils.close(updInstJob);
            DSUtils.close(delInstJob);
        }
        return res;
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

  public long getMsgnum1() {
    return msgnum1;
  }

  public void setMsgnum1(long msgnum1) {
    this.msgnum1 = msgnum1;
  }

  @Override
    public String toString() {
        // Only the job id is printed, so a logged entity is identified by that number alone.
        return "jobId="+jobId;
    }
}
