/*
 * One queued notification job, filled through setters, that decides its own outcome and persists
 * it. exeSendNty checks the job in this order: expired, over the retry limit, blocked by flow
 * control, or else sent through CallSendNtyAPIUtil. It then counts a failed or cancelled attempt
 * and either moves the row to the history table or rewrites it for another try. All steps share
 * the instance fields and the caller's connection, and the SQL comes from SendNtyJobDBUtils by
 * key. Before calling exeSendNty, the caller must set ntyTime, ntyLive, sysdate, retryCount and
 * retryLimit; a null in any of them ends the call with false.
 */
package com.minedex.dsgc.nty.entities;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.utils.CallSendNtyAPIUtil;
import com.minedex.dsgc.nty.utils.SendNtyJobDBUtils;
import com.minedex.dsgc.nty.utils.SendNtyLimitUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class SendNtyJobEntity {


    /**
     * Force flag values. Only NTY_FORCE_Y bypasses the SendNtyLimitUtils check in exeSendNty; any
     * other value, including null, goes through it.
     */
    public static final String NTY_FORCE_Y = "Y";
    public static final String NTY_FORCE_N = "N";

    /**
     * Job status codes. exeSendNty assigns only C (cancelled: expired, over the limit or blocked),
     * S (sent) and F (API failure); W and R are not set anywhere in this class.
     */
    public static final String NTY_STAT_W = "W";
    public static final String NTY_STAT_R = "R";
    public static final String NTY_STAT_F = "F";
    public static final String NTY_STAT_S = "S";
    public static final String NTY_STAT_C = "C";



    private String ntyId;
    private String ntySour;
    private String ntyTitle;
    private int mnLevel;

    private String cntShort;
    private String cntText;
    private String cntFormat;
    private String ntyTo;
    private String ntyForse;
    private Timestamp ntyTime;
    /**
     * The Long wrappers are unboxed in the comparisons and setLong calls below, so a null value
     * throws NullPointerException. exeSendNty catches it and returns false.
     */
    private Long ntyLive;
    private String ntyStat;
    private String curCtrlId;
    private String ntyedMsg;
    private Timestamp startTime;
    private Timestamp endTime;
    private Long retryInterval;
    private Long retryCount;
    private Long retryLimit;
    private Timestamp creationDate;
    private String createdBy;
    private Timestamp lastUpdateDate;
    private String lastUpdatedBy;
    /**
     * The current time in epoch milliseconds, supplied by the caller. The expiry test compares it
     * with ntyTime plus ntyLive, so this class never reads the clock itself.
     */
    private Long sysdate;



    /**
     * Returns false only when an exception escapes inside this method. The booleans from
     * moveNtyToHistory and sendFailedUpdateResult are not read, so a failed database write still
     * yields true. No commit is issued here, so when the writes take effect depends on the
     * caller's connection.
     */
    public boolean exeSendNty(Connection dsgcConn){
        boolean res = true;
        try{
           // Example: ntyTime = T, ntyLive = 3600000 and sysdate = T + 3600001 gives T + 3600000 <
           // T + 3600001, so the job becomes C. At exactly sysdate = T + 3600000 the test fails
           // and the job is still live.
           if(this.ntyTime.getTime() + this.ntyLive < this.sysdate){
               this.ntyStat = NTY_STAT_C;
               this.ntyedMsg = "通知已过时，无需发送！";
           }else if(this.retryCount > this.retryLimit){
               this.ntyStat = NTY_STAT_C;
               this.ntyedMsg = "已超过重试次数，发送失败！";
           }else{
               boolean isNeedSend = false;
               if(NTY_FORCE_Y.equals(this.ntyForse)){
                   isNeedSend = true;
               }else{
                   // Consulted only for non-forced jobs. Any result other than LIMIT_N cancels the
                   // job without calling the API.
                   int needLimit = SendNtyLimitUtils.getTheNtyIsNeedToSend(this,dsgcConn);
                   if(SendNtyLimitUtils.LIMIT_N == needLimit){
                       isNeedSend = true;
                   }else{
                       this.ntyStat = NTY_STAT_C;
                       this.ntyedMsg = "被流控限制发送！";
                   }
               }
               if(isNeedSend){
                   RtnMsgBean rs = CallSendNtyAPIUtil.callNtyAPI(this);
                   // The API return code is compared with the S status constant. Any other code,
                   // null included, records the job as F, and the API message is kept in both
                   // cases.
                   if(NTY_STAT_S.equals(rs.getRtnCode())){
                       this.ntyStat = NTY_STAT_S;
                       this.ntyedMsg = rs.getRtnMsg();
                   }else{
                       this.ntyStat = NTY_STAT_F;
                       this.ntyedMsg = rs.getRtnMsg();
                   }
               }
           }

           // Both F and C count as an attempt, including the expiry and over-limit cases above. An
           // expired job with retryCount 0 therefore leaves with retryCount 1.
           if(NTY_STAT_F.equals(this.ntyStat) || NTY_STAT_C.equals(this.ntyStat)){
               this.retryCount ++;
           }


           //这里是关键控制点：接口的主要业务流向分支
           if((!NTY_STAT_F.equals(this.ntyStat) && !NTY_STAT_C.equals(this.ntyStat)) || 
           (NTY_STAT_F.equals(this.ntyStat) || NTY_STAT_C.equals(this.ntyStat)) && this.retryCount > this.retryLimit){
             //若成功或已超过重试次数，则移动到历史表
             this.moveNtyToHistory(dsgcConn);
           }else{
              //若失败，则更新至最新的重试次数等信息
              this.sendFailedUpdateResult(dsgcConn);
           }
        }catch (Exception e){
           // The stack trace is printed and false is returned. No write from this run is attempted
           // after the point of failure.
           e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     *  将通知动作移动至历史表
     * @return
     */
    private boolean moveNtyToHistory(Connection dsgcConn){
        // Copies the job row into history, then deletes it by ntyId, both on the caller's
        // connection. Any exception stops the remaining steps and returns false. If the insert ran
        // but the delete failed, nothing here undoes the insert.
        boolean res = true;
        PreparedStatement movePs = null;
        PreparedStatement delPs = null;
        try{
            // These 22 placeholders must match SQL_MOVE_TO_HIS in order. endTime and sysdate are
            // not written.
            movePs = SendNtyJobDBUtils.getSQLPreparedStatement(dsgcConn,"SQL_MOVE_TO_HIS");
            movePs.setString(1,this.ntyId);
            movePs.setString(2,this.ntySour);
            movePs.setString(3,this.ntyTitle);
            movePs.setString(4,this.cntShort);
            movePs.setString(5,this.cntText);
            movePs.setString(6,this.cntFormat);
            movePs.setString(7,this.ntyTo);
            movePs.setString(8,this.ntyForse);

            movePs.setTimestamp(9,this.ntyTime);
            // The setLong calls at 10, 15, 16 and 17 unbox their values, so a null there jumps to
            // the catch and returns false before any insert.
            movePs.setLong(10,this.ntyLive);
            movePs.setString(11,this.ntyStat);
            movePs.setString(12,this.curCtrlId);
            movePs.setString(13,this.ntyedMsg);
            movePs.setTimestamp(14,this.startTime);

            movePs.setLong(15,this.retryInterval);
            movePs.setLong(16,this.retryCount);
            movePs.setLong(17,this.retryLimit);
            movePs.setTimestamp(18,this.creationDate);
            movePs.setString(19,this.createdBy);
            movePs.setTimestamp(20,this.lastUpdateDate);

            movePs.setString(21,this.lastUpdatedBy);
            movePs.setInt(22,this.mnLevel);

            movePs.executeUpdate();
            // The delete runs only after the insert returns, so the row is never removed before
            // its copy exists.
            delPs = SendNtyJobDBUtils.getSQLPreparedStatement(dsgcConn,"SQL_DEL_NTY");
            delPs.setString(1,this.ntyId);
            delPs.executeUpdate();
        }catch (Exception e){
            res = false;
        }finally {
            DSUtils.close(movePs);
            DSUtils.close(delPs);
        }
        return res;
    }

    /**
     *  若发送失败，则更新至最新的重试次数
     * @return
     */
    private boolean sendFailedUpdateResult(Connection dsgcConn){
        // Rewrites only the status, message and incremented retryCount, keyed by ntyId, so the row
        // stays queued for the next run. Errors are swallowed and reported as false.
        boolean res = true;
        PreparedStatement updPs = null;
        try{
            updPs = SendNtyJobDBUtils.getSQLPreparedStatement(dsgcConn,"SQL_UPD_FAILED_NTY");
            updPs.setString(1,this.ntyStat);
            updPs.setString(2,this.getNtyedMsg());
            updPs.setLong(3,this.retryCount);
            updPs.setString(4,this.ntyId);
            updPs.executeUpdate();
        }catch (Exception e){
            res = false;
        }finally {
            DSUtils.close(updPs);
        }
        return res;
    }


    public String getNtyId() {
        return ntyId;
    }

    public void setNtyId(String ntyId) {
        this.ntyId = ntyId;
    }

    public String getNtySour() {
        return ntySour;
    }

    public void setNtySour(String ntySour) {
        this.ntySour = ntySour;
    }

    public String getNtyTitle() {
        return ntyTitle;
    }

    public void setNtyTitle(String ntyTitle) {
        this.ntyTitle = ntyTitle;
    }

    public String getCntShort() {
        return cntShort;
    }

    public void setCntShort(String cntShort) {
        this.cntShort = cntShort;
    }

    public String getCntText() {
        return cntText;
    }

    public void setCntText(String cntText) {
        this.cntText = cntText;
    }

    public String getCntFormat() {
        return cntFormat;
    }

    public void setCntFormat(String cntFormat) {
        this.cntFormat = cntFormat;
    }

    public String getNtyTo() {
        return ntyTo;
    }

    public void setNtyTo(String ntyTo) {
        this.ntyTo = ntyTo;
    }

    public String getNtyForse() {
        return ntyForse;
    }

    public void setNtyForse(String ntyForse) {
        this.ntyForse = ntyForse;
    }

    public Timestamp getNtyTime() {
        return ntyTime;
    }

    public void setNtyTime(Timestamp ntyTime) {
        this.ntyTime = ntyTime;
    }

    public Long getNtyLive() {
        return ntyLive;
    }

    public void setNtyLive(Long ntyLive) {
        this.ntyLive = ntyLive;
    }

    public String getNtyStat() {
        return ntyStat;
    }

    public void setNtyStat(String ntyStat) {
        this.ntyStat = ntyStat;
    }

    public String getCurCtrlId() {
        return curCtrlId;
    }

    public void setCurCtrlId(String curCtrlId) {
        this.curCtrlId = curCtrlId;
    }

    public String getNtyedMsg() {
        return ntyedMsg;
    }

    public void setNtyedMsg(String ntyedMsg) {
        this.ntyedMsg = ntyedMsg;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public Long getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(Long retryInterval) {
        this.retryInterval = retryInterval;
    }

    public Long getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Long retryCount) {
        this.retryCount = retryCount;
    }

    public Long getRetryLimit() {
        return retryLimit;
    }

    public void setRetryLimit(Long retryLimit) {
        this.retryLimit = retryLimit;
    }

    public Timestamp getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Timestamp creationDate) {
        this.creationDate = creationDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Timestamp getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Timestamp lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Long getSysdate() {
        return sysdate;
    }

    public void setSysdate(Long sysdate) {
        this.sysdate = sysdate;
    }

    public int getMnLevel() {
        return mnLevel;
    }

    public void setMnLevel(int mnLevel) {
        this.mnLevel = mnLevel;
    }
}
