/*
 * Polls the in-memory queue RPT_LOG_QUEUE for JMS messages, converts each into a report entity,
 * decompresses its data value and hands it to the logging resolver. When the resolver returns
 * false or any step throws, forceEnqueue puts the original message back so it is retried on a
 * later poll. When the queue is empty, the consumer waits up to 500 ms on the inherited lockObj
 * before polling again.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.mq.MQConsumer;
import com.minedex.dsgc.mq.MemQueueServer;
import com.minedex.dsgc.osb.rpt.CustReportHandler;

import javax.jms.Message;

public class ReportEntityMQConsumer extends MQConsumer {

    public ReportEntityMQConsumer(String consumerId, String ctlrCode) {
        super(consumerId, ctlrCode);
    }

    public Object receiveMsg() throws Exception {
        return MemQueueServer.dequeue("RPT_LOG_QUEUE");
    }

    public void rollbackToQueue(Object o) throws Exception {
         MemQueueServer.forceEnqueue("RPT_LOG_QUEUE", o);
    }

    @Override
    protected boolean onMessageImpl() throws Exception {
        boolean res = false;
        Object msgObj = receiveMsg();
        if (null != msgObj) {
            // Objects that are not JMS Message instances are dropped without being requeued, and
            // the result stays false.
            if (msgObj instanceof Message) {
                Message msg = (Message) msgObj;
                try{
                    ReportMsgEntity rpt = CustReportHandler.covertJMSMessageToRpt(msg);
                    // The data value is replaced with its decompressed form on the entity itself,
                    // before the resolver receives that entity.
                    rpt.setDataValue(MsgCompressUtil.deCompress(rpt.getDataValue()));
                    res = LoggingResolverUtils.resolverReportMsg(rpt);
                    if (!res) {
                        rollbackToQueue(msg);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    rollbackToQueue(msg);
                }
            }
        } else {
            noMsgToWait();
        }
        return res;
    }

    @Override
    protected void closeConsumer() {

    }

    /**
     * The wait ends after 500 ms, or sooner if another thread notifies on lockObj.
     */
    protected void noMsgToWait() throws Exception {
        synchronized (lockObj) {
            lockObj.wait(500);
        }
    }
}
