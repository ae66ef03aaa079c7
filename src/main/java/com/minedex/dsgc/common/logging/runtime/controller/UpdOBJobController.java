/*
 * Claims jobs from the DSGC database and maps each row to an OBJobEntity for an UpdOBJobHandler.
 * An update tags up to batchLimit rows with a fresh UUID and is committed, then a query on the
 * same connection selects the rows that carry that UUID. The catch takes any Exception, so a
 * failure while mapping a row still ends with the partly filled array being returned.
 */
package com.minedex.dsgc.common.logging.runtime.controller;

import com.minedex.dsgc.common.logging.entitys.OBJobEntity;
import com.minedex.dsgc.common.logging.runtime.handler.UpdOBJobHandler;
import com.minedex.dsgc.common.logging.utils.UpdOBJobDBUtils;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

public class UpdOBJobController extends ThreadController {

    public UpdOBJobController(String controllerCode) {
        super(controllerCode);
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        String threadUUID = UUID.randomUUID().toString();
        return new UpdOBJobHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        // Zero becomes 10, so a configured limit of 0 yields a 10-slot array and binds 10 into the
        // update.
        batchLimit = batchLimit==0?10:batchLimit;
        OBJobEntity[] taskList = new OBJobEntity[batchLimit];
        Connection loggingConn = null;
        PreparedStatement lockTaskPs = null;
        PreparedStatement queryPs = null;
        ResultSet taskRs = null;
        try {
            loggingConn = DSUtils.getDSGCDBConnect();
            loggingConn.setAutoCommit(false);

            String uuid = UUID.randomUUID().toString();
            // The UUID is bound to parameter 1 and the limit to parameter 2. With auto-commit off,
            // the commit after executeUpdate is what persists the claim before the read-back
            // query.
            lockTaskPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn,29);
            lockTaskPs.setString(1,uuid);
            lockTaskPs.setInt(2,batchLimit);
            lockTaskPs.executeUpdate();
            loggingConn.commit();

            queryPs = UpdOBJobDBUtils.getSQLPreparedStatement(loggingConn,31);
            queryPs.setString(1,uuid);
            taskRs = queryPs.executeQuery();
            int i = 0;
            while (taskRs.next()){
                OBJobEntity OBEntity = new OBJobEntity();
                // JOB_ID is read with getLong and RES_MSG_SIZE with getDouble, so SQL NULL in
                // either becomes 0. The string and timestamp columns stay null.
                OBEntity.setJobId(taskRs.getLong("JOB_ID"));

                OBEntity.setObUUID(taskRs.getString("OB_UUID"));

                OBEntity.setResTime(taskRs.getTimestamp("RES_TIME"));
                OBEntity.setStatus(taskRs.getString("STATUS"));
                OBEntity.setInvokeResult(taskRs.getString("INVOKE_RESULT"));
                OBEntity.setResult(taskRs.getString("RESULTS"));
                OBEntity.setResBodyLob(taskRs.getString("RES_BODY_LOB"));
                OBEntity.setErrorLob(taskRs.getString("ERROR_LOB"));
                OBEntity.setAttribute2(taskRs.getString("ATTRIBUE2"));
                OBEntity.setAttribute3(taskRs.getString("ATTRIBUE3"));

                OBEntity.setResMsgSize(taskRs.getDouble("RES_MSG_SIZE"));
                OBEntity.setServNO(taskRs.getString("SERV_NO"));
                OBEntity.setTrackId(taskRs.getString("TRACK_ID"));

                // Entities fill the slots from 0 in result order, and slots past the last row
                // remain null.
                taskList[i] = OBEntity;
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // Runs on every path, whether the fetch succeeded, failed or returned no rows.
            DSUtils.close(lockTaskPs);
            DSUtils.close(taskRs);
            DSUtils.close(queryPs);
            DSUtils.close(loggingConn);
        }
        return taskList;
    }
}
