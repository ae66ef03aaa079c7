/*
 * Starts an in-process AMQP broker, points the RabbitMQ properties at it, configures service
 * MUL01, and runs the two logging controllers once for the whole class. The test logs one Mule
 * event at four stages through MuleExample. It then waits with LoggingJobsTest.awaitRow for the
 * instance and outbound rows keyed by the event's root id.
 */
package com.minedex.dsgc.logging;

import static com.minedex.dsgc.logging.LoggingJobsTest.awaitRow;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.boot.DsgcDaemon;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.mq.AmqpBroker;
import com.minedex.dsgc.mule.MuleExample;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleEvent;

/**
 * The Mule plug-in's logs (MuleMsgProcessor, to SAP) of a flow's four stages, sent to the AMQP broker's
 * queue MUlE_LOG and stored by the daemon's TC_RABBIT_LOGGING (the responses through
 * TC_MQ_INST_RES_LOGGING). Service MUL01.
 */
class MuleLogJobsTest {

    @BeforeAll
    static void startDaemon() throws Exception {
        TestDb.init();
        // The port returned by AmqpBroker.start is stored as a string property. Properties, the
        // config caches and the controller configs are all reloaded before the daemon starts, so
        // the controllers read the new rows.
        TestDb.update("insert into FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE) values ('RabbitMQ_Host', '127.0.0.1'), ('RabbitMQ_Port', ?),"
                + " ('RabbitMQ_Username', 'guest'), ('RabbitMQ_Password', 'guest')", AmqpBroker.start() + "");
        TestDb.update("insert into DSGC_CONTROLLER_CFG (CTLR_CODE, CTLR_NAME, ST_LIMIT, TASK_LIMIT, ST_TIMEOUT, FORCE_WAIT, SLEEP_TIME, LAST_UPDATE_DATE)"
                + " values ('TC_RABBIT_LOGGING', 'TC_RABBIT_LOGGING', 1, 1, 60000, 'N', 500, SYSDATE)");
        // MUL01 stores bodies in the database with LOG_COMPRESS '1'. Its IB_URI '/mul/order'
        // matches the path of the request built in the test.
        TestDb.update("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, BODY_STORE_TYPE, BIZ_RESOLVE, LOG_COMPRESS) values ('MUL01', 'mule logs', 'DB', 'N', '1')");
        TestDb.update("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI) values ('MUL01', '/mul/order')");
        FndPropertiesHelper.refreshPropertiesMap();
        ConfigCacheStore.getInstance().refreshAllConfigCache("test");
        ControllerCacheUtils.loadControllerCfgFromDB();
        DsgcDaemon.start(List.of("TC_RABBIT_LOGGING", "TC_MQ_INST_RES_LOGGING"));
    }

    @AfterAll
    static void stopDaemon() throws Exception {
        DsgcDaemon.stop();
        // Deletes the row, then reloads the cache so that controller is no longer configured.
        TestDb.update("delete from DSGC_CONTROLLER_CFG where CTLR_CODE = 'TC_RABBIT_LOGGING'");
        ControllerCacheUtils.loadControllerCfgFromDB();
    }

    @Test
    void theLogsOfAFlowsFourStagesAreStoredThroughRabbitMQ() throws Exception {
        MuleEvent event = MuleExample.event("<soapenv:Envelope xmlns:soapenv=\"" + LoggingJobsTest.SOAP + "\"><soapenv:Body><order>A1</order>"
                + "</soapenv:Body></soapenv:Envelope>", MuleExample.httpRequest("/mul/order", "mu-erp:erp-pd"));
        // All four stages are logged on the same event, so the rows share its message root id as
        // TRACK_ID.
        for (String stage : new String[] { "INST", "OB", "OB_RES", "INST_RES" }) {
            MuleExample.log(event, stage);
        }
        String track = event.getMessage().getMessageRootId();
        // The instance row must carry 'mu-erp', the part of the credential before the colon, along
        // with status '1' and a response time. The outbound row is matched on the event id as
        // OB_UUID and must have a stored response body.
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = ? and SERV_NO = 'MUL01' and IB_URI = '/mul/order' and ACCESS_USER = 'mu-erp'"
                + " and INST_STATUS = '1' and BIZ_STATUS_DTL = 'SAP:1' and RES_TIME is not null", track);
        awaitRow("select 1 from DSGC_LOG_OUTBOUND where TRACK_ID = ? and OB_UUID = ? and SEND_TO = 'SAP' and STATUS = '1' and RES_BODY_LOB is not null",
                track, event.getId());
    }
}
