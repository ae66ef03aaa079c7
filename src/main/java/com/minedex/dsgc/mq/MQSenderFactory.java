package com.minedex.dsgc.mq;

import com.minedex.dsgc.mq.impl.ActiveMQSender;
import com.minedex.dsgc.mq.impl.KafkaMQSender;
import com.minedex.dsgc.mq.impl.RabbitMQSender;

public class MQSenderFactory{
	
	/**
	 * The default sender is Kafka; Rabbit and ActiveMQ senders need their own factory methods.
	 */
	public static MQSender createMQSender(){
		
		MQSender sender =  new KafkaMQSender();
		
		return sender;
	}
	
	public static MQSender createRabbitMQSender(){
		
		return new RabbitMQSender();
	}

	/**
	 * A new sender instance is created on every call.
	 */
	public static MQSender createActiveMQSender(){
		
		return new ActiveMQSender();
	}
		
}
