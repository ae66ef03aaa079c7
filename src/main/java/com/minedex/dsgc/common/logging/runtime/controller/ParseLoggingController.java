/*
 * Claims pending log message ids for parsing and removes those claims on stop. getTaskList reads
 * up to batchLimit ids from the SOA infra database and, on the same connection, batches one
 * registration row per id tagged with this controller's ctrlUUID. stoped deletes the rows carrying
 * that ctrlUUID. Each returned id goes to a ParseLoggingHandler that has its own random thread
 * UUID.
 */
package com.minedex.dsgc.common.logging.runtime.controller;

import com.minedex.dsgc.common.logging.runtime.handler.ParseLoggingHandler;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * 解析日志 -> 获取待解析的messageID
 */

public class ParseLoggingController extends ThreadController {

    public ParseLoggingController(String controllerCode) {
        super(controllerCode);
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        String threadUUID = UUID.randomUUID().toString();
        return new ParseLoggingHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
    }


    /**
     * 查询待解析日志的messageID，并登记为本控制器处理中
     * @param batchLimit 本次最多获取的任务数
     * @return messageID数组
     */
    @Override
    protected Object[] getTaskList(int batchLimit) {
        Connection soaInfraConn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement addProcessPs = null;
        // Fixed array of batchLimit slots. When fewer rows come back, the trailing slots stay
        // null: a limit of 10 with 4 rows returns 4 ids followed by 6 nulls.
        String[] taskArray = new String[batchLimit];
        try {
            //查询指定个数的“日志”
            soaInfraConn = DSUtils.getSoaInfraDBConnect();
            ps = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn,1);
            ps.setInt(1,batchLimit);
            rs = ps.executeQuery();

            // The registration statement is prepared before reading, so each id is added to the
            // batch as it is read. All registrations are then sent in one executeBatch after the
            // loop.
            addProcessPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn,11);
            int i = 0;
            while (rs.next()){
                //获取每个日志对应的messageID
                String msgGuid = rs.getString(1);
                taskArray[i] = msgGuid;
                addProcessPs.setString(1,msgGuid);
                addProcessPs.setString(2,this.ctrlUUID);
                addProcessPs.addBatch();
                i++;
            }
            addProcessPs.executeBatch();
            // Commits explicitly only when auto-commit is off; in auto-commit mode the batch is
            // already committed as it executes.
            if (!soaInfraConn.getAutoCommit()){
                soaInfraConn.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return taskArray;
        }finally{
            DSUtils.close(rs);
            DSUtils.close(ps);
            DSUtils.close(addProcessPs);
            DSUtils.close(soaInfraConn);
        }
        return taskArray;
    }

    /**
     * 停止时删除本控制器登记的处理中记录
     */
    @Override
    protected void stoped() {
        Connection soaInfraConn = null;
        PreparedStatement delProcessPs = null;
        try {
            soaInfraConn = DSUtils.getSoaInfraDBConnect();
            delProcessPs = LoggingDBUtils.getSQLPreparedStatement(soaInfraConn,33);
            delProcessPs.setString(1,this.ctrlUUID);
            delProcessPs.executeUpdate();
            delProcessPs.executeBatch();
            if (!soaInfraConn.getAutoCommit()){
                soaInfraConn.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            DSUtils.close(delProcessPs);
            DSUtils.close(soaInfraConn);
        }
    }
}
