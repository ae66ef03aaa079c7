/*
 * Opens a RabbitMQ connection and channel in the constructor and declares the target queue as
 * durable; doSend publishes one UTF-8 message, then closes both.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.mq.MQSender;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Publishes log text to MUlE_LOG, or to the queue named in the constructor; the connection is
 * made once in the constructor.
 */
public class RabbitMQSender  extends MQSender {

    private Channel channel;
    private Connection connect;

    public static final String QUEUE_NAME = "MUlE_LOG";

    private String queueName;

    /**
     * Shared settings read when the class loads; a missing or non-numeric RabbitMQ_Port fails
     * class initialization.
     */
    private static String host = FndPropertiesHelper.getPropertyValue("RabbitMQ_Host");
    private static String userName =  FndPropertiesHelper.getPropertyValue("RabbitMQ_Username");
    private static String passWord = FndPropertiesHelper.getPropertyValue("RabbitMQ_Password");
    private static int port = Integer.parseInt(FndPropertiesHelper.getPropertyValue("RabbitMQ_Port"));

    public RabbitMQSender(){
        this(QUEUE_NAME);
    }

    /**
     * A failed connect leaves channel null; doSend then throws inside its try block and returns 0.
     */
    public RabbitMQSender(String queueName){
        this.queueName = queueName;
        ConnectionFactory factory = new ConnectionFactory();

        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(userName);
        factory.setPassword(passWord);
        try {
            connect = factory.newConnection(); //获取连接
            channel = connect.createChannel();//获取通道
            channel.queueDeclare(queueName,true,false,false,null);//声明队列  队列名 是否持久化 是否独占模式 是否自动删除 携带附加参数
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Returns 1 when the message is published and 0 when publishing throws. The finally block
     * closes the channel and the connection on every path, so one instance carries at most one
     * publish.
     */
    @Override
    public int doSend(String msg) {
        try {
            // Null messages count as sent; the connection is still closed below.
            if(msg==null)return 1;
            // The default exchange "" routes by queue name, so the message goes straight to
            // queueName with no message properties.
            channel.basicPublish("",queueName,null,
                    msg.getBytes("UTF-8"));
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }finally {
            try {
                if(channel!=null)channel.close();
                if(connect!=null)connect.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }
}
