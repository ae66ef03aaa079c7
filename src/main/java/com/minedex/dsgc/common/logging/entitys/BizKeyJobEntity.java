/*
 * Carries one row of a job table and moves it through its life cycle using prepared statements 1
 * to 5 from BizKeyJobDBUtils. insertBizKeyJob adds a row under a fresh UUID job id.
 * getBizKeyJobTask opens its own connection, runs statement 2 with a new random id and a batch
 * limit, then runs statement 3 with that same id and maps each returned row into an entity. Each
 * entity is then finished with deleteExecutedBizKeyJob on a connection the caller supplies. That
 * method runs statement 4 for its job id and, depending on the return bean, removes the stored
 * payload or writes the row out through statement 5.
 */
package com.minedex.dsgc.common.logging.entitys;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.logging.utils.BizKeyJobDBUtils;
import com.minedex.dsgc.common.logging.utils.PayloadUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

public class BizKeyJobEntity
{
    public static final String PL_FLAG_REQUEST = "REQ";
    public static final String PL_FLAG_REPONSE = "RES";

    private String jobId;
    private String servNo;
    private String trackId;
    private String plId;
    private String plFlag;
    private String plDataType;
    private String storeType;
    private String isCompress;
    private String processId;
    private Timestamp creationDate;
    /**
     * attr1 to attr5 are filled from the columns spelled ATTRIBUE1 to ATTRIBUE5, and are passed on
     * unchanged as parameters 11 to 15 of statement 5.
     */
    private String attr1;
    private String attr2;
    private String attr3;
    private String attr4;
    private String attr5;

    /**
     * Runs statement 1 on the caller's connection without committing, so the caller's transaction
     * settles the row; any SQL error propagates once the statement is closed.
     */
    public static void insertBizKeyJob(Connection conn, String servNo,String trackId,String plId,
                                       String plFlag,String plDataType,String storeType,String isCompress) throws Exception{
        PreparedStatement insertPs = null;
        try{
            insertPs = BizKeyJobDBUtils.
                getSQLPreparedStatement(conn,1);
            // The job id is generated here, not taken from the caller. trackId is bound at 2 and
            // servNo at 3, the reverse of this method's parameter order.
            insertPs.setString(1, UUID.randomUUID().toString());
            insertPs.setString(2,trackId);
            insertPs.setString(3,servNo);
            insertPs.setString(4,plId);
            insertPs.setString(5,plFlag);
            insertPs.setString(6,plDataType);
            insertPs.setString(7,storeType);
            insertPs.setString(8,isCompress);
            insertPs.executeUpdate();
        }finally {
            DSUtils.close(insertPs);
        }
    }

    /**
     * Runs statement 4 for the given job id, the same statement deleteExecutedBizKeyJob uses;
     * unlike that method it declares no exception.
     */
    public static void deleteBizKeyJob(Connection conn,String jobId){
        PreparedStatement bizPs = null;
        try{
            bizPs = BizKeyJobDBUtils.
                getSQLPreparedStatement(conn,4);
            bizPs.setString(1,jobId);
            bizPs.executeUpdate();
        }catch (Exception e){
            // a failed delete is ignored
        }finally {
            DSUtils.close(bizPs);
        }
    }


    /**
     * The array always has exactly batchLimit slots, and the ones after the last row read stay
     * null. For example, with batchLimit 10 and 3 rows, slots 0 to 2 hold entities and 3 to 9 are
     * null. On an exception the slots filled so far are returned.
     */
    public static BizKeyJobEntity[] getBizKeyJobTask(int batchLimit) {
        BizKeyJobEntity [] bjeArray = new BizKeyJobEntity[batchLimit];
        Connection conn = null;
        PreparedStatement lockPs = null;
        PreparedStatement qps = null;
        ResultSet rs = null;
        try {
            conn = DSUtils.getDSGCDBConnect();
            // Statements 2 and 3 both receive this id as their first parameter, so what statement
            // 3 returns depends on what this call's statement 2 did with it.
            String lockId = UUID.randomUUID().toString();
            lockPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn,
                                                                   2);

            lockPs.setString(1, lockId);
            lockPs.setInt(2, batchLimit);
            lockPs.executeUpdate();
            // Committing here makes statement 2's changes final before the query runs. The commit
            // is skipped in auto-commit mode, where JDBC rejects an explicit commit and the update
            // is already committed.
            if (!conn.getAutoCommit())
                conn.commit();
            qps = BizKeyJobDBUtils.getSQLPreparedStatement(conn,
                                                                3);

            qps.setString(1, lockId);
            rs = qps.executeQuery();
            int i = 0;
            while (rs.next()) {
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
                bjeArray[i]=(e);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return bjeArray;
        } finally {
            DSUtils.close(rs);
            DSUtils.close(qps);
            DSUtils.close(lockPs);
            DSUtils.close(conn);
        }
        return bjeArray;
    }

    /**
     * Runs statement 4 for this job id first. On success with storeType "NON" it also calls
     * PayloadUtils.delPLInDB for plId; on failure it also runs statement 5; success with any other
     * storeType does only the first step. Nothing is committed here and exceptions propagate, so
     * the caller decides whether the steps stand together.
     */
    public void deleteExecutedBizKeyJob(Connection conn,RtnMsgBean rmb) throws Exception {
        PreparedStatement delPs = null;
        PreparedStatement insertPs = null;
        try{
            delPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn,4);
            delPs.setString(1,jobId);
            delPs.executeUpdate();

            if(rmb.getRtnCodeIsSuccess()&& "NON".equals(getStoreType())){
                // The timestamp passed to delPLInDB is the row's creation date, or the current
                // time when that column was null.
                long logTimeInMills = System.currentTimeMillis();
                if(this.creationDate!=null){
                    logTimeInMills= this.creationDate.getTime();
                }
                PayloadUtils.delPLInDB(conn,plId,"BP",
                                       new Timestamp(logTimeInMills));
            }

            if(!rmb.getRtnCodeIsSuccess()){
                // Statement 5 receives every field of the entity, from jobId at 1 to attr5 at 15,
                // with the bean's return message at 16.
                insertPs = BizKeyJobDBUtils.getSQLPreparedStatement(conn,5);
                insertPs.setString(1,jobId);
                insertPs.setString(2,trackId);
                insertPs.setString(3,servNo);
                insertPs.setString(4,plId);
                insertPs.setString(5,plFlag);
                insertPs.setString(6,plDataType);
                insertPs.setString(7,storeType);
                insertPs.setString(8,isCompress);
                insertPs.setString(9,processId);
                insertPs.setTimestamp(10,creationDate);
                insertPs.setString(11,attr1);
                insertPs.setString(12,attr2);
                insertPs.setString(13,attr3);
                insertPs.setString(14,attr4);
                insertPs.setString(15,attr5);
                insertPs.setString(16,rmb.getRtnMsg());
                insertPs.executeUpdate();
            }
        }finally {
            DSUtils.close(delPs);
            DSUtils.close(insertPs);
        }
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setServNo(String servNo) {
        this.servNo = servNo;
    }

    public String getServNo() {
        return servNo;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setPlId(String plId) {
        this.plId = plId;
    }

    public String getPlId() {
        return plId;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setCreationDate(Timestamp creationDate) {
        this.creationDate = creationDate;
    }

    public Timestamp getCreationDate() {
        return creationDate;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr3(String attr3) {
        this.attr3 = attr3;
    }

    public String getAttr3() {
        return attr3;
    }

    public void setAttr4(String attr4) {
        this.attr4 = attr4;
    }

    public String getAttr4() {
        return attr4;
    }

    public void setAttr5(String attr5) {
        this.attr5 = attr5;
    }

    public String getAttr5() {
        return attr5;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setIsCompress(String isCompress) {
        this.isCompress = isCompress;
    }

    public String getIsCompress() {
        return isCompress;
    }

    public void setPlFlag(String plFlag) {
        this.plFlag = plFlag;
    }

    public String getPlFlag() {
        return plFlag;
    }

    public void setPlDataType(String plDataType) {
        this.plDataType = plDataType;
    }

    public String getPlDataType() {
        return plDataType;
    }
}
