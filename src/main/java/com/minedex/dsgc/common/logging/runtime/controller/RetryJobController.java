/*
 * Fetches retry jobs in two steps on one DSGC connection. First, an update binds a fresh UUID, the
 * value "R" and the limit, and is committed. Then a query selects the rows carrying that UUID.
 * Each row becomes a RetryJobEntity, and each entity is later passed to a RetryJobHandler with its
 * own random UUID.
 */
package com.minedex.dsgc.common.logging.runtime.controller;

import com.minedex.dsgc.common.logging.entitys.RetryJobEntity;
import com.minedex.dsgc.common.logging.runtime.handler.RetryJobHandler;
import com.minedex.dsgc.common.logging.utils.RetryJobDBUtils;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class RetryJobController extends ThreadController {


    public RetryJobController(String controllerCode) {
        super(controllerCode);
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        String threadUUID = UUID.randomUUID().toString();
        return new RetryJobHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        // A limit of zero becomes 10, so 0 gives a 10-slot array and a bound limit of 10, while 25
        // stays 25.
        batchLimit = batchLimit==0?10:batchLimit;
        RetryJobEntity[] taskList = new RetryJobEntity[batchLimit];
        Connection loggingConn = null;
        PreparedStatement lockTaskPs = null;
        PreparedStatement queryPs = null;
        ResultSet taskRs = null;
        try {
            loggingConn = DSUtils.getDSGCDBConnect();
            loggingConn.setAutoCommit(false);

            // A new UUID on every call marks only the rows tagged by this call, so the follow-up
            // query returns this batch and not rows tagged by another call.
            String uuid = UUID.randomUUID().toString();
            lockTaskPs = RetryJobDBUtils.getSQLPreparedStatement(loggingConn,2);
            lockTaskPs.setString(1,uuid);
            lockTaskPs.setString(2,"R");
            lockTaskPs.setInt(3,batchLimit);
            lockTaskPs.executeUpdate();
            // Auto-commit is off, so this commit is what persists the tagging before the rows are
            // read back.
            loggingConn.commit();

            queryPs = RetryJobDBUtils.getSQLPreparedStatement(loggingConn,0);
            queryPs.setString(1,uuid);
            taskRs = queryPs.executeQuery();
            int i = 0;
            while (taskRs.next()){
                RetryJobEntity retryJobE = new RetryJobEntity();
                retryJobE.setJobId(taskRs.getString("JOB_ID"));
                retryJobE.setTrackId(taskRs.getString("TRACK_ID"));
                retryJobE.setRetrySystem(taskRs.getString("RETRY_SYSTEM"));
                // Rows fill the slots from index 0, and the trailing slots stay null. On a
                // SQLException the array is returned with whatever was filled, after finally
                // closes all resources.
                taskList[i] = retryJobE;
                i++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            DSUtils.close(lockTaskPs);
            DSUtils.close(taskRs);
            DSUtils.close(queryPs);
            DSUtils.close(loggingConn);
        }
        return taskList;
    }

}
