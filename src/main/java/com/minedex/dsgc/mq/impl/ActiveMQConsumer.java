/*
 * Pulls ESB log messages as XML text from the ActiveMQ queue jms.muleesb.log and turns each one
 * into a ReportMsgEntity for LoggingResolverUtils. The base MQConsumer calls onMessageImpl
 * repeatedly. Each call reconnects if needed, waits up to one second for a message, and classifies
 * it as a response or a request. The connection, session and consumer are shared fields built
 * together by creatrConsumer and released by closeConsumer.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.mq.MQConsumer;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ActiveMQConsumer extends MQConsumer{

    /**
     * 属性ActiveMQ_BrokerURL（FND_PROPERTIES）指定的broker地址，未配置时为tcp://broker.example:7003
     */
    public static String BROKER_URL = FndPropertiesHelper.getPropertyValue("ActiveMQ_BrokerURL") != null
            ? FndPropertiesHelper.getPropertyValue("ActiveMQ_BrokerURL") : "tcp://broker.example:7003";

    public static final String QUEUE_NAME = "jms.muleesb.log";

    ConnectionFactory connectionFactory;
    Connection connection = null;
    Session session;
    Destination destination;
    MessageConsumer messageConsumer;


    /**
     * Connects in the constructor; a JMS failure is only printed, leaving messageConsumer null, so
     * onMessageImpl connects again.
     */
    public ActiveMQConsumer(String consumerId,String ctlrCode) {
        super(consumerId,ctlrCode);
        creatrConsumer();
    }

    private void creatrConsumer() {
        connectionFactory = new ActiveMQConnectionFactory(BROKER_URL);
        try {
            connection = connectionFactory.createConnection();
            connection.start();
            // Non-transacted session in client-acknowledge mode, so a message counts as consumed
            // only once acknowledge is called.
            session = connection.createSession(Boolean.FALSE,
                    Session.CLIENT_ACKNOWLEDGE);
            destination = session.createQueue(QUEUE_NAME);
            messageConsumer = session.createConsumer(destination);
        } catch (JMSException e) {
            // Any fields set before the error stay set, but messageConsumer stays null, which
            // onMessageImpl treats as the signal to reconnect.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean onMessageImpl() throws Exception {
        // While the broker stays unreachable the poll waits briefly instead of throwing.
        if (messageConsumer == null) {
            creatrConsumer();
            if (messageConsumer == null) {
                synchronized (lockObj) {
                    lockObj.wait(500);
                }
                return false;
            }
        }
        // Blocks for at most 1000 ms; null means no message arrived in that time.
        Message message = messageConsumer.receive(1000);
        if (message != null) {
            // The message is acknowledged before parsing, so one that fails to parse below is
            // printed but not delivered again.
            message.acknowledge();
            TextMessage textMessage = (TextMessage) message;
            String logMsg = textMessage.getText();
            // Bare ampersands break the XML parse, so every & is escaped, e.g. a&b becomes
            // a&amp;b.
            if (logMsg.contains("&")) {
                logMsg = logMsg.replaceAll("&", "&amp;");
            }
            try {
                SAXReader reader = new SAXReader();
                // Do not resolve external entities or DTDs from incoming messages
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = reader.read(new ByteArrayInputStream(logMsg.getBytes("UTF-8")));
                document.getRootElement();
                // Matching on local-name finds the uri element whatever its namespace prefix. If
                // none is present, getText throws and the catch returns false.
                Node url = document.selectSingleNode("//*[local-name()='uri']");
                String uri = url.getText();
                String uuid = UUID.randomUUID().toString();
                ReportMsgEntity reportMsgEntity = new ReportMsgEntity(uuid);
                reportMsgEntity.setDbTimeStamp(new Date(new java.util.Date().getTime()));
                reportMsgEntity.setLocalHostTimeStamp(new Date(new java.util.Date().getTime()));
                reportMsgEntity.setHostName("ESB");
                // Response versus request is decided by a substring test on the whole raw text,
                // not on a specific element.
                if (logMsg.contains("INST_RES") || logMsg.contains("OB_RES")) {
                    reportMsgEntity.setSate("RESPONSE");
                    reportMsgEntity.setOutboundOperation("execute");
                    reportMsgEntity.setOutboundServiceName("execute");
                    reportMsgEntity.setOutboundServiceUri(uri);
                } else {
                    String operation = "execute";
                    // The operation stays execute when no SOAPAction element exists.
                    Node operator = document.selectSingleNode("//*[local-name()='SOAPAction']");
                    if (operator != null) {
                        operation = operator.getText();
                    }
                    reportMsgEntity.setSate("REQUEST");
                    reportMsgEntity.setInboundServiceName("execute");
                    reportMsgEntity.setInboundServiceUri(uri);
                    reportMsgEntity.setInboundOperation(operation);
                }
                reportMsgEntity.setDataValue(logMsg);
                LoggingResolverUtils.resolverReportMsg(reportMsgEntity);
                // true reports that a message was processed; every other path returns false.
                return true;
            } catch (Exception e) {
                System.out.println(logMsg);
                e.printStackTrace();
                return false;
            }
        } else {
            // An empty receive also pauses 500 ms on lockObj, so an idle call takes about 1.5 s
            // unless lockObj is notified.
            synchronized (lockObj) {
                lockObj.wait(500);
            }
            return false;
        }
    }

    @Override
    protected void closeConsumer() {
        // Closing the connection also closes its session and consumer under the JMS API.
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }


}
