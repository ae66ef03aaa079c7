/*
 * Reads log messages from a Kafka topic, turns each into a report entity, hands it to a resolver
 * that writes it through a database connection, and commits offsets only up to the records it
 * handled. onMessage is the entry point and processes one poll per call: it guards against
 * concurrent calls with lockObj and isHanding, subscribes if needed, and tracks the last good
 * record for each topic-partition. In its finally block it commits those offsets, closes the
 * connection, unsubscribes if anything failed, and closes the consumer if flagToClose is set.
 * Auto-commit is off, so commitKafkaOffsets alone decides where the group resumes.
 */
package com.minedex.dsgc.common.logging.entitys;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

import java.sql.Connection;
import java.sql.Date;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class KafkaConsumerEntity {
	
	/**
	 * When true, onMessage returns at once without polling, and a batch already running closes the
	 * consumer as it ends.
	 */
	public boolean flagToClose = false;
	
	/**
	 * True while a batch is being processed; it is read and written together with flagToClose
	 * under lockObj, so only one caller drives the consumer at a time.
	 */
	public boolean isHanding = false;
	
	/**
	 * Cleared by unsubscribute and when poll throws IllegalStateException, so the next onMessage
	 * subscribes again.
	 */
	public boolean isSubscributed = false;
	
	public Object lockObj = new Object();
	
	private String bootstrapServers ;
	
    /**
     * Every instance uses this same group id, so Kafka spreads the topic's partitions across them.
     */
    private String groupId = "DSGC-CONSUMER-GROUP01";
    
    /**
     * The constructor always replaces this random value with a name built from the consumer id.
     */
    private String clientId = UUID.randomUUID().toString();
    
    private static final String[] loggingTopic = {"DSGC-TOPIC-LOGGING"};
    
    KafkaConsumer<String, String> consumer = null;
    
    /**
     * Only creates the consumer; the subscription happens on the first onMessage call.
     */
    public KafkaConsumerEntity(int consumerId) {
    	bootstrapServers = FndPropertiesHelper.getPropertyValue("MQ_KAFKA_BOOTSTRAP_SERVERS");
    	this.clientId = "DSGC-CONSUMER-"+consumerId;
    	createConsumer();
    }
    
    /**
     * Settings: offsets are committed by hand, at most 20 records come per poll, fetches are
     * capped at 2,097,152 bytes (2 MiB), the broker waits up to 1000 ms for data, and the session
     * timeout is 300000 ms (5 minutes). A group with no committed offset starts from the oldest
     * record.
     */
    private void createConsumer() {
    	if(consumer == null) {
    		Properties props = new Properties();
            props.put("bootstrap.servers", bootstrapServers);
            props.put("client.id", clientId);
            props.put("group.id", groupId);
            props.put("auto.offset.reset", "earliest");
            props.put("enable.auto.commit", false);//是否自动提交
            props.put("max.poll.records", 20);
            props.put("session.timeout.ms", 300000);
            props.put("fetch.max.bytes", 1024*1024*2);
            props.put("max.partition.fetch.bytes", 1024*1024*2);
            props.put("fetch.max.wait.ms", 1*1*1000);
            props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            consumer = new KafkaConsumer<>(props);
    	}
    }
    
    /**
     * On failure the error is printed and isSubscributed stays false, so the next onMessage tries
     * again.
     */
    private void subscributeTopic() {
    	if(!isSubscributed) {
    		try {
    			consumer.subscribe(Arrays.asList(loggingTopic));
    			isSubscributed = true;
    		}catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Returns null when poll throws IllegalStateException, after resubscribing; the caller treats
     * null as an empty batch. Any other exception goes up to onMessage.
     */
    private ConsumerRecords<String, String> poll() {
    	ConsumerRecords<String, String> records = null;
    	try {
    		records = consumer.poll(Duration.ofSeconds(1));
    	}catch (IllegalStateException e) {
    		e.printStackTrace();
    		isSubscributed = false;
    		subscributeTopic();
    	}
    	return records;
    }
    
    /**
     * Returns true when the call is skipped, and also when records failed to resolve. Failures
     * show up only as the unsubscribe in finally or as a thrown exception.
     */
    public boolean onMessage() throws Exception  {
    	synchronized (lockObj) {
    		if(isHanding || flagToClose) return true;
			isHanding = true;
		}
    	// Keyed by "topic:partition", for example "DSGC-TOPIC-LOGGING:3". Holds the progress of
    	// each partition for this batch only.
    	Map<String,OffsetHandledRecord> transController = new HashMap<>();
    	// Opened lazily, so a batch with no payload-carrying records never touches the database.
    	Connection loggingConn = null;
    	boolean allIsSuccess = true;
    	try {
    		if(!isSubscributed) {
    			subscributeTopic();
    		}
    		ConsumerRecords<String, String> records = poll();
            if(records!=null) {
            	Iterator<ConsumerRecord<String, String>> iters = records.iterator();
            	while(iters.hasNext()) {
            		ConsumerRecord<String, String> msgRecord = iters.next();
            		String transKey = msgRecord.topic()+":"+msgRecord.partition();
            		OffsetHandledRecord osr = transController.get(transKey);
            		if(osr==null) {
            			osr = new OffsetHandledRecord();
            			transController.put(transKey, osr);
            		}
            		// Once a record in a partition fails, the rest of that partition is skipped,
            		// so its committed offset stays before the failure and those records are read
            		// again after resubscribing.
            		if(osr.isFailedToStopHandle) {
            			continue;
            		}
            		if(msgRecord.value()!=null) {
            			ReportMsgEntity rpt = new ReportMsgEntity(loggingConn, null, UUID.randomUUID().toString());
            			// Expected value: '&'-separated key=value pairs, then "&msgData=" and the
            			// compressed payload. For "hostName=h1&state=OK&msgData=XYZ", attrStr is
            			// "hostName=h1&state=OK" and "XYZ" is decompressed.
            			String dataSplitStr = "&msgData=";
            			int idx = msgRecord.value().indexOf(dataSplitStr);
            			if(idx!=-1) {
            				rpt.setEncoding("utf-8");
            				rpt.setDataType(1);
            				rpt.setDataValue(MsgCompressUtil.deCompress(msgRecord.value().substring(idx+dataSplitStr.length())));
            				String attrStr = msgRecord.value().substring(0,idx);
            				if(attrStr!=null) {
            					// Splitting on '&' cuts any attribute value that itself contains
            					// '&'.
            					String[] attrs = attrStr.split("&");
            					if(attrs!=null) {
            						for(int i=0;i<attrs.length;i++) {
	            						if(attrs[i]!=null) {
	            							// Only the first matching prefix applies to each pair;
	            							// pairs with unknown keys are ignored.
	            							if(attrs[i].startsWith("inbound_SvcURI=")) {
	            								rpt.setInboundServiceUri(attrs[i].substring(("inbound_SvcURI=").length()));
	            							}else if(attrs[i].startsWith("inbound_SvcOperation=")) {
	            								rpt.setInboundOperation(attrs[i].substring(("inbound_SvcOperation=").length()));
	            							}else if(attrs[i].startsWith("hostName=")) {
	            								rpt.setHostName(attrs[i].substring(("hostName=").length()));
	            							}else if(attrs[i].startsWith("outbound_SvcName=")) {
	            								rpt.setOutboundServiceName(attrs[i].substring(("outbound_SvcName=").length()));
	            							}else if(attrs[i].startsWith("outbound_SvcOperation=")) {
	            								rpt.setOutboundOperation(attrs[i].substring(("outbound_SvcOperation=").length()));
	            							}else if(attrs[i].startsWith("outbound_SvcURI=")) {
	            								rpt.setOutboundServiceUri(attrs[i].substring(("outbound_SvcURI=").length()));
	            							}else if(attrs[i].startsWith("state=")) {
	            								rpt.setSate(attrs[i].substring(("state=").length()));
	            							}else if(attrs[i].startsWith("node=")) {
	            								rpt.setNode(attrs[i].substring(("node=").length()));
	            							}else if(attrs[i].startsWith("pipeline_Name=")) {
	            								rpt.setPiplineName(attrs[i].substring(("pipeline_Name=").length()));
	            							}else if(attrs[i].startsWith("stage_Name=")) {
	            								rpt.setStageName(attrs[i].substring(("stage_Name=").length()));
	            							}else if(attrs[i].startsWith("localhost_TS=")) {
	            								String timeInMilsStr = attrs[i].substring(("localhost_TS=").length());
	            								// An unparsable timestamp leaves 0, the epoch start.
	            								// The same value fills both the database and local
	            								// timestamps.
	            								long timeInMils = 0;
	            								try {
	            									timeInMils = Long.parseLong(timeInMilsStr);
	            								}catch (Exception e) {
												}
	            								Date ts = new Date(timeInMils);
	            								rpt.setDbTimeStamp(ts);
	            								rpt.setLocalHostTimeStamp(ts);
	            							}
	            						}
            						}
            					}
            				}
            				// Only the first report of the batch needs setLoggingConn; later ones
            				// receive the open connection through the ReportMsgEntity constructor.
            				// Auto-commit is turned off so statements are not committed one by
            				// one.
            				if(loggingConn == null) {
	            		    	loggingConn = DSUtils.getDSGCDBConnect();
	            		    	rpt.setLoggingConn(loggingConn);
	            		    	loggingConn.setAutoCommit(false);
	            		    }
            				boolean parseRes =  LoggingResolverUtils.resolverReportMsg(rpt);
            				if(parseRes) {
            					osr.lastSuccessRecord = msgRecord;
            				}else {
            					// Marks the partition failed and forces the unsubscribe in
            					// finally.
            					osr.isFailedToStopHandle = true;
            					allIsSuccess = false;
            				}
            			}else {
            				// A value without "&msgData=" is counted as handled without being
            				// resolved.
            				osr.lastSuccessRecord = msgRecord;
            			}
            		}else {
            			// Null values also count as handled, so their offsets are committed.
            			osr.lastSuccessRecord = msgRecord;
            		}
            	}
            }
            return true;
    	}catch(Exception e) {
    		allIsSuccess = false;
    		throw e;
    	}finally {
    		// Runs even when an exception escapes, so records handled before it are still
    		// committed.
    		commitKafkaOffsets(transController);
    		DSUtils.close(loggingConn);
    		// Dropping the subscription makes the next onMessage resubscribe and resume from the
    		// committed offsets, which re-reads failed records.
    		if(!allIsSuccess) {
    			unsubscribute();
    		}
    		// Checked under the lock so a close request made during the batch is honored before
    		// isHanding is cleared.
    		synchronized (lockObj) {
    			if(flagToClose){
    				closeConsumer();
    			}
    			isHanding = false;
    		}
    	}
    }
    
    public void unsubscribute() {
    	if(consumer!=null&&isSubscributed) {
    		try {
    			consumer.unsubscribe();
    			isSubscributed = false;
    		}catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Unsubscribes before closing. Errors during close are printed, not thrown.
     */
    public void closeConsumer() {
    	if(consumer!=null) {
    		unsubscribute();
			try {
				consumer.close();
    			if(flagToClose) flagToClose = true;
    		}catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Per-partition state for one batch: the last record handled and whether handling stopped
     * after a failure.
     */
    private class OffsetHandledRecord{
    	public ConsumerRecord<String, String> lastSuccessRecord = null;
    	public boolean isFailedToStopHandle = false;
    }
    
    
    /**
     * Kafka's committed offset is the next record to read, so each partition commits
     * lastSuccessRecord's offset + 1; a last good offset of 41 commits 42. Partitions with no good
     * record are left out. The commit waits up to 5 seconds, and its errors are printed and
     * swallowed, which can lead to redelivery.
     */
    private void commitKafkaOffsets(Map<String,OffsetHandledRecord> consumerMSGRecordMap) {
    	try {
	    	if(consumerMSGRecordMap!=null) {
	   			Iterator<String> keyIters = consumerMSGRecordMap.keySet().iterator();
	   			Map<TopicPartition,OffsetAndMetadata> offsets = new HashMap<>();
	   			while(keyIters.hasNext()) {
	   				OffsetHandledRecord osr = consumerMSGRecordMap.get(keyIters.next());
	   				if(osr.lastSuccessRecord!=null) {
		   				TopicPartition tp = new TopicPartition(osr.lastSuccessRecord.topic(), osr.lastSuccessRecord.partition());
	   			        OffsetAndMetadata oam = new OffsetAndMetadata(osr.lastSuccessRecord.offset()+1);
	   			        offsets.put(tp, oam);
	   				}
	   			}
				if(offsets.size()>0) {
					consumer.commitSync(offsets,Duration.ofSeconds(5));
				}
	    	}
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
}
