/*
 * Sends each message over its own short-lived JMS connection. doSend connects to the broker, opens
 * a non-transacted auto-acknowledge session, sends one text message to the queue and closes the
 * connection in every outcome, reporting the result with MQSender's status codes.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.mq.MQSender;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * 将日志文本以TextMessage发送到ActiveMQ队列jms.muleesb.log（由ActiveMQConsumer消费），
 * broker地址同ActiveMQConsumer.BROKER_URL。与RabbitMQSender相同，每次发送后关闭连接。
 */
public class ActiveMQSender extends MQSender {

	@Override
	public int doSend(String message) {
		// A null message counts as sent, without any connection being made.
		if (message == null) return SEND_SUCCESSED;
		Connection connection = null;
		try {
			connection = new ActiveMQConnectionFactory(ActiveMQConsumer.BROKER_URL).createConnection();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue(ActiveMQConsumer.QUEUE_NAME));
			producer.send(session.createTextMessage(message));
			return SEND_SUCCESSED;
		} catch (Exception e) {
			e.printStackTrace();
			return SEND_FAILED;
		} finally {
			try {
				// Closing the connection also closes its session and producer, so those need no
				// separate cleanup.
				if (connection != null) connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
