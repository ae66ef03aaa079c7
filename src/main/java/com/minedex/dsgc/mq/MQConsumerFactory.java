/*
 * Maps an MQ controller code to the consumer class that handles that code, creating a new instance
 * on each call. The consumerId and ctlrCode are passed unchanged to the chosen constructor, and
 * MQConsumer's constructor builds the client id from consumerId.
 */
package com.minedex.dsgc.mq;

import com.minedex.dsgc.mq.impl.ActiveMQConsumer;
import com.minedex.dsgc.mq.impl.BizKeyMQConsumer;
import com.minedex.dsgc.mq.impl.DAGLogMQConsumer;
import com.minedex.dsgc.mq.impl.InstResMQConsumer;
import com.minedex.dsgc.mq.impl.JMSMQConsumer;
import com.minedex.dsgc.mq.impl.KafkaMQConsumer;
import com.minedex.dsgc.mq.impl.RabbitMQConsumer;
import com.minedex.dsgc.mq.impl.ReportEntityMQConsumer;

/**
 * 消息消费者创建factory
 * 
 *
 */
public class MQConsumerFactory{
	
	/**
	 * 根据MQ控制器代码创建一个MQ消息消费者
	 * 
	 * @param ctlrCode MQ控制器代码，同时指定了consumer所处理的MQ消息种类
	 * @param consumerId 消费者实例代码
	 * @return MQ消息消费者实例，控制器代码未知时返回null
	 */
	public static MQConsumer createMQConsumer(String ctlrCode, String consumerId){
		
		// Each comparison calls equals on the literal code, so a null ctlrCode matches nothing and
		// falls through to null without throwing.
		if( "TC_JMS_RPT_LOGGING".equals(ctlrCode)){
			
			return new JMSMQConsumer(consumerId,ctlrCode);
			
		}else if("TC_MQ_RPT_RESOLVER_LOGGING".equals(ctlrCode)){
			
			return new ReportEntityMQConsumer(consumerId,ctlrCode);
			
		}else if("TC_MQ_INST_RES_LOGGING".equals(ctlrCode)){
			
			return new InstResMQConsumer( consumerId,ctlrCode );
			
		}else if("TC_MQ_BIZKEY_RESOLVER".equals(ctlrCode)){
			
			return new BizKeyMQConsumer(consumerId,ctlrCode);
			
		}else if("TC_MQ_DAG_LOGGING".equals(ctlrCode)){
			
			return new DAGLogMQConsumer(consumerId,ctlrCode);
			
		}else if("TC_KAFKA_LOGGING".equals(ctlrCode)){
			
			return new KafkaMQConsumer(consumerId,ctlrCode);
			
		}else if("TC_RABBIT_LOGGING".equals(ctlrCode)){
			
			return new RabbitMQConsumer(consumerId,ctlrCode);
			
		}else if("TC_ACTIVE_LOGGING".equals(ctlrCode)){
			
			return new ActiveMQConsumer(consumerId,ctlrCode);
			
		}
		
		// Callers must check for null, since any unlisted code, including a different letter case,
		// ends here.
		return null;
	}
	
}
