/*
 * Each call returns a new KafkaSender as the MQSender, with no caching or selection.
 */
package com.minedex.dsgc.common.mq;

import com.minedex.dsgc.common.mq.impl.KafkaSender;

public class MQSenderFactory {

    public static MQSender createMQSender() {
        return new KafkaSender();
    }

}
