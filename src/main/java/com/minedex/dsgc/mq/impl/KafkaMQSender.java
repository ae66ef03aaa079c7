/*
 * Wraps one Kafka producer, built once in the constructor from the configured server list with
 * string serializers for key and value. It sends each message as a keyless record to the logging
 * topic and blocks until the send completes.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.mq.MQSender;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * 将报告消息发送到Kafka主题DSGC-TOPIC-LOGGING（由KafkaMQConsumer消费），
 * 集群地址取环境变量REPORT_KAFKA_SERVER_LIST（SystemEnvConstants.KAFKA_SERVER_LIST）。
 * 生产者线程安全，可多线程共用一个实例。
 */
public class KafkaMQSender extends MQSender {

	/**
	 * Consumers must subscribe to this same topic name.
	 */
	public static final String LOGGING_TOPIC = "DSGC-TOPIC-LOGGING";

	private KafkaProducer<String, String> producer;

	public KafkaMQSender() {
		Properties props = new Properties();
		props.put("bootstrap.servers", SystemEnvConstants.KAFKA_SERVER_LIST);
		props.put("key.serializer", StringSerializer.class.getName());
		props.put("value.serializer", StringSerializer.class.getName());
		producer = new KafkaProducer<String, String>(props);
	}

	/**
	 * 同步发送，等到broker确认后返回SEND_SUCCESSED，出错时返回SEND_FAILED
	 */
	@Override
	public int doSend(String message) {
		try {
			// get() waits on the send's future, so a failed or rejected send surfaces here as an
			// exception and becomes SEND_FAILED; since no key is set, the producer chooses the
			// partition.
			producer.send(new ProducerRecord<String, String>(LOGGING_TOPIC, message)).get();
			return SEND_SUCCESSED;
		} catch (Exception e) {
			e.printStackTrace();
			return SEND_FAILED;
		}
	}
}
