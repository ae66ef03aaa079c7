/*
 * Runs scheduled jobs stored as database rows, each over one time window, and moves their
 * checkpoints forward afterwards. loadEntityList claims a batch of job rows for a controller, and
 * loadEntityContent fills one instance from its row together with the database's current time.
 * executeEntity then runs the subclass's exeSchedulingJob over the window from sourCkt to
 * calculateEndTimeInMills in its own transaction. It records the outcome as status F or W, with
 * the error text or the advanced checkpoints, and updSchedulingJobStat writes that back on a
 * separate connection. loadEntityContent must succeed before executeEntity, because the window and
 * the checkpoints come from the loaded fields.
 */
package com.minedex.dsgc.ess.entitys;

import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.bean.DEssKeyBean;
import com.minedex.dsgc.ess.utils.DEssDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public abstract class DEssJobEntity {

    /**
     * Status codes written by updSchedulingJobStat: F stores the error text, W stores the advanced
     * checkpoints.
     */
    private static final String STAT_F = "F";
    private static final String STAT_W = "W";
    private String sjobId;
    private String sjobCtrler;
    private String sjobGroup;
    private String sjobCode;
    /**
     * Start of the next window to process; executeEntity moves it forward in place after a
     * successful run.
     */
    private Timestamp sourCkt;
    private Timestamp sjobCkt;
    /**
     * Added to Timestamp.getTime() values, so it is in milliseconds.
     */
    private Long sjobInterval;
    private String skipOld;
    private Long sjobTimeout;
    private Timestamp curStrartTime;
    private String curInstanceId;
    private String sjobStatus;
    private String sjobErrMsg;
    private Long sjobRetryInterval;
    private int sjobRetryCount;
    private String textAttribute1;
    private String textAttribute2;
    private String textAttribute3;
    private String textAttribute4;
    private String textAttribute5;
    private Long numAttribute1;
    private Long numAttribute2;
    private Timestamp dateAttribute1;
    private Timestamp dateAttribute2;

    /**
     * The database's current time, read in the same query as the job row. It caps the window end
     * and is the jump target when skipOld is "Y".
     */
    private Timestamp dessCurTime;
    /**
     * Window bounds set by executeEntity before exeSchedulingJob runs, so subclasses read them as
     * the range to process.
     */
    protected long dessBeginTimeInMills;
    protected long dessEndTimeInMills;


    /**
     * Returns false when no row matches sjobId or the query fails, and true after copying the
     * first row. ResultSet.getLong and getInt give 0 for SQL NULL, so numeric fields become 0,
     * never null, while timestamps stay null. The column labels must match what
     * SQL_GET_SCHEDULINGJOB selects, spelling included.
     */
    public boolean loadEntityContent(Connection loggingConn, String sjobId){
        boolean res = true;
        PreparedStatement queryPs = null;
        ResultSet queryRs = null;
        try {
            queryPs = DEssDBUtils.getSchedulingJObSQLPreparedStatement(loggingConn,"SQL_GET_SCHEDULINGJOB");
            queryPs.setString(1, sjobId);
            queryRs = queryPs.executeQuery();
            if(queryRs != null && queryRs.next()) {

                setSjobId(queryRs.getString("SJOB_ID"));
                setSjobCtrler(queryRs.getString("SJOB_CTRLER"));
                setSjobGroup(queryRs.getString("SJOB_GROUP"));
                setSjobCode(queryRs.getString("SJOB_CODE"));
                setSourCkt(queryRs.getTimestamp("SOUR_CKT"));
                setSjobCkt(queryRs.getTimestamp("SJOB_CKT"));
                setSjobInterval(queryRs.getLong("SJOB_INTERVAL"));
                setSkipOld(queryRs.getString("SKIP_OLD"));
                setSjobTimeout(queryRs.getLong("SJOB_TIMEOUT"));
                setCurStrartTime(queryRs.getTimestamp("CUR_START_TIME"));
                setCurInstanceId(queryRs.getString("CUR_INSTANCE_ID"));
                setSjobStatus(queryRs.getString("SJOB_STATUS"));
                setSjobRetryInterval(queryRs.getLong("SJOB_RETRY_INTERVAL"));
                setSjobRetryCount(queryRs.getInt("SJOB_RETRY_COUNT"));
                setTextAttribute1(queryRs.getString("TEXT_ATTRIBUE1"));
                setTextAttribute2(queryRs.getString("TEXT_ATTRIBUE2"));
                setTextAttribute3(queryRs.getString("TEXT_ATTRIBUE3"));
                setTextAttribute4(queryRs.getString("TEXT_ATTRIBUE4"));
                setTextAttribute5(queryRs.getString("TEXT_ATTRIBUE5"));
                setNumAttribute1(queryRs.getLong("NUM_ATTRIBUE1"));
                setNumAttribute2(queryRs.getLong("NUM_ATTRIBUE2"));
                setDateAttribute1(queryRs.getTimestamp("DATE_ATTRIBUE1"));
                setDateAttribute2(queryRs.getTimestamp("DATE_ATTRIBUE2"));
                // CUR_DATE is read with the row, so every job in a batch takes its time from the
                // database, not from the JVM clock.
                setDessCurTime(queryRs.getTimestamp("CUR_DATE"));
            } else {
                res = false;
            }
        } catch (SQLException e){
            res = false;
            e.printStackTrace();
        } finally {
            DSUtils.close(queryRs);
            DSUtils.close(queryPs);
        }
        return res;
    }

    /**
     * Claims up to batchLimit jobs for controllerCode by stamping them with a fresh random UUID,
     * then reads back only the rows carrying that UUID. The result always has batchLimit slots,
     * and unfilled slots stay null, so callers must stop at the first null. When no row is
     * claimed, or any SQL step fails, the transaction is rolled back and every slot stays null.
     * The connection needs auto-commit off, since this method commits and rolls back itself.
     */
    public static DEssKeyBean[] loadEntityList(Connection loggingConn, String controllerCode, int batchLimit){
        PreparedStatement lockPs = null;
        PreparedStatement queryPs = null;
        ResultSet queryRs = null;
        DEssKeyBean[] jobList = new DEssKeyBean[batchLimit];
        try {
            lockPs = DEssDBUtils.getSchedulingJObSQLPreparedStatement(loggingConn,"SQL_LOCK_SCHEDULINGJOB");
            String lockUUID = UUID.randomUUID().toString();
            lockPs.setString(1, lockUUID);
            lockPs.setString(2, controllerCode);
            lockPs.setInt(3, batchLimit);
            int updRow = lockPs.executeUpdate();
            if(updRow!=0) {
                // Commits the claim before the read, so the rows are already marked with this UUID
                // when the query runs.
                loggingConn.commit();
                queryPs = DEssDBUtils.getSchedulingJObSQLPreparedStatement(loggingConn,"SQL_GET_SCHEDULINGJOB_LIST");
                queryPs.setString(1, lockUUID);
                queryRs = queryPs.executeQuery();
                int idx = 0;
                while (queryRs != null && queryRs.next()) {
                    DEssKeyBean dkb = new DEssKeyBean();
                    dkb.setSjobId(queryRs.getString("SJOB_ID"));
                    dkb.setSjobGroup(queryRs.getString("SJOB_GROUP"));
                    dkb.setSjobCode(queryRs.getString("SJOB_CODE"));
                    jobList[idx] = dkb;
                    idx++;
                }
            } else {
                loggingConn.rollback();
            }
        } catch (SQLException e){
            try {
                loggingConn.rollback();
            } catch (SQLException f){
                f.printStackTrace();
            }
            e.printStackTrace();
        } finally {
            DSUtils.close(lockPs);
            DSUtils.close(queryRs);
            DSUtils.close(queryPs);
        }
        return jobList;
    }

    /**
     * Does the job's work on a connection with auto-commit off. Returning true commits that work
     * and advances the checkpoints; returning false or throwing rolls it back and marks the job F.
     */
    protected abstract boolean exeSchedulingJob(Connection conn) throws Exception;

    /**
     * Opens its own connection for the job, so the job's work commits or rolls back apart from the
     * status update. For example, with sourCkt at 10:00, an interval of 3600000 and a database
     * time of 10:30, the window ends at 10:30. On success sourCkt becomes 10:30 and sjobCkt moves
     * forward one hour.
     */
    public boolean executeEntity(Connection exeSJConn){
        Connection conn = null;
        boolean exeResult = false;
        try {
            dessBeginTimeInMills = sourCkt.getTime();
            dessEndTimeInMills = calculateEndTimeInMills();
            // An end of 0 means calculateEndTimeInMills could not get a source time, so the job is
            // skipped and marked F.
            if(dessEndTimeInMills != 0L) {
                conn = DSUtils.getDSGCDBConnect();
                conn.setAutoCommit(false);
                try {
                    exeResult = exeSchedulingJob(conn);
                    if(exeResult){
                        conn.commit();
                    } else {
                        conn.rollback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    conn.rollback();
                }
            } else {
                exeResult = false;
            }
            if(exeResult){
                setSjobStatus(STAT_W);
                // With skipOld "Y" both checkpoints jump to the database time, so windows missed
                // while the job was down are never processed. Otherwise sourCkt resumes at this
                // window's end and sjobCkt advances by exactly one interval. These setTime calls
                // change the loaded Timestamp objects in place.
                if("Y".equals(this.getSkipOld())){
                    this.getSourCkt().setTime(this.getDessCurTime().getTime());
                    this.getSjobCkt().setTime(this.getDessCurTime().getTime());
                } else {
                    this.getSourCkt().setTime(dessEndTimeInMills);
                    this.getSjobCkt().setTime(this.getSjobCkt().getTime() + this.getSjobInterval());
                }
            } else {
                setSjobStatus(STAT_F);
            }
        } catch (Exception e){
            setSjobStatus(STAT_F);
            setSjobErrMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }finally {
            DSUtils.close(conn);
            // Runs even after a failure, so the job row always records F or W for this run.
            updSchedulingJobStat();
        }
        return exeResult;
    }

    /**
     * Writes the outcome on a fresh connection. executeEntity always sets status F or W before
     * calling this. An SQLException is only printed, and the job row then keeps its old state.
     */
    private void updSchedulingJobStat(){
        PreparedStatement updPs = null;
        Connection updConn = null;
        try {
            updConn = DSUtils.getDSGCDBConnect();
            updConn.setAutoCommit(false);
            if(STAT_F.equals(this.getSjobStatus())){
                updPs = DEssDBUtils.getSchedulingJObSQLPreparedStatement(updConn,"SQL_UPD_SCHEDULINGJOB_F");
                updPs.setString(1, this.getSjobErrMsg());
                updPs.setString(2, this.getSjobId());
            } else if(STAT_W.equals(this.getSjobStatus())){
                updPs = DEssDBUtils.getSchedulingJObSQLPreparedStatement(updConn,"SQL_UPD_SCHEDULINGJOB_W");
                updPs.setTimestamp(1, this.getSourCkt());
                updPs.setTimestamp(2, this.getSjobCkt());
                updPs.setString(3, this.getSjobId());
            }
            updPs.executeUpdate();
            updConn.commit();
        } catch (SQLException e){
            e.printStackTrace();
        } finally {
            DSUtils.close(updPs);
            DSUtils.close(updConn);
        }
    }

    /**
     * Base version returns the database time captured at load; subclasses may override it to ask
     * the source itself. A null dessCurTime throws here.
     */
    protected long getSourRealCurrentTime() throws Exception{
        return this.dessCurTime.getTime();
    }

    /**
     * Computes sourCkt plus the interval, capped at the source's current time so a window never
     * reaches past "now". A source time of 0 forces the result to 0, which executeEntity treats as
     * skip. If any step throws, the error text is kept and 0 is returned, because endTimeInMills
     * has not been assigned yet.
     */
    protected long calculateEndTimeInMills(){
        long endTimeInMills = 0L;
        try {
            long sourDBTime = getSourRealCurrentTime();
            long sourCktMills = getSourCkt().getTime();
            endTimeInMills = sourCktMills + getSjobInterval();
            if (sourDBTime == 0L) {
                endTimeInMills = 0L;
            }
            if (sourDBTime < endTimeInMills) {
                endTimeInMills = sourDBTime;
            }
        } catch (Exception e){
            setSjobErrMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return endTimeInMills;
    }


    public void setSjobGroup(String sjobGroup) {
        this.sjobGroup = sjobGroup;
    }

    public String getSjobGroup() {
        return sjobGroup;
    }

    public void setSjobCode(String sjobCode) {
        this.sjobCode = sjobCode;
    }

    public String getSjobCode() {
        return sjobCode;
    }

    public void setSjobCkt(Timestamp sjobCkt) {
        this.sjobCkt = sjobCkt;
    }

    public Timestamp getSjobCkt() {
        return sjobCkt;
    }

    public void setSjobInterval(Long sjobInterval) {
        this.sjobInterval = sjobInterval;
    }

    public Long getSjobInterval() {
        return sjobInterval;
    }

    public void setSjobTimeout(Long sjobTimeout) {
        this.sjobTimeout = sjobTimeout;
    }

    public Long getSjobTimeout() {
        return sjobTimeout;
    }

    public void setCurStrartTime(Timestamp curStrartTime) {
        this.curStrartTime = curStrartTime;
    }

    public Timestamp getCurStrartTime() {
        return curStrartTime;
    }

    public void setCurInstanceId(String curInstanceId) {
        this.curInstanceId = curInstanceId;
    }

    public String getCurInstanceId() {
        return curInstanceId;
    }

    public void setSjobStatus(String sjobStatus) {
        this.sjobStatus = sjobStatus;
    }

    public String getSjobStatus() {
        return sjobStatus;
    }

    public void setSjobErrMsg(String sjobErrMsg) {
        this.sjobErrMsg = sjobErrMsg;
    }

    public String getSjobErrMsg() {
        return sjobErrMsg;
    }

    public void setSjobRetryInterval(Long sjobRetryInterval) {
        this.sjobRetryInterval = sjobRetryInterval;
    }

    public Long getSjobRetryInterval() {
        return sjobRetryInterval;
    }

    public void setSjobRetryCount(int sjobRetryCount) {
        this.sjobRetryCount = sjobRetryCount;
    }

    public int getSjobRetryCount() {
        return sjobRetryCount;
    }


    public void setTextAttribute1(String textAttribute1) {
        this.textAttribute1 = textAttribute1;
    }

    public String getTextAttribute1() {
        return textAttribute1;
    }

    public void setTextAttribute2(String textAttribute2) {
        this.textAttribute2 = textAttribute2;
    }

    public String getTextAttribute2() {
        return textAttribute2;
    }

    public void setTextAttribute3(String textAttribute3) {
        this.textAttribute3 = textAttribute3;
    }

    public String getTextAttribute3() {
        return textAttribute3;
    }

    public void setTextAttribute4(String textAttribute4) {
        this.textAttribute4 = textAttribute4;
    }

    public String getTextAttribute4() {
        return textAttribute4;
    }

    public void setTextAttribute5(String textAttribute5) {
        this.textAttribute5 = textAttribute5;
    }

    public String getTextAttribute5() {
        return textAttribute5;
    }

    public void setNumAttribute1(Long numAttribute1) {
        this.numAttribute1 = numAttribute1;
    }

    public Long getNumAttribute1() {
        return numAttribute1;
    }

    public void setNumAttribute2(Long numAttribute2) {
        this.numAttribute2 = numAttribute2;
    }

    public Long getNumAttribute2() {
        return numAttribute2;
    }

    public void setDateAttribute1(Timestamp dateAttribute1) {
        this.dateAttribute1 = dateAttribute1;
    }

    public Timestamp getDateAttribute1() {
        return dateAttribute1;
    }

    public void setDateAttribute2(Timestamp dateAttribute2) {
        this.dateAttribute2 = dateAttribute2;
    }

    public Timestamp getDateAttribute2() {
        return dateAttribute2;
    }

    public void setSourCkt(Timestamp sourCkt) {
        this.sourCkt = sourCkt;
    }

    /**
     * executeEntity changes the returned object in place, so any holder of this reference sees the
     * new checkpoint.
     */
    public Timestamp getSourCkt() {
        return sourCkt;
    }

    public String getSjobId() {
        return sjobId;
    }

    public void setSjobId(String sjobId) {
        this.sjobId = sjobId;
    }

    public Timestamp getDessCurTime() {
        return dessCurTime;
    }

    public void setDessCurTime(Timestamp dessCurTime) {
        this.dessCurTime = dessCurTime;
    }

    public String getSkipOld() {
        return skipOld;
    }

    public void setSkipOld(String skipOld) {
        this.skipOld = skipOld;
    }

    public String getSjobCtrler() {
        return sjobCtrler;
    }

    public void setSjobCtrler(String sjobCtrler) {
        this.sjobCtrler = sjobCtrler;
    }
}
