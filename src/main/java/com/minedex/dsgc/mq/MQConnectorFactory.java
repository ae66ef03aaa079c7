/*
 * Returns a new RabbitMQConnector built with its no-argument constructor, typed as MQConnector.
 */
package com.minedex.dsgc.mq;

import com.minedex.dsgc.mq.impl.RabbitMQConnector;

/**
 * 创建消息队列连接工厂，默认生成rabbit队列连接，可拓展支持其他类型的消息队列连接
 */
public class MQConnectorFactory {

    public static MQConnector createRabbitMQConnector() {
        return new RabbitMQConnector();
    }
}
