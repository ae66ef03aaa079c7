/*
 * Claims instance-update jobs from the DSGC database and turns each row into an InstanceJobEntity
 * for an UpdInstanceJobHandler. getTaskList first runs an update that tags up to batchLimit rows
 * with a per-call UUID and commits it. A query on the same connection then reads back the rows
 * holding that UUID and copies their columns into entities. The returned array always has
 * batchLimit slots, filled from the front.
 */
package com.minedex.dsgc.common.logging.runtime.controller;

import com.minedex.dsgc.common.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.common.logging.runtime.handler.UpdInstanceJobHandler;
import com.minedex.dsgc.common.logging.utils.UpdInstJobDBUtils;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class UpdInstanceJobController extends ThreadController {
    public UpdInstanceJobController(String controllerCode) {
        super(controllerCode);
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        String threadUUID = UUID.randomUUID().toString();
        return new UpdInstanceJobHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        //batchLimit为0，特殊处理
        batchLimit = batchLimit==0?10:batchLimit;
        InstanceJobEntity[] taskList = new InstanceJobEntity[batchLimit];
        Connection loggingConn = null;
        PreparedStatement lockTaskPs = null;
        PreparedStatement queryPs = null;
        ResultSet taskRs = null;
        try {
            loggingConn = DSUtils.getDSGCDBConnect();
            // Auto-commit is switched off, so the claim is committed explicitly and only once,
            // right after the update.
            loggingConn.setAutoCommit(false);

            // The UUID is unique to this call, which lets the query pick out exactly the rows this
            // update tagged.
            String uuid = UUID.randomUUID().toString();
            lockTaskPs = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,28);
            lockTaskPs.setString(1,uuid);
            lockTaskPs.setInt(2,batchLimit);
            lockTaskPs.executeUpdate();
            loggingConn.commit();

            queryPs = UpdInstJobDBUtils.getSQLPreparedStatement(loggingConn,30);
            queryPs.setString(1,uuid);
            taskRs = queryPs.executeQuery();
            int i = 0;
            while (taskRs.next()){
                InstanceJobEntity instEntity = new InstanceJobEntity();
                // Columns are read by name. getLong, getInt and getDouble return 0 for SQL NULL,
                // so an empty JOB_ID, RUN_TIMES, MSG_SIZE or MSG_NUM1 arrives as 0. getString and
                // getTimestamp return null instead.
                instEntity.setJobId(taskRs.getLong("JOB_ID"));
                instEntity.setTrackId(taskRs.getString("TRACK_ID"));
                instEntity.setRunTimes(taskRs.getInt("RUN_TIMES"));


                instEntity.setInstStatus(taskRs.getString("INST_STATUS"));
                instEntity.setBizStatusDtl(taskRs.getString("BIZ_STATUS_DTL"));
                instEntity.setEndTime(taskRs.getTimestamp("END_TIME"));
                instEntity.setObLob(taskRs.getString("OB_LOB"));
                instEntity.setResults(taskRs.getString("RESULTS"));
                instEntity.setInvokeResult(taskRs.getString("INVOKE_RESULT"));
                instEntity.setResTime(taskRs.getTimestamp("RES_TIME"));

                instEntity.setAttribute2(taskRs.getString("ATTRIBUE2"));
                instEntity.setAttribute3(taskRs.getString("ATTRIBUE3"));

                instEntity.setMsgSize(taskRs.getDouble("MSG_SIZE"));
                instEntity.setMsgSize(taskRs.getDouble("MSG_SIZE"));
                instEntity.setBizKey2(taskRs.getString("BIZ_KEY2"));
                instEntity.setMsgnum1(taskRs.getLong("MSG_NUM1"));

                // With a limit of 10 and 3 tagged rows, slots 0 to 2 hold entities and slots 3 to
                // 9 stay null.
                taskList[i] = instEntity;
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
