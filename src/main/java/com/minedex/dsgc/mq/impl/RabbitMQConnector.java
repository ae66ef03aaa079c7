/*
 * Opens a RabbitMQ connection and channel and declares one queue on it. Broker host, port and
 * credentials are read once into static fields when the class loads and are shared by every
 * instance. The queue-name constructor copies them into a ConnectionFactory, and initConnector
 * then connects, keeps the connection and channel, and declares the queue.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.mq.MQConnector;
import com.minedex.dsgc.ystar.util.StringUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * RabbitMQConnector 连接rabbit的适配器 实现高度封装，仅仅调用initConnector()进行初始化
 */
public class RabbitMQConnector extends MQConnector {

    /**
     * rabbit的输出消息的队列
     */
    public static final String MUlE_LOG_QUEUE = "MUlE_LOG";

    /**
     * BUS的日志输出队列
     */
    public static final String BUS_CNT_QUEUE = "BUS_CNT";

    /**
     * These stay null until the queue-name constructor and initConnector fill them; the
     * no-argument constructor sets none of them.
     */
    private ConnectionFactory connFactory;
    private Channel channel;
    private Connection connect;
    private String queueName;

    private static String host = FndPropertiesHelper.getPropertyValue("RabbitMQ_Host");
    private static String userName = FndPropertiesHelper.getPropertyValue("RabbitMQ_Username");
    private static String passWord = FndPropertiesHelper.getPropertyValue("RabbitMQ_Password");
    /**
     * Parsed during class initialisation, so a port property that is not a valid int makes loading
     * the class fail.
     */
    private static int port = Integer
            .parseInt(FndPropertiesHelper.getPropertyValue("RabbitMQ_Port"));

    public RabbitMQConnector() {

    }

    public RabbitMQConnector(String queueName) {
        System.out.println("<RabbitMQSender:host->" + host + " port->" + port + " username->"
                + userName + " pwd->******>");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(userName);
        factory.setPassword(passWord);
        setQueueName(queueName);
        setConnFactory(factory);
    }

    /**
     * Needs connFactory set, as the queue-name constructor or setConnFactory does. Connection and
     * channel are stored before the declare, so they stay reachable through the getters if
     * queueDeclare throws. The queue is declared durable, non-exclusive and not auto-deleted, with
     * no extra arguments.
     */
    @Override
    public void initConnector() throws IOException, TimeoutException {
        Connection connect = getConnFactory().newConnection();
        Channel channel = connect.createChannel();
        setConnect(connect);
        setChannel(channel);
        channel.queueDeclare(queueName, true, false, false, null);
    }

    public ConnectionFactory getConnFactory() {
        return connFactory;
    }

    public void setConnFactory(ConnectionFactory connFactory) {
        this.connFactory = connFactory;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Connection getConnect() {
        return connect;
    }

    public void setConnect(Connection connect) {
        this.connect = connect;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        // A name that StringUtil.isBlack accepts is replaced by MUlE_LOG_QUEUE.
        this.queueName = StringUtil.isBlack(queueName) ? MUlE_LOG_QUEUE : queueName;
    }
}
