/*
 * Points the inherited ReportEntityMQConsumer1 logic at the in-memory queue INST_OB_QUEUE:
 * receiveMsg dequeues from it and rollbackToQueue force-enqueues an object back onto it.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.mq.MemQueueServer;

public class InstOBMQConsumer extends ReportEntityMQConsumer1 {

    public InstOBMQConsumer(String consumerId, String ctlrCode) {
        super(consumerId, ctlrCode);
    }

    @Override
    public Object receiveMsg() throws Exception {
        return MemQueueServer.dequeue("INST_OB_QUEUE");
    }

    @Override
    public void rollbackToQueue(Object o) throws Exception {
        MemQueueServer.forceEnqueue("INST_OB_QUEUE", o);
    }

}
