/*
 * Pulls ESB log messages one at a time from the durable MUlE_LOG queue with manual
 * acknowledgement. It reads the URI and SOAPAction from each message header and passes a
 * ReportMsgEntity to the logging resolver. Connection settings are static and read once when the
 * class loads. The constructor connects and declares the queue, and onMessageImpl reconnects if
 * that failed. Each call handles at most one message: an ack after the message is passed on, a
 * nack without requeue when parsing or the resolver throws, and a 500 ms wait when the queue is
 * empty.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.mq.MQConsumer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Date;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class RabbitMQConsumer extends MQConsumer  {

    public static final String QUEUE_NAME = "MUlE_LOG";

    private static String host = FndPropertiesHelper.getPropertyValue("RabbitMQ_Host");
    private static String userName =  FndPropertiesHelper.getPropertyValue("RabbitMQ_Username");
    private static String passWord = FndPropertiesHelper.getPropertyValue("RabbitMQ_Password");
    /**
     * Parsed during class initialization, so a missing or non-numeric RabbitMQ_Port makes loading
     * the class fail.
     */
    private static int port = Integer.parseInt(FndPropertiesHelper.getPropertyValue("RabbitMQ_Port"));

    private Channel channel;
    private Connection connect;

    public RabbitMQConsumer(String consumerId,String ctrlCode){
        super(consumerId,ctrlCode);
        creatrConsumer();
    }

    /**
     * Errors are only printed; connect or channel stays null, and onMessageImpl checks for that.
     */
    private void creatrConsumer(){
        ConnectionFactory factory = new ConnectionFactory();

        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(userName);
        factory.setPassword(passWord);
        try {
            connect = factory.newConnection(); //获取连接
            channel = connect.createChannel();//获取通道
            channel.queueDeclare(QUEUE_NAME,true,false,false,null);//声明队列  队列名 是否持久化 是否独占模式 是否自动删除 携带附加参数
            channel.basicQos(0,1,false); // 设置最多未被确认的条数

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected boolean onMessageImpl() throws Exception {

        // A failed initial connect is retried here; while the broker stays unreachable the poll
        // waits briefly instead of throwing.
        if(connect == null){
            creatrConsumer();
            if(connect == null){
                synchronized (lockObj) {
                    lockObj.wait(500);
                }
                return true;
            }
        }
        // Covers the case of a connection that was made without a channel.
        if(channel == null){
            try {
                channel = connect.createChannel();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        GetResponse response = channel.basicGet(QUEUE_NAME,false); //从队列中获取消息  不自动确认
        if(response != null) {

            String logMsg = new String(response.getBody(),"UTF-8");
            SAXReader reader =new SAXReader();
            // A DOCTYPE in the text makes the read throw, which ends in the nack below.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            try{
                // Only the header is parsed: the text is cut just after "<logBD>" and the closing
                // tags are appended, so the body never reaches the XML parser. For example,
                // "<esbLog><logHD>..</logHD><logBD>payload" becomes
                // "<esbLog><logHD>..</logHD><logBD></logBD><logFault/><logCustFault/></esbLog>".
                // Without "<logBD>", indexOf gives -1, the cut falls at -1 + 7 = 6 characters, and
                // parsing fails into the nack path.
                String str = logMsg.substring(0,logMsg.indexOf("<logBD>")+"<logBD>".length()) + "</logBD><logFault/><logCustFault/></esbLog>";
                Document document = reader.read(new ByteArrayInputStream(str.getBytes("UTF-8")));
                document.getRootElement();
                // Matched by local name, so any namespace prefix works; if no uri element exists,
                // getText throws and the message is rejected.
                Node url  = document.selectSingleNode("//*[local-name()='uri']");
                String uri = url.getText();

                String uuid = java.util.UUID.randomUUID().toString();
                ReportMsgEntity reportMsgEntity = new ReportMsgEntity(uuid);
                reportMsgEntity.setDbTimeStamp(new Date(new java.util.Date().getTime()));
                reportMsgEntity.setLocalHostTimeStamp(new Date(new java.util.Date().getTime()));
                reportMsgEntity.setHostName("ESB");
                // The markers are searched for in the whole message text, body included; any other
                // message is treated as a request.
                if(logMsg.contains("INST_RES")||logMsg.contains("OB_RES")){
                    reportMsgEntity.setSate("RESPONSE");
                    reportMsgEntity.setOutboundOperation("execute");
                    reportMsgEntity.setOutboundServiceName("execute");
                    reportMsgEntity.setOutboundServiceUri(uri);

                }else{
                    String operation = "";
                    Node operator  = document.selectSingleNode("//*[local-name()='SOAPAction']");
                    if(operator!=null){
                         operation =  operator.getText();
                    }
                    reportMsgEntity.setSate("REQUEST");
                    reportMsgEntity.setInboundServiceName("execute");
                    reportMsgEntity.setInboundServiceUri(uri);
                    reportMsgEntity.setInboundOperation(operation);
                }


                // Stores the full original text, not the truncated header.
                reportMsgEntity.setDataValue(logMsg);
                // The ack follows whatever the resolver returns; only an exception leads to the
                // nack.
                LoggingResolverUtils.resolverReportMsg(reportMsgEntity);
                channel.basicAck(response.getEnvelope().getDeliveryTag(),false);//获取消息后返回ACK 消息消费成功后删除这条消息，并开始准备下一个消息
            } catch (Exception e) {
                e.printStackTrace();
                channel.basicNack(response.getEnvelope().getDeliveryTag(),false,false);//处理失败时拒绝消息，不重新入队

            }
        }else{
            // On an empty queue, a short wait keeps the calling loop from spinning.
            synchronized (lockObj) {
                lockObj.wait(500);
            }
        }
        return true;
    }


    @Override
    protected void closeConsumer() {
        try {
            if(channel!=null)channel.close();
            if(connect!=null)connect.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }
}
