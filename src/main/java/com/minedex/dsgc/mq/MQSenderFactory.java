/*
 * Creates a new sender per call: Kafka by default, or RabbitMQ, optionally for a given queue, or
 * ActiveMQ.
 */
package com.minedex.dsgc.mq;

import com.minedex.dsgc.mq.impl.ActiveMQSender;
import com.minedex.dsgc.mq.impl.KafkaMQSender;
import com.minedex.dsgc.mq.impl.RabbitMQSender;

public class MQSenderFactory{
	
	public static MQSender createMQSender(){
		
		MQSender sender =  new KafkaMQSender();
		
		return sender;
	}
	
	public static MQSender createRabbitMQSender(){
		
		return new RabbitMQSender();
	}

	/**
	 * 发送到指定队列的RabbitMQ发送器
	 */
	public static MQSender createRabbitMQSender(String queue){
		
		return new RabbitMQSender(queue);
	}

	public static MQSender createActiveMQSender(){
		
		return new ActiveMQSender();
	}
		
}
