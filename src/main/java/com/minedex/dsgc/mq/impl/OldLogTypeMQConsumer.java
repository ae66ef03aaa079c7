/*
 * Binds the ReportEntityMQConsumer1 processing to the in-memory "OLD_LOGTYPE_QUEUE": messages are
 * dequeued from it, and rolled-back ones go back in through forceEnqueue.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.mq.MemQueueServer;

public class OldLogTypeMQConsumer extends ReportEntityMQConsumer1 {

    public OldLogTypeMQConsumer(String consumerId,String ctrlCode) {
        super(consumerId,ctrlCode);
    }

    @Override
    public Object receiveMsg() throws Exception {
      return  MemQueueServer.dequeue("OLD_LOGTYPE_QUEUE");
    }

    @Override
    public void rollbackToQueue(Object o) throws Exception {
        MemQueueServer.forceEnqueue("OLD_LOGTYPE_QUEUE",o);
    }
}
