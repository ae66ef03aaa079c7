/*
 * Gives a Kafka consumer entity, passed as taskObj, a worker thread and calls its onMessage;
 * initHander opens no connection.
 */
package com.minedex.dsgc.common.logging.runtime.handler;

import com.minedex.dsgc.common.logging.entitys.KafkaConsumerEntity;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;

public class MQConsumerHandler extends ThreadHandler {

    public MQConsumerHandler(String controllerCode, Object lock,
                             ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
        super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
    }

    @Override
    protected void initHander() {

    }

    @Override
    protected void handerRun() {
        // A null task or any other task type is skipped, so the thread ends without work.
        if (taskObj != null && taskObj instanceof KafkaConsumerEntity) {
            KafkaConsumerEntity consumer = (KafkaConsumerEntity) taskObj;
            // Exceptions from onMessage are printed and not rethrown.
            try {
                consumer.onMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
