/*
 * Records the result of an outbound call in a logging database, then updates or deletes the
 * matching job row. exeUpdJob calls updateOB first. updateOB runs one of several UPDATE
 * statements, each fetched by key from UpdOBJobDBUtils and limited to a time window around
 * resTime. When the entity has a trackId but no usable service number, updateOB first finds the
 * originating service instance by trackId. It then deletes, recompresses or copies the request and
 * response payloads through PayloadUtils to match that instance's store type and compression flag.
 * Every statement uses the caller's connection, and nothing here commits, rolls back or closes it.
 */
package com.minedex.dsgc.logging.entitys;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.utils.PayloadUtils;
import com.minedex.dsgc.logging.utils.UpdOBJobDBUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Fields are filled through the setters before exeUpdJob runs; the two database methods read the
 * rest of the state only through these fields, so set them all first.
 */
public class OBJobEntity implements Serializable {
    /**
     * Key bound as the only parameter of both the job update and the job delete; it is also the
     * only value toString prints.
     */
    private long        JobId;
    private String      obUUID;
    /**
     * Centre of the partition window. When it is null, the current clock time sets the window
     * instead, but null is still bound as the first parameter of every outbound update.
     */
    private Timestamp   resTime;
    private String      status;
    private String      invokeResult;
    private String      result;
    /**
     * In the payload paths this value is passed to PayloadUtils as the response-body payload id,
     * the same way reqBodyId and reqHeaderId are.
     */
    private String      resBodyLob;
    private String      errorLob;
    /**
     * jobRetryNumber, creationDate, attribute1 to attribute4 and runTimes are never read by
     * exeUpdJob or updateOB; they are only carried through the getters and setters.
     */
    private int         jobRetryNumber;
    private Timestamp   creationDate;
    private String      attribute1;
    private String      attribute2;
    private String      attribute3;
    private String      attribute4;
    private double      resMsgSize;
    /**
     * Together with a non-empty trackId, a null or "N/A" value here switches updateOB onto the
     * instance-lookup path; the value is also passed to PayloadUtils.getPayload on that path.
     */
    private String      servNO;
    private String      trackId;
    private int         runTimes;

    public OBJobEntity() {
        super();
    }

    /**
     * Returns false after printing the stack trace when any exception is thrown, including one
     * from updateOB. Payload moves and updates that already ran before the failure are not undone
     * here, because transaction control is left to the caller.
     */
    public boolean exeUpdJob(Connection loggingConn){
        boolean res = true;
        PreparedStatement updOBJob = null;
        PreparedStatement delOBJob = null;

        try {
            // Zero means no outbound row was updated. Examples: obUUID matched nothing inside the
            // six-day window, or the instance was found but its outbound row was not, so no update
            // ran at all.
            int updRowCount = updateOB(loggingConn);

            // An unmatched outbound row leads to the job update, so the job is kept; any non-zero
            // count deletes the job.
            if (updRowCount ==0) {
                updOBJob = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_UPD_OB_JOB");
                updOBJob.setLong(1, getJobId());
                updOBJob.executeUpdate();

            } else {
                delOBJob = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_DEL_OB_JOB");
                delOBJob.setLong(1, getJobId());
                delOBJob.executeUpdate();
            }
        } catch (Exception e){
            res = false;
            e.printStackTrace();
        } finally {
            DSUtils.close(updOBJob);
            DSUtils.close(delOBJob);
        }
        return res;
    }

    /**
     * Returns the row count of the single outbound update that runs, or 0 when none runs.
     * Exceptions reach the caller only after the finally block has closed every statement and
     * result set. Choice of statement: SQL_UPD_OUTBOUND when no lookup is needed or the instance
     * has no service number; SQL_UPD_OUTBOUND1 for compress "1" with store "DB"; SQL_UPD_OUTBOUND2
     * for "NON"; SQL_UPD_OUTBOUND3 for any other store type.
     */
    public int updateOB(Connection loggingConn) throws Exception {
        int updRowCount = 0;
        PreparedStatement updPs = null;
        PreparedStatement instQueryPs = null;
        ResultSet instQueryRes = null;

        PreparedStatement obQueryPs = null;
        ResultSet obQueryRes = null;

        try {
            long partionTimeInMills = System.currentTimeMillis();
            if (resTime != null) {
                partionTimeInMills = resTime.getTime();
            }
            // partition window of three days on either side
            Timestamp partionBeginTime = new Timestamp(partionTimeInMills-259200000L);
            // Worked example: 259200000 ms is 3 × 86,400,000. With resTime at noon on day D, the
            // window runs from noon on D-3 to noon on D+3. Every query and update in this method
            // binds this same pair.
            Timestamp partionEndTime = new Timestamp(partionTimeInMills+259200000L);

            // The instance lookup runs when servNO is null or "N/A", and only if trackId is
            // non-empty.
            boolean needInstanceInfo = false;

            //查找产生OutboundEntity对应的ServiceInstance。
            if ((servNO == null || "N/A".equals(servNO))
                && trackId != null && trackId.length() > 0) {
                // The flag is set before the query runs. If no instance row comes back, it stays
                // true, so the fallback update at the end is skipped and 0 is returned.
                needInstanceInfo = true;

                instQueryPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_QUERY_INST_INFO");
                instQueryPs.setTimestamp(1, partionBeginTime);
                instQueryPs.setTimestamp(2, partionEndTime);
                instQueryPs.setString(3, this.trackId);
                instQueryRes = instQueryPs.executeQuery();

                // Only the first matching instance row is read; any further rows are ignored.
                if (instQueryRes.next()) {
                    String instServNo = instQueryRes.getString("SERV_NO");
                    if (instServNo == null || "N/A".equals(instServNo)) {
                        // The instance exists but has no service number, so clearing the flag
                        // drops through to the plain SQL_UPD_OUTBOUND update below.
                        needInstanceInfo = false;
                    } else {
                        String instReqFrom = instQueryRes.getString("REQ_FROM");
                        String instToken = instQueryRes.getString("TOKEN");
                        String instServName = instQueryRes.getString("SERV_NAME");

                        String instPlStoreType = instQueryRes.getString("PL_STORE_TYPE");
                        String instPlCompress = instQueryRes.getString("PL_COMPRESS");

                        // Payloads are left untouched in this case. The update takes 15
                        // parameters: the service fields come from the instance row, the window
                        // sits at positions 13 and 14, and obUUID is last.
                        if ("1".equals(instPlCompress) && "DB".equals(instPlStoreType)) {
                            updPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_UPD_OUTBOUND1");
                            updPs.setTimestamp(1, resTime);
                            updPs.setString(2, invokeResult);
                            updPs.setString(3, result);
                            // A blank or whitespace-only id is bound as SQL NULL, since
                            // java.sql.Types.NULL is 0. The fallback update at the end, by
                            // contrast, binds resBodyLob exactly as it is.
                            if (resBodyLob == null || resBodyLob.trim().length() == 0) {
                                updPs.setNull(4, 0);
                            } else {
                                updPs.setString(4, resBodyLob);
                            }
                            updPs.setString(5, errorLob);
                            updPs.setDouble(6, getResMsgSize());
                            updPs.setString(7, "N/A");
                            updPs.setString(8, instToken);
                            updPs.setString(9, instServNo);
                            updPs.setString(10, instServName);
                            updPs.setString(11, instReqFrom);
                            updPs.setString(12, status);
                            updPs.setTimestamp(13, partionBeginTime);
                            updPs.setTimestamp(14, partionEndTime);
                            updPs.setString(15, obUUID);
                            updRowCount = updPs.executeUpdate();

                        } else {

                            // Reads the request body and header payload ids of this outbound row
                            // within the same window. If no row is found, neither payload work nor
                            // an update runs, and the method returns 0.
                            obQueryPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_QUERY_OB_INFO");
                            obQueryPs.setTimestamp(1, partionBeginTime);
                            obQueryPs.setTimestamp(2, partionEndTime);
                            obQueryPs.setString(3, obUUID);
                            obQueryRes = obQueryPs.executeQuery();

                            if (obQueryRes.next()) {
                                String reqBodyId = obQueryRes.getString("REQ_BODY_LOB");
                                String reqHeaderId = obQueryRes.getString("REQ_HEADER_LOB");

                                // The partition time, either resTime or the current time, is
                                // passed as the date to every PayloadUtils call below.
                                Timestamp logDate = new Timestamp(partionTimeInMills);

                                // For store type "NON", all three payloads are deleted before the
                                // update. SQL_UPD_OUTBOUND2 takes 16 parameters: in place of the
                                // response body id it binds the instance's compress flag and store
                                // type, at positions 4 and 5.
                                if ("NON".equals(instPlStoreType)) {
                                    //不存储负载
                                    PayloadUtils.delPayload(loggingConn, "N/A", reqBodyId, "BP", "DB", logDate);
                                    PayloadUtils.delPayload(loggingConn, "N/A", reqHeaderId, "HP", "DB", logDate);
                                    PayloadUtils.delPayload(loggingConn, "N/A", resBodyLob, "BP", "DB", logDate);

                                    updPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_UPD_OUTBOUND2");
                                    updPs.setTimestamp(1, resTime);
                                    updPs.setString(2, invokeResult);
                                    updPs.setString(3, result);
                                    updPs.setString(4, instPlCompress);
                                    updPs.setString(5, instPlStoreType);
                                    updPs.setString(6, errorLob);
                                    updPs.setDouble(7, getResMsgSize());
                                    updPs.setString(8, "N/A");
                                    updPs.setString(9, instToken);
                                    updPs.setString(10, instServNo);
                                    updPs.setString(11, instServName);
                                    updPs.setString(12, instReqFrom);
                                    updPs.setString(13, status);
                                    updPs.setTimestamp(14, partionBeginTime);
                                    updPs.setTimestamp(15, partionEndTime);
                                    updPs.setString(16, obUUID);
                                    updRowCount = updPs.executeUpdate();

                                } else {

                                    // For "DB", the three payloads stay in the database and only
                                    // have their compression changed to instPlCompress. Unlike the
                                    // FILE and BOTH branches, no blank-id check guards these
                                    // calls.
                                    if ("DB".equals(instPlStoreType)) {
                                        PayloadUtils.changePLCompressTypeInDB(loggingConn, reqBodyId, "BP", "1", instPlCompress, logDate);
                                        PayloadUtils.changePLCompressTypeInDB(loggingConn, reqHeaderId, "HP", "1", instPlCompress, logDate);
                                        PayloadUtils.changePLCompressTypeInDB(loggingConn, resBodyLob, "BP", "1", instPlCompress, logDate);
                                    } else if ("FILE".equals(instPlStoreType)) {
                                        //存到文件
                                        if (reqBodyId != null && reqBodyId.trim().length() > 0) {
                                            //存储BODY到文件中
                                            String bodyPl = PayloadUtils.getPayload(loggingConn, servNO, reqBodyId, "BP",
                                                "DB", "1", logDate);
                                            // Order matters here. Each payload is read from the
                                            // database, written to a file under the instance
                                            // service number, and only then deleted from the
                                            // database. A failure in getPayload or storePLToFile
                                            // therefore leaves the database copy in place.
                                            PayloadUtils.storePLToFile(instServNo, reqBodyId, bodyPl, logDate);
                                            PayloadUtils.delPLInDB(loggingConn, reqBodyId, "BP", logDate);
                                        }

                                        if (reqHeaderId != null && reqHeaderId.trim().length() > 0) {
                                            //存储头到文件
                                            String headerPl = PayloadUtils.getPayload(loggingConn, servNO, reqHeaderId,
                                                "HP", "DB", "1", logDate);
                                            PayloadUtils.storePLToFile(instServNo, reqHeaderId, headerPl, logDate);
                                            PayloadUtils.delPLInDB(loggingConn, reqHeaderId, "HP", logDate);
                                        }

                                        //存储负载到文件中.
                                        if (resBodyLob != null && resBodyLob.length() > 0) {
                                            //存储BODY到文件中
                                            String resBodyPl = PayloadUtils.getPayload(loggingConn, servNO, resBodyLob,
                                                "BP", "DB", "1", logDate);
                                            PayloadUtils.storePLToFile(instServNo, resBodyLob, resBodyPl, logDate);
                                            PayloadUtils.delPLInDB(loggingConn, resBodyLob, "BP", logDate);
                                        }

                                    } else if ("BOTH".equals(instPlStoreType)) {
                                        //同时存到文件和数据库
                                        if (reqBodyId != null && reqBodyId.trim().length() > 0) {
                                            //存储BODY到文件中
                                            String bodyPl = PayloadUtils.getPayload(loggingConn, servNO, reqBodyId, "BP",
                                                "DB", "1", logDate);
                                            // For "BOTH", the same read and write to file happens
                                            // as for "FILE", but the database copies are kept,
                                            // because delPLInDB is never called.
                                            PayloadUtils.storePLToFile(instServNo, reqBodyId, bodyPl, logDate);
                                        }

                                        if (reqHeaderId != null && reqHeaderId.trim().length() > 0) {
                                            //存储头到文件
                                            String headerPl = PayloadUtils.getPayload(loggingConn, servNO, reqHeaderId,
                                                "HP", "DB", "1", logDate);
                                            PayloadUtils.storePLToFile(instServNo, reqHeaderId, headerPl, logDate);
                                        }

                                        //存储负载到文件中.
                                        if (resBodyLob != null && resBodyLob.length() > 0) {
                                            //存储BODY到文件中
                                            String resBodyPl = PayloadUtils.getPayload(loggingConn, servNO, resBodyLob,
                                                "BP", "DB", "1", logDate);
                                            PayloadUtils.storePLToFile(instServNo, resBodyLob, resBodyPl, logDate);
                                        }
                                    }
                                    // Runs for "DB", "FILE", "BOTH" and any unrecognised store
                                    // type. The update takes 17 parameters, adding the compress
                                    // flag and store type at positions 12 and 13, after the
                                    // service fields and before status.
                                    updPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_UPD_OUTBOUND3");
                                    updPs.setTimestamp(1, resTime);
                                    updPs.setString(2, invokeResult);
                                    updPs.setString(3, result);

                                    if (resBodyLob == null || resBodyLob.trim().length() == 0) {
                                        updPs.setNull(4, 0);
                                    } else {
                                        updPs.setString(4, resBodyLob);
                                    }
                                    updPs.setString(5, errorLob);
                                    updPs.setDouble(6, getResMsgSize());
                                    updPs.setString(7, "N/A");
                                    updPs.setString(8, instToken);
                                    updPs.setString(9, instServNo);
                                    updPs.setString(10, instServName);
                                    updPs.setString(11, instReqFrom);
                                    updPs.setString(12, instPlCompress);
                                    updPs.setString(13, instPlStoreType);
                                    updPs.setString(14, status);
                                    updPs.setTimestamp(15, partionBeginTime);
                                    updPs.setTimestamp(16, partionEndTime);
                                    updPs.setString(17, obUUID);
                                    updRowCount = updPs.executeUpdate();
                                }
                            }

                        }
                    }
                }
            }

            // The plain update runs when no lookup was needed or the instance had no service
            // number. It takes 10 parameters and carries no instance fields.
            if (!needInstanceInfo) {
                updPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_UPD_OUTBOUND");
                updPs.setTimestamp(1, resTime);
                updPs.setString(2, invokeResult);
                updPs.setString(3, result);
                updPs.setString(4, resBodyLob);
                updPs.setString(5, errorLob);
                updPs.setDouble(6, getResMsgSize());
                updPs.setString(7, status);
                updPs.setTimestamp(8, partionBeginTime);
                updPs.setTimestamp(9, partionEndTime);
                updPs.setString(10, obUUID);
                updRowCount = updPs.executeUpdate();
            }

        } finally {
            // Result sets are closed before their statements. updPs holds at most one statement,
            // because the instance path and this fallback never both assign it in the same call.
            DSUtils.close(instQueryRes);
            DSUtils.close(instQueryPs);

            DSUtils.close(obQueryRes);
            DSUtils.close(obQueryPs);

            DSUtils.close(updPs);
        }

        return updRowCount;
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

    public void setResTime(Timestamp resTime) {
        this.resTime = resTime;
    }

    public Timestamp getResTime() {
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

    public void setCreationDate(Timestamp creationDate) {
        this.creationDate = creationDate;
    }

    public Timestamp getCreationDate() {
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

    public int getRunTimes() {
        return runTimes;
    }

    public void setRunTimes(int runTimes) {
        this.runTimes = runTimes;
    }

    /**
     * Only the job id is printed; no other field appears in the output.
     */
    @Override
    public String toString() {
        return "jobId=" + this.JobId;
    }
}
