/*
 * Claims pending notification jobs and turns them into tasks. getTaskList runs SQL_LOCK_NTY_JOB
 * with a fresh UUID, the database time twice and the batch limit, and commits that update. It then
 * reads back the rows tagged with the same UUID through SQL_GET_LOCKED_NTY and maps each row to a
 * SendNtyJobEntity. getHandlerInstance passes each task to NtyHandlerFactory, which builds a
 * SendNtyJobHandler for this controller's code.
 */
package com.minedex.dsgc.nty.runtime.controller.impl;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.SendNtyJobEntity;
import com.minedex.dsgc.nty.runtime.handler.NtyHandlerFactory;
import com.minedex.dsgc.nty.utils.SendNtyJobDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public class SendNtyJobController extends ThreadController {

    public SendNtyJobController(String controllerCode) {
        super(controllerCode);
    }

    @Override
    public void cleanRemainedTask() {
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        // Creation goes through NtyHandlerFactory, so this controller gets a handler only when its
        // code is TC_NTY_JOB.
        return NtyHandlerFactory.getHandlerInstance(controllerCode,lock,curThreadLimit,taskObj);
    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        // A limit of 0 becomes 10; any other value is kept.
        batchLimit = batchLimit ==0?10:batchLimit;
        // Slots left unfilled stay null. For example, with a limit of 10 and 3 rows read back, the
        // caller gets 3 entities followed by 7 nulls.
        SendNtyJobEntity[] taskList = new SendNtyJobEntity[batchLimit];
        Connection dsgcConn = null;
        PreparedStatement lockTaskPs = null;
        PreparedStatement queryPs = null;
        ResultSet taskRs = null;
        try {
            dsgcConn = DSUtils.getDSGCDBConnect();
            // With autocommit off, the claim update only takes effect at the explicit commit
            // below.
            dsgcConn.setAutoCommit(false);
            // The time is read from the database clock, not the JVM clock, so the bound timestamps
            // and each entity's sysdate share that one source.
            Long dbCurTime = DSUtils.getDBSysdateInMills(dsgcConn);
            Timestamp sysdate = new Timestamp(dbCurTime);
            // This UUID ties the claim update to the later select, so the select returns only rows
            // tagged by this call.
            String uuid = UUID.randomUUID().toString();
            lockTaskPs = SendNtyJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_LOCK_NTY_JOB");
            lockTaskPs.setString(1,uuid);
            lockTaskPs.setTimestamp(2,sysdate);
            lockTaskPs.setTimestamp(3,sysdate);
            lockTaskPs.setInt(4,batchLimit);
            lockTaskPs.executeUpdate();
            // The claim is committed before the select runs, so it stays in place even if reading
            // the rows back fails afterwards.
            dsgcConn.commit();
            queryPs = SendNtyJobDBUtils.getSQLPreparedStatement(dsgcConn, "SQL_GET_LOCKED_NTY");
            queryPs.setString(1,uuid);
            taskRs = queryPs.executeQuery();
            int i = 0;
            while (taskRs.next()){
                SendNtyJobEntity jobE = new SendNtyJobEntity();
                jobE.setNtyId(taskRs.getString("NTY_id"));
                jobE.setNtySour(taskRs.getString("NTY_SOUR"));
                jobE.setNtyTitle(taskRs.getString("NTY_TITLE"));
                jobE.setCntShort(taskRs.getString("CNT_SHORT"));
                jobE.setCntText(taskRs.getString("CNT_TEXT"));
                jobE.setCntFormat(taskRs.getString("CNT_FORMAT"));
                jobE.setNtyTo(taskRs.getString("NTY_TO"));
                jobE.setNtyForse(taskRs.getString("NTY_FORCE"));
                jobE.setNtyTime(taskRs.getTimestamp("NTY_TIME"));
                jobE.setNtyLive(taskRs.getLong("NTY_LIVE"));
                jobE.setNtyStat(taskRs.getString("NTY_STAT"));
                jobE.setCurCtrlId(taskRs.getString("cur_ctrl_id"));
                jobE.setNtyedMsg(taskRs.getString("NTYED_MSG"));
                jobE.setStartTime(taskRs.getTimestamp("START_TIME"));
                jobE.setEndTime(taskRs.getTimestamp("END_TIME"));
                jobE.setRetryInterval(taskRs.getLong("RETRY_INTERVAL"));
                jobE.setRetryCount(taskRs.getLong("RETRY_COUNT"));
                jobE.setRetryLimit(taskRs.getLong("RETRY_LIMIT"));
                jobE.setCreationDate(taskRs.getTimestamp("creation_date"));
                jobE.setCreatedBy(taskRs.getString("created_by"));
                jobE.setLastUpdateDate(taskRs.getTimestamp("last_update_date"));
                jobE.setLastUpdatedBy(taskRs.getString("last_updated_by"));
                jobE.setMnLevel(taskRs.getInt("MN_LEVEL"));
                // Every entity in this batch gets the same database time, in milliseconds, that
                // was captured before the claim.
                jobE.setSysdate(dbCurTime);
                taskList[i] = jobE;
                i++;
            }
        }catch (SQLException e){
            e.printStackTrace();
        }finally {
            // All statements, the result set and the connection are closed on every path,
            // including failure.
            DSUtils.close(lockTaskPs);
            DSUtils.close(taskRs);
            DSUtils.close(queryPs);
            DSUtils.close(dsgcConn);
        }
        return taskList;
    }
}
