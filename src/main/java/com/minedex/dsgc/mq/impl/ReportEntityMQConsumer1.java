/*
 * Abstract consumer that takes ready-made report entities from a source supplied by subclasses
 * through receiveMsg and rollbackToQueue, and passes each one to the logging resolver. A false
 * result or an exception sends the item back through rollbackToQueue. An empty poll waits up to
 * 1000 ms on lockObj.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.mq.MQConsumer;

public abstract class ReportEntityMQConsumer1 extends MQConsumer {

    public ReportEntityMQConsumer1(String consumerId, String ctlrCode) {
        super(consumerId, ctlrCode);
    }

    /**
     * Returns null when nothing is available, which triggers the idle wait.
     */
    public abstract Object receiveMsg() throws Exception ;

    public abstract void rollbackToQueue(Object o) throws Exception ;

    @Override
    protected boolean onMessageImpl() throws Exception {
        boolean res = false;
        Object instResObj = receiveMsg();
        if (null != instResObj) {
            // Any object that is not a ReportMsgEntity is discarded and false is returned.
            if (instResObj instanceof ReportMsgEntity) {
                ReportMsgEntity rpt = null;
                try {
                    rpt = (ReportMsgEntity) instResObj;
                    res = LoggingResolverUtils.resolverReportMsg(rpt);
                    if (!res) {
                        rollbackToQueue(rpt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The cast entity is requeued when it was set; otherwise the raw object as
                    // received is requeued.
                    if(null != rpt){
                        rollbackToQueue(rpt);
                    }else{
                        rollbackToQueue(instResObj);
                    }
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

    protected void noMsgToWait() throws Exception {
        synchronized (lockObj) {
            lockObj.wait(1000);
        }
    }
}
