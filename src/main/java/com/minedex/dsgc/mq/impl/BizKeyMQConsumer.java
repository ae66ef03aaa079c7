/*
 * Drains BIZ_KEY_QUEUE from MemQueueServer and runs a BizKeyResolver on each BizKeyJobEntity
 * inside one database transaction. Resolver failures are recorded with failedToBak and committed.
 * SQL errors roll back and put the entity back with forceEnqueue.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.resolver.impl.BizKeyResolver;
import com.minedex.dsgc.mq.MQConsumer;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.SQLException;

public class BizKeyMQConsumer extends MQConsumer {

    public BizKeyMQConsumer(String consumerId, String ctlrCode) {
        super(consumerId, ctlrCode);
    }

    public Object receiveMsg() throws Exception {
        return MemQueueServer.dequeue(MemQueueServer.BIZ_KEY_QUEUE);
    }

    public void rollbackToQueue(Object o) throws Exception {
        MemQueueServer.forceEnqueue(MemQueueServer.BIZ_KEY_QUEUE, o);
    }

    @Override
    protected boolean onMessageImpl() throws Exception {
        boolean res = false;
        Object msgObj = this.receiveMsg();
        if (msgObj != null) {
            // Objects of any other type are removed from the queue and dropped.
            if (msgObj instanceof BizKeyJobEntity) {
                BizKeyJobEntity bke = (BizKeyJobEntity) msgObj;
                Connection conn = null;
                try {
                    conn = DSUtils.getDSGCDBConnect();
                    // Manual commit keeps the resolver's work and any failure record in one
                    // transaction.
                    conn.setAutoCommit(false);
					BizKeyResolver resolver = new BizKeyResolver(bke);
					RtnMsgBean rmb = resolver.startResolver(conn);
					if (!rmb.getRtnCodeIsSuccess()) {
						bke.failedToBak(conn, rmb.getRtnMsg());
					}
                    conn.commit();

                } catch (SQLException e) {
                    e.printStackTrace();
                    DSUtils.rollback(conn);
                    this.rollbackToQueue(bke);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        DSUtils.rollback(conn);
                        bke.failedToBak(conn, CommonUtils.getExceptionTrackDetailInfo(e));
                        conn.commit();
					} catch (Exception e1) {
						DSUtils.rollback(conn);
						this.rollbackToQueue(bke);
					}
				} finally {
                    DSUtils.close(conn);
                }

            }
        } else {
            this.noMsgToWait();
        }
        // res is never set, so this always returns false, even after a message is handled.
        return res;
    }

    /**
     * Called only when the queue gave nothing; waits up to one second on lockObj.
     */
    protected void noMsgToWait() throws Exception {
        synchronized (lockObj) {
            lockObj.wait(1 * 1000);
        }
    }

    @Override
    protected void closeConsumer() {

    }
}
