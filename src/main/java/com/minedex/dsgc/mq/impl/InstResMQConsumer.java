/*
 * Applies result updates taken from the in-memory queue INST_RES_QUEUE to logging tables.
 * onMessageImpl dequeues one object and dispatches by type: InstanceJobEntity goes to
 * executeInstResUpdate and OBJobEntity goes to executeOBResUpdate. Each executor first tries the
 * entity's own update, retries twice after one-second waits, and inserts a new row only if no row
 * was updated. Any exception during processing puts the object back on the same queue, so it will
 * be tried again later.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.entitys.OBJobEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MQConsumer;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class InstResMQConsumer extends MQConsumer {


    public InstResMQConsumer(String consumerId, String ctlrCode) {
        super(consumerId, ctlrCode);
    }

    @Override
    protected boolean onMessageImpl() throws Exception {
        // Returns null when the queue is empty; that case takes the 500 millisecond wait below.
        Object resObj = MemQueueServer.dequeue("INST_RES_QUEUE");

        if (resObj != null) {
            try {
                // Objects of any other type are dequeued and silently discarded.
                if (resObj instanceof InstanceJobEntity) {
                    InstanceJobEntity je = (InstanceJobEntity) resObj;
                    executeInstResUpdate(je);
                } else if (resObj instanceof OBJobEntity) {
                    OBJobEntity je = (OBJobEntity) resObj;
                    executeOBResUpdate(je);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MemQueueServer.forceEnqueue("INST_RES_QUEUE", resObj);
            }

        } else {
            synchronized (lockObj) {
                lockObj.wait(500);
            }
        }

        // Returns true whenever the method completes normally, whether a message was handled,
        // requeued, discarded or absent.
        return true;
    }

    /**
     * Returns true whenever it completes without throwing. A fresh connection is opened for each
     * entity and closed in finally even if the update or insert throws.
     */
    private boolean executeInstResUpdate(InstanceJobEntity je) throws Exception {
        boolean res = false;
        Connection loggingConn = null;
        PreparedStatement jobPs = null;
        try {
            loggingConn = DSUtils.getDSGCDBConnect();

            //先尝试update，没有更新到数据就等待后重试，仍然失败就insert
            int updRow = je.updateInstance(loggingConn);
            // Up to three update attempts are made, with about two seconds of waiting in total,
            // before the method falls back to an insert. Each wait releases lockObj, so a notify
            // on it shortens the delay.
            if (updRow == 0) {
                synchronized (lockObj) {
                    lockObj.wait(1000);
                }
                updRow = je.updateInstance(loggingConn);
                if (updRow == 0) {
                    synchronized (lockObj) {
                        lockObj.wait(1000);
                    }
                    updRow = je.updateInstance(loggingConn);
                }
            }

            // The insert runs only when all three updates touched zero rows, so an existing row is
            // never inserted a second time by this path.
            if (updRow == 0) {
                jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INT_INSTANCE_JOB1");
                jobPs.setString(1, je.getTrackId());
                jobPs.setInt(2, je.getRunTimes());
                jobPs.setString(3, je.getInstStatus());
                jobPs.setString(4, je.getBizStatusDtl());
                jobPs.setTimestamp(5, je.getResTime());
                jobPs.setString(6, je.getObLob());
                jobPs.setString(7, je.getResults());
                jobPs.setString(8, je.getInvokeResult());
                jobPs.setTimestamp(9, je.getResTime());
                jobPs.setTimestamp(10, je.getResTime());
                // Concatenating with "" turns a null attribute into the text "null" instead of SQL
                // NULL.
                jobPs.setString(11, je.getAttribute2() + "");
                jobPs.setString(12, je.getAttribute3());
                jobPs.setDouble(13, je.getMsgSize());
                jobPs.setString(14, je.getBizKey2());
                jobPs.setLong(15, je.getMsgnum1());
                jobPs.setInt(16, 3);
                // The name of the server doing the insert is stored on the row.
                jobPs.setString(17, SystemEnvConstants.SERVER_NAME);
                jobPs.executeUpdate();
            }

            res = true;
        } finally {
            DSUtils.close(jobPs);
            DSUtils.close(loggingConn);
        }

        return true;

    }

    /**
     * Same update-retry-then-insert sequence as executeInstResUpdate, applied to an OBJobEntity.
     */
    private boolean executeOBResUpdate(OBJobEntity je) throws Exception {
        boolean res = false;
        Connection loggingConn = null;
        PreparedStatement jobPs = null;
        try {
            loggingConn = DSUtils.getDSGCDBConnect();
            int updRow = je.updateOB(loggingConn);
            if (updRow == 0) {
                synchronized (lockObj) {
                    lockObj.wait(1000);
                }
                updRow = je.updateOB(loggingConn);
                if (updRow == 0) {
                    synchronized (lockObj) {
                        lockObj.wait(1000);
                    }
                    updRow = je.updateOB(loggingConn);
                }
            }

            if (updRow == 0) {
                jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INT_OB_JOB1");
                jobPs.setString(1, je.getObUUID());
                jobPs.setTimestamp(2, je.getResTime());
                jobPs.setString(3, je.getStatus());
                jobPs.setString(4, je.getInvokeResult());
                jobPs.setString(5, je.getResult());
                jobPs.setString(6, je.getResBodyLob());
                // The error value is parsed as an integer. A null or non-numeric value throws
                // NumberFormatException, and onMessageImpl then requeues the entity.
                Integer errorId = Integer.parseInt(je.getErrorLob());
                jobPs.setInt(7, errorId);
                jobPs.setDouble(8, je.getResMsgSize());
                jobPs.setString(9, je.getServNO());
                jobPs.setString(10, je.getTrackId());
                jobPs.setInt(11, 3);
                jobPs.setString(12, SystemEnvConstants.SERVER_NAME);
                jobPs.executeUpdate();
            }

            res = true;
        } finally {
            DSUtils.close(jobPs);
            DSUtils.close(loggingConn);
        }

        return true;

    }

    @Override
    protected void closeConsumer() {

    }
}
