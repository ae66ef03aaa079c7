/*
 * Polls a fixed logging topic with manual offset commits, parses each record's string value into a
 * ReportMsgEntity and passes it to the logging resolver. Each onMessageImpl call handles one poll
 * and tracks, per topic-partition, the last record handled and whether a failure stopped that
 * partition. Its finally block commits offsets only up to that last handled record. After a
 * failure the consumer unsubscribes, so the next call resubscribes and reads again from the
 * committed offset, starting at the failed record. isSubscributed keeps subscribe and unsubscribe
 * paired across calls.
 */
package com.minedex.dsgc.mq.impl;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.mq.MQConsumer;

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

public class KafkaMQConsumer extends MQConsumer{


  /**
   * Read once for each instance, at construction.
   */
  private String bootstrapServers = FndPropertiesHelper.getPropertyValue("MQ_KAFKA_BOOTSTRAP_SERVERS");
  /**
   * All instances share this group id, so Kafka splits the topic's partitions among them.
   */
  private String groupId="DSGC-CONSUMER-GROUP01";
  private static final String[] loggingTopic = new String[]{"DSGC-TOPIC-LOGGING"};



  KafkaConsumer<String, String> consumer = null;

  public KafkaMQConsumer(String consumerId,String ctrlCode){
    super(consumerId,ctrlCode);
    createConsumer();
  }

  /**
   * Only builds the client; subscribing waits for the first onMessageImpl call. Auto-commit is off
   * because commitKafkaOffsets commits explicitly. With no committed offset, the group starts at
   * the earliest record. Each poll returns at most 20 records, and the broker waits up to 1,000 ms
   * for data.
   */
  private void createConsumer(){
    if(consumer == null){
      //kafka  配置
      Properties props = new Properties();
      props.put("bootstrap.servers", bootstrapServers);
      props.put("client.id",clientId);
      props.put("group.id", groupId);
      props.put("auto.offset.reset","earliest");
      props.put("enable.auto.commit",false);
      props.put("max.poll.records",20);
      props.put("session.timeout.ms",5*60*1000);
      props.put("fetch.max.bytes",2*1024*1024);
      props.put("max.partition.fetch.bytes",2*1024*1024);
      props.put("fetch.max.wait.ms",1000);
      props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
      props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
      consumer = new KafkaConsumer<String, String>(props);
    }
  }


  /**
   * A failed subscribe leaves isSubscributed false, so the next onMessageImpl call tries again.
   */
  private void subscributeTopic(){
    if(!isSubscributed) {
      try{
        consumer.subscribe(Arrays.asList(loggingTopic));
        isSubscributed = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Waits up to one second. An IllegalStateException, such as polling with no subscription,
   * triggers a resubscribe and returns null, which onMessageImpl treats as no records; other
   * exceptions propagate.
   */
  private ConsumerRecords<String, String> poll(){
    ConsumerRecords<String, String> records =null;
    try{
      records = consumer.poll(Duration.ofSeconds(1));
    }catch (IllegalStateException ex){
      ex.printStackTrace();
      this.isSubscributed=false;
      subscributeTopic();
    }
    return records;
  }


  @Override
  public boolean onMessageImpl() throws Exception {


    // Keyed by "topic:partition", for example "DSGC-TOPIC-LOGGING:3"; holds the per-partition
    // progress that the finally block commits.
    Map<String, OffsetHandledRecord> transController = new HashMap<String, OffsetHandledRecord>();
    boolean allIsSuccess =true;
    try {
      //subscribute
      if(!isSubscributed) subscributeTopic();

      ConsumerRecords<String, String> records = poll();

      if(records!=null){

        Iterator<ConsumerRecord<String, String>> iters = records.iterator();
        while (iters.hasNext()){

          ConsumerRecord<String, String> msgRecord = iters.next();
          String transKey =msgRecord.topic() +":"+msgRecord.partition();
          OffsetHandledRecord osr = transController.get(transKey);
          if(osr==null){
            osr =  new OffsetHandledRecord();
            transController.put(transKey,osr);
          }
          // Once a record in a partition fails, the later records of that partition in this batch
          // are skipped and not committed, so the committed offset never passes the failed record.
          if(!osr.isFailedToStopHandle){
            if(msgRecord.value()!=null){

                ReportMsgEntity rpt = new ReportMsgEntity(UUID.randomUUID().toString());
                String dataSplitStr = "&msgData=";
                // A value is a list of '&'-separated key=value attributes, then "&msgData=" and
                // the compressed body. For example, "hostName=h1&state=REQUEST&msgData=XYZ" gives
                // attrStr "hostName=h1&state=REQUEST" and the body "XYZ" to decompress.
                int idx = msgRecord.value().indexOf(dataSplitStr);
                if(idx!=-1){
                  //正确解析消息 头部属性与消息报文文散列
                  rpt.setEncoding("utf-8");
                  rpt.setDataType(1);
                  rpt.setDataValue(MsgCompressUtil.deCompress(msgRecord.value().substring(idx+dataSplitStr.length())));

                  String attrStr = msgRecord.value().substring(0,idx);
                  if(attrStr!=null){
                    String [] attrs = attrStr.split("&");
                    if(attrs!=null){
                      for(int i=0;i<attrs.length;i++){
                        if(attrs[i]!=null){
                          // Keys are matched by prefix in this order; unknown keys are ignored,
                          // and a repeated key overwrites the earlier value.
                          if(attrs[i].startsWith("inbound_SvcURI=")) rpt.setInboundServiceUri(attrs[i].substring("inbound_SvcURI=".length()));
                          else if(attrs[i].startsWith("inbound_SvcOperation=")) rpt.setInboundOperation(attrs[i].substring("inbound_SvcOperation=".length()));
                          else if(attrs[i].startsWith("hostName=")) rpt.setHostName(attrs[i].substring("hostName=".length()));
                          else if(attrs[i].startsWith("outbound_SvcName=")) rpt.setOutboundServiceName(attrs[i].substring("outbound_SvcName=".length()));
                          else if(attrs[i].startsWith("outbound_SvcOperation=")) rpt.setOutboundOperation(attrs[i].substring("outbound_SvcOperation=".length()));
                          else if(attrs[i].startsWith("outbound_SvcURI=")) rpt.setOutboundServiceUri(attrs[i].substring("outbound_SvcURI=".length()));
                          else if(attrs[i].startsWith("state=")) rpt.setSate(attrs[i].substring("state=".length()));
                          else if(attrs[i].startsWith("node=")) rpt.setNode(attrs[i].substring("node=".length()));
                          else if(attrs[i].startsWith("pipeline_Name=")) rpt.setPiplineName(attrs[i].substring("pipeline_Name=".length()));
                          else if(attrs[i].startsWith("stage_Name=")) rpt.setStageName(attrs[i].substring("stage_Name=".length()));

                          else if(attrs[i].startsWith("localhost_TS=")){
                            // An unparsable timestamp falls back to 0, the epoch, instead of
                            // failing the record; the same value fills both the DB timestamp and
                            // the local-host timestamp.
                            String timeInMilsStr = attrs[i].substring("localhost_TS=".length());
                            long timeInMils = 0;

                            try{
                               timeInMils = Long.parseLong(timeInMilsStr);
                            }catch (Exception XX){

                            }

                            java.sql.Date ts = new java.sql.Date(timeInMils);
                            rpt.setDbTimeStamp(ts);
                            rpt.setLocalHostTimeStamp(ts);
                          }


                        }
                      }
                    }

                  }

                  // Only a false result stops the partition. An exception here goes to the outer
                  // catch, which rethrows after the finally block has committed what succeeded.
                  boolean parseRes = LoggingResolverUtils.resolverReportMsg(rpt);
                  if(parseRes){
                    osr.lastSuccessRecord = msgRecord;
                  }else{
                    osr.isFailedToStopHandle = true;
                    allIsSuccess = false;
                  }


                }else{
                  // A value without the "&msgData=" marker is treated as handled and committed
                  // past, so it is never retried.
                  osr.lastSuccessRecord = msgRecord;
                }

            }else{
              // Null values are committed past as well.
              osr.lastSuccessRecord = msgRecord;
            }

          }
        }



      }
    }catch (Exception e){
      allIsSuccess = false;
      throw e;
    }finally {

      // Commits even while an exception is propagating, so records handled before the failure are
      // not delivered again.
      commitKafkaOffsets(transController);
      // Unsubscribing discards the fetch position; the resubscribe on the next call restarts each
      // partition from its committed offset.
      if(!allIsSuccess)unsubscribute();
    }

    // Always true; a failure shows only through the rethrown exception and the unsubscribe.
    return true;
  }


  public void unsubscribute(){
    if(consumer!=null){
      if(isSubscributed){
        try{
          consumer.unsubscribe();
          isSubscributed = false;
        }catch (Exception ex){
          ex.printStackTrace();
        }
      }

    }
  }

  /**
   * Unsubscribes before closing; flagToClose is set only when close does not throw.
   */
  @Override
  public void closeConsumer() {
    if(consumer!=null){
      unsubscribute();
      try {
        consumer.close();
        if(!flagToClose)  flagToClose=true;
      }catch (Exception e){
        e.printStackTrace();
      }
    }

  }
  /**
   * Per-partition state for one poll: lastSuccessRecord is the highest record safe to commit, and
   * isFailedToStopHandle stops further handling of that partition.
   */
  private class OffsetHandledRecord {
    public ConsumerRecord<String, String> lastSuccessRecord = null;
    public boolean isFailedToStopHandle =false;
  }

  private void commitKafkaOffsets(Map<String, KafkaMQConsumer.OffsetHandledRecord> transController){
    try{
      if(transController!=null){
        Iterator<String> keyIters = transController.keySet().iterator();
        Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<TopicPartition, OffsetAndMetadata>();
        while(keyIters.hasNext()){
          KafkaMQConsumer.OffsetHandledRecord osr = transController.get(keyIters.next());
          if(osr.lastSuccessRecord!=null){
            TopicPartition tp = new TopicPartition(osr.lastSuccessRecord.topic(),osr.lastSuccessRecord.partition());
            // Kafka expects the next offset to read, so the last handled offset plus one is
            // committed; for example, a last success at 41 commits 42.
            OffsetAndMetadata oam = new OffsetAndMetadata(osr.lastSuccessRecord.offset()+1);
            offsets.put(tp,oam);
          }


        }
        // Partitions with no handled record are left out, and an empty map skips the broker call.
        // Commit failures are printed and swallowed, so those records may be delivered again.
        if(offsets.size()>0)consumer.commitSync(offsets,Duration.ofSeconds(5));
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }


}
