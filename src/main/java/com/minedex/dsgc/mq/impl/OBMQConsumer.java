/*
 * Binds the ReportEntityMQConsumer1 processing to the in-memory "OB_QUEUE": messages are dequeued
 * from it, and rolled-back ones go back in through forceEnqueue.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.mq.MemQueueServer;

public class OBMQConsumer extends ReportEntityMQConsumer1 {


    public OBMQConsumer(String consumerId, String ctlrCode) {
        super(consumerId, ctlrCode);
    }

    @Override
    public Object receiveMsg() throws Exception {
        return  MemQueueServer.dequeue("OB_QUEUE");
    }

    @Override
    public void rollbackToQueue(Object o) throws Exception {
        MemQueueServer.forceEnqueue("OB_QUEUE",o);
    }
}
