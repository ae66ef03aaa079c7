package com.minedex.dsgc.logging;

import static com.minedex.dsgc.logging.LoggingJobsTest.awaitRow;
import static com.minedex.dsgc.logging.LoggingJobsTest.esbLog;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bea.wli.reporting.EndpointType;
import com.bea.wli.reporting.MessageContextType;
import com.bea.wli.reporting.MessagecontextDocument;
import com.bea.wli.reporting.jmsprovider.runtime.ReportMessage;
import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.boot.DsgcDaemon;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.mq.ActiveMQBroker;
import com.minedex.dsgc.mq.AmqpBroker;
import com.minedex.dsgc.mq.KafkaBroker;
import com.minedex.dsgc.mq.MQSender;
import com.minedex.dsgc.mq.MQSenderFactory;
import com.minedex.dsgc.osb.rpt.CustReportHandler;

import java.util.List;

import javax.jms.JMSContext;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The broker consumers and senders, run by the daemon's start, on real brokers on 127.0.0.1
 * (Kafka, an AMQP 0-9-1 broker, ActiveMQ, and ActiveMQ behind the WebLogic JNDI stand-in); each
 * report ends in DSGC_LOG_INSTANCE. Service MQT01.
 */
class BrokerLoggingJobsTest {

    /**
     * These are the controller codes whose config rows this class inserts and later deletes;
     * TC_MQ_RPT_RESOLVER_LOGGING is started as well but is not in this list, so this class neither
     * adds nor removes its row.
     */
    static final List<String> CODES = List.of("TC_KAFKA_LOGGING", "TC_RABBIT_LOGGING", "TC_ACTIVE_LOGGING", "TC_JMS_RPT_LOGGING");

    @BeforeAll
    static void startDaemon() throws Exception {
        TestDb.init();
        // Each broker's start() gives the value its property needs: the Kafka bootstrap servers,
        // the AMQP port (turned into a string with + ""), and the ActiveMQ broker URL.
        String[][] properties = { { "MQ_KAFKA_BOOTSTRAP_SERVERS", KafkaBroker.start() }, { "RabbitMQ_Host", "127.0.0.1" },
                { "RabbitMQ_Port", AmqpBroker.start() + "" }, { "RabbitMQ_Username", "guest" }, { "RabbitMQ_Password", "guest" },
                { "ActiveMQ_BrokerURL", ActiveMQBroker.start() } };
        for (String[] p : properties) {
            TestDb.update("insert into FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE) values (?, ?)", p[0], p[1]);
        }
        for (String code : CODES) {
            // Every code gets the same row: ST_LIMIT and TASK_LIMIT 1, ST_TIMEOUT 60000,
            // FORCE_WAIT 'N', SLEEP_TIME 500, and its own code as its name.
            TestDb.update("insert into DSGC_CONTROLLER_CFG (CTLR_CODE, CTLR_NAME, ST_LIMIT, TASK_LIMIT, ST_TIMEOUT, FORCE_WAIT, SLEEP_TIME, LAST_UPDATE_DATE)"
                    + " values (?, ?, 1, 1, 60000, 'N', 500, SYSDATE)", code, code);
        }
        // report() puts this service number into the sn element of each report, so every row
        // awaited below belongs to MQT01.
        TestDb.update("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, BODY_STORE_TYPE, BIZ_RESOLVE, LOG_COMPRESS) values ('MQT01', 'mq logs', 'DB', 'N', '1')");
        // The three refreshes must run after the inserts and before the daemon starts; otherwise
        // the jobs would start from caches that lack the broker properties, the MQT01 service or
        // the controller rows.
        FndPropertiesHelper.refreshPropertiesMap();
        ConfigCacheStore.getInstance().refreshAllConfigCache("test");
        ControllerCacheUtils.loadControllerCfgFromDB();
        DsgcDaemon.start(List.of("TC_KAFKA_LOGGING", "TC_RABBIT_LOGGING", "TC_ACTIVE_LOGGING", "TC_JMS_RPT_LOGGING", "TC_MQ_RPT_RESOLVER_LOGGING"));
    }

    @AfterAll
    static void stopDaemon() throws Exception {
        // The daemon is stopped before its config rows are deleted; the controller cache is then
        // reloaded so that it matches the table again for later test classes.
        DsgcDaemon.stop();
        for (String code : CODES) {
            TestDb.update("delete from DSGC_CONTROLLER_CFG where CTLR_CODE = ?", code);
        }
        ControllerCacheUtils.loadControllerCfgFromDB();
    }

    static String report(String track, String uri) {
        // Because more already contains <sn>, esbLog adds no default service; the URI goes into
        // logIB and the body is a minimal <a/>.
        return esbLog("INST", track, "<sn>MQT01</sn><logIB><uri>" + uri + "</uri></logIB><logBD><a/></logBD>");
    }

    /** OSB's reporting message: its compressed report and the metadata naming the inbound URI. */
    static ReportMessage osbReport(String track, String uri) {
        return new ReportMessage(metadata(uri), MsgCompressUtil.compress(report(track, uri)), null, null);
    }

    @Test
    void kafkaCarriesTheReportsOfTheReportStepToTheResolvers() throws Exception {
        ObjectMessage msg = new ActiveMQObjectMessage();
        msg.setObject(osbReport("MQK1", "/mqt/kafka"));
        // The consumer-side test sets the same property with value 1 on its message.
        msg.setIntProperty("REPORTINGDATATYPE", 1);
        // as with REPORT_KAFKA_SERVER_LIST set
        SystemEnvConstants.KAFKA_SERVER_LIST = KafkaBroker.start();
        // Both static flags are set only for the handleRptMsg call and are reset in finally, so
        // tests that run later see no Kafka server list and an uninitialised sender.
        MQSender.SENDER_INIT_SUCCESS = true;
        try {
            // RES_HANDLED is only the handler's answer; the row is written later by the consumers,
            // which is why the test waits for it afterwards.
            assertEquals(CustReportHandler.RES_HANDLED, CustReportHandler.handleRptMsg(msg));
        } finally {
            MQSender.SENDER_INIT_SUCCESS = false;
            SystemEnvConstants.KAFKA_SERVER_LIST = null;
        }
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'MQK1' and IB_URI = '/mqt/kafka'");
    }

    @Test
    void rabbitMQCarriesMuleLogs() throws Exception {
        // The sender publishes the plain, uncompressed report string, and the daemon's AMQP
        // consumer is expected to turn it into the row.
        MQSenderFactory.createRabbitMQSender().doSend(report("MQR1", "/mqt/rabbit"));
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'MQR1' and IB_URI = '/mqt/rabbit'");

        // nothing to send: the sender's connection is closed all the same
        long open = AmqpBroker.connections();
        MQSenderFactory.createRabbitMQSender().doSend(null);
        // The count is polled every 50 ms for up to 5 s, because the close may reach the broker
        // after doSend has returned.
        long end = System.currentTimeMillis() + 5000;
        while (AmqpBroker.connections() > open && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(open, AmqpBroker.connections());
    }

    @Test
    void activeMQCarriesMuleLogs() throws Exception {
        MQSenderFactory.createActiveMQSender().doSend(report("MQA1", "/mqt/active"));
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'MQA1' and IB_URI = '/mqt/active'");
    }

    @Test
    void reportsOnWebLogicsReportingQueueGoThroughTheReportQueue() throws Exception {
        // The report is put straight on wli.reporting.jmsprovider.queue of the ActiveMQ broker;
        // try-with-resources closes the JMS context before the wait begins.
        try (JMSContext jms = new ActiveMQConnectionFactory(ActiveMQBroker.start()).createContext()) {
            ObjectMessage msg = jms.createObjectMessage(osbReport("MQJ1", "/mqt/jms"));
            msg.setIntProperty("REPORTINGDATATYPE", 1);
            jms.createProducer().send(jms.createQueue("wli.reporting.jmsprovider.queue"), msg);
        }
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'MQJ1' and IB_URI = '/mqt/jms'");
    }

    /** The metadata of an OSB report (an XMLBeans document there, so serializable): its inbound transport URI. */
    static MessagecontextDocument metadata(String uri) {
        // Only the inbound transport URI is filled in; every test compares IB_URI against this
        // value.
        EndpointType inbound = EndpointType.Factory.newInstance();
        inbound.addNewTransport().setUri(uri);
        MessageContextType ctx = MessageContextType.Factory.newInstance();
        ctx.setInboundEndpoint(inbound);
        MessagecontextDocument doc = MessagecontextDocument.Factory.newInstance();
        doc.setMessagecontext(ctx);
        return doc;
    }
}
