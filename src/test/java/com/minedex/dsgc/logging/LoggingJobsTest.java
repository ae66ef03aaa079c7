/*
 * Starts the daemon with the report-log jobs on the DSGC database plus a separate SOA-infra
 * database, then feeds reports in through each entry point: rows in the WLI_QS_REPORT tables,
 * direct calls to LoggingResolverUtils.resolverReportMsg, the in-memory report and DAG queues,
 * job-table rows and PayloadUtils. @BeforeAll clears queue directories left by earlier runs, loads
 * the SOA-infra schema, inserts services LOGT01 to LOGT03 with their business-key maps and the
 * payload root, and refreshes the caches before DsgcDaemon.start. The jobs write asynchronously,
 * so tests poll with await and awaitRow, which BrokerLoggingJobsTest also imports. Each test uses
 * its own track ids, so tests sharing the database do not collide.
 */
package com.minedex.dsgc.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.wli.reporting.EndpointType;
import com.bea.wli.reporting.MessageContextType;
import com.bea.wli.reporting.MessagecontextDocument;
import com.bea.wli.reporting.TransportType;
import com.bea.wli.reporting.jmsprovider.runtime.ReportMessage;
import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.boot.DsgcDaemon;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.runtime.controller.UpdInstanceJobController;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.logging.utils.PayloadUtils;
import com.minedex.dsgc.mq.MemQueueServer;
import com.minedex.dsgc.mq.impl.DAGLogMQConsumer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.jms.ObjectMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report-log jobs, run by the daemon's start from their DSGC_CONTROLLER_CFG rows (data.sql), on
 * {@code <esbLog>} reports as osb/rpt/builder writes them. Services LOGT01 (business keys resolved from
 * the request) and LOGT02 (none); the SOA-infra schema is its own in-memory database (SOAINFRA_DB_URL).
 */
class LoggingJobsTest {

    /**
     * This SOAP 1.1 envelope namespace is bound to the soapenv prefix by body() and by the header
     * fragments.
     */
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    @BeforeAll
    static void startDaemon() throws Exception {
        TestDb.init();
        for (String queue : new String[] { "INST_RES_QUEUE", "RPT_LOG_QUEUE", "BIZ_KEY_QUEUE", "DAG_LOG_QUEUE" }) {
            FileUtils.deleteDirectory(new File(SystemEnvConstants.DSGC_CACHE_STORE_DIR, queue)); // queue files of earlier runs
        }
        // RUNSCRIPT loads db/schema.sql from the classpath into the SOA-infra database, creating
        // the WLI_QS_REPORT tables that reportRow and soaInfra write to.
        try (Connection soa = DSUtils.getSoaInfraDBConnect(); Statement st = soa.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
        }
        // LOGT01 and LOGT03 have BIZ_RESOLVE 'Y' and LOGT02 'N'; all three have LOG_COMPRESS '1',
        // and the payloads read back in the tests are decompressed.
        TestDb.update("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, BODY_STORE_TYPE, BIZ_RESOLVE, LOG_COMPRESS) values ('LOGT01', 'orders', 'DB', 'Y', '1'), ('LOGT02', 'stock', 'DB', 'N', '1'), ('LOGT03', 'batches', 'DB', 'Y', '1')");
        // Source element names map to DSGC_LOG_BIZKEY columns: orderNo to COL6 for every service,
        // amount to COL7 only for LOGT01, and batchNo to COL1 only for LOGT03.
        TestDb.update("insert into DSGC_LOG_BIZMAP (BUS_SERV_NO, SRC_COL_NAME, BUS_COL_NAME) values ('LOGT01', 'orderNo', 'COL6'), ('LOGT01', 'amount', 'COL7'), ('LOGT02', 'orderNo', 'COL6'),"
                + " ('LOGT03', 'batchNo', 'COL1'), ('LOGT03', 'orderNo', 'COL6')");
        // The absolute path of target/dsgc-home/payload becomes the root for payload files, which
        // payloadsAreStoredCompressedByStoreType locates through getPLFileStorePath.
        TestDb.update("insert into FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE) values ('LOG_PL_STORE_ROOT_DIR', ?)", new File("target/dsgc-home/payload").getAbsolutePath());
        FndPropertiesHelper.refreshPropertiesMap();
        ConfigCacheStore.getInstance().refreshAllConfigCache("test");
        // These jobs are started only after the data and caches above are in place, so their first
        // runs already see the services, maps and properties.
        DsgcDaemon.start(List.of("TC_LOGGING", "TC_MQ_RPT_RESOLVER_LOGGING", "TC_MQ_INST_RES_LOGGING", "TC_MQ_BIZKEY_RESOLVER",
                "TC_MQ_DAG_LOGGING", "TC_UPDINSTJOB", "TC_UPDOBJOB", "TC_RETRYJOB", "TC_BIZKEY_RESOLVER_JOB"));
    }

    @AfterAll
    static void stopDaemon() {
        DsgcDaemon.stop();
    }

    /** A report as the OSB report step builds it: service LOGT01 unless sn says otherwise. */
    static String esbLog(String type, String track, String more) {
        // The default sn LOGT01 is added only when more has no <sn>, so passing <sn></sn> gives an
        // empty service number rather than LOGT01. For example, esbLog("INST", "T1", "") yields
        // <esbLog><logType>INST</logType><sn>LOGT01</sn><logMsgId>T1</logMsgId><logTime>now in
        // ms</logTime><hn>osb1</hn></esbLog>.
        return "<esbLog><logType>" + type + "</logType>" + (more.contains("<sn>") ? "" : "<sn>LOGT01</sn>")
                + "<logMsgId>" + track + "</logMsgId><logTime>" + System.currentTimeMillis() + "</logTime><hn>osb1</hn>" + more + "</esbLog>";
    }

    static String body(String content) {
        return "<soapenv:Body xmlns:soapenv=\"" + SOAP + "\">" + content + "</soapenv:Body>";
    }

    static boolean resolve(String esbLog) {
        // The report is resolved on the calling thread, bypassing the queues; its entity id is the
        // report's hash code as a string, so two identical report strings share an id.
        ReportMsgEntity rpt = new ReportMsgEntity(esbLog.hashCode() + "");
        rpt.setDataValue(esbLog);
        return LoggingResolverUtils.resolverReportMsg(rpt);
    }

    /** Waits up to 20 s for the query's rows to satisfy the check and returns them. */
    static List<Map<String, Object>> await(Predicate<List<Map<String, Object>>> check, String sql, Object... args) throws Exception {
        // The query runs once before the first sleep, so a check that already holds returns at
        // once. After 20 s the last rows are asserted, and a failure message shows the SQL and
        // what it last returned.
        long end = System.currentTimeMillis() + 20000;
        List<Map<String, Object>> rows = TestDb.query(sql, args);
        while (!check.test(rows) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            rows = TestDb.query(sql, args);
        }
        assertTrue(check.test(rows), sql + " gave " + rows);
        return rows;
    }

    static Map<String, Object> awaitRow(String sql, Object... args) throws Exception {
        // Exactly one row is needed: zero rows or several rows both keep the loop waiting and then
        // fail.
        return await(r -> r.size() == 1, sql, args).get(0);
    }

    static void soaInfra(String sql, Object... args) throws Exception {
        // A new SOA-infra connection is opened per call, and args are bound in order to the ?
        // markers, starting at index 1.
        try (Connection soa = DSUtils.getSoaInfraDBConnect(); PreparedStatement ps = soa.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    static void reportRow(String guid, String esbLog) throws Exception {
        // The attribute row and the data row share the guid; the data is the compressed report as
        // UTF-8 bytes with DATA_TYPE 1, and every row gets the URI /logt/orders and STATE REQUEST.
        soaInfra("insert into WLI_QS_REPORT_ATTRIBUTE (MSG_GUID, INBOUND_SERVICE_URI, INBOUND_OPERATION, STATE) values (?, '/logt/orders', 'create', 'REQUEST')", guid);
        soaInfra("insert into WLI_QS_REPORT_DATA (MSG_GUID, DATA_TYPE, ENCODING, DATA_VALUE) values (?, 1, 'utf-8', ?)", guid,
                MsgCompressUtil.compress(esbLog).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportRowsInsertedWhileTheDaemonRunsBecomeInstancesAndAFailedRowIsBackedUp() throws Exception {
        // The endpoint XML holds the values the first check expects: reqFrom from the user-header,
        // the client address, the Content-Type header and the http-method.
        String inbound = "<con:endpoint name=\"ProxyService$orders\" xmlns:con=\"http://www.bea.com/wli/sb/context\"><con:service/><con:transport>"
                + "<con:uri>/logt/orders</con:uri><con:request xmlns:tran=\"http://www.bea.com/wli/sb/transports\" xmlns:http=\"http://www.bea.com/wli/sb/transports/http\">"
                + "<tran:headers><http:Content-Type>text/xml</http:Content-Type><tran:user-header name=\"reqFrom\" value=\"SHOP\"/></tran:headers>"
                + "<http:client-address>127.0.0.1</http:client-address><http:http-method>POST</http:http-method></con:request></con:transport></con:endpoint>";
        reportRow("G-LOGT-1", esbLog("INST", "T1", "<srpv/><logIB>" + inbound + "</logIB><logHD><soapenv:Header xmlns:soapenv=\"" + SOAP
                + "\"/></logHD><logBD>" + body("<order><orderNo>A1</orderNo><amount>1</amount></order>") + "</logBD>"));
        Map<String, Object> inst = awaitRow("select SERV_NAME, REQ_FROM, CLIENT_IP, CONTENT_TYPE, HTTP_OPER, IB_LOB from DSGC_LOG_INSTANCE where TRACK_ID = 'T1'");
        // Joining the columns with | checks all five values in one assertion and shows them all if
        // any one differs.
        assertEquals("orders|SHOP|127.0.0.1|text/xml|POST", inst.get("SERV_NAME") + "|" + inst.get("REQ_FROM") + "|" + inst.get("CLIENT_IP")
                + "|" + inst.get("CONTENT_TYPE") + "|" + inst.get("HTTP_OPER"));
        // The body payload's id is IB_LOB plus RB; for example, IB_LOB 'X1' leads to PL_ID 'X1RB'.
        // The cast reads the LOB column as text.
        String body = (String) TestDb.query("select cast(PAYLOAD_DATA as varchar2(4000)) PAYLOAD_DATA from DSGC_LOG_BODY_PAYLOAD where PL_ID = ?", inst.get("IB_LOB") + "RB").get(0).get("PAYLOAD_DATA");
        assertTrue(MsgCompressUtil.deCompress(body).contains("<orderNo>A1</orderNo>"));
        // Once handled, the report's attribute row must disappear from the SOA-infra table.
        await(List::isEmpty, "select 1 from WLI_QS_REPORT_ATTRIBUTE where MSG_GUID = 'G-LOGT-1'");

        // A track id too long for its column fails the row: it is backed up to the DSGC database and purged.
        // H2 cannot write through an Oracle LOB locator, so the backup takes the code's other-database branch.
        SystemEnvConstants.DB_TYPE = SystemEnvConstants.DB_TYPE_MYSQL;
        try {
            reportRow("G-LOGT-2", esbLog("INST", "T".repeat(4001), "<logBD>" + body("<a/>") + "</logBD>"));
            // TestDb queries the DSGC database, so finding G-LOGT-2's attribute row there shows
            // that the failed row was copied across.
            awaitRow("select MSG_GUID from WLI_QS_REPORT_ATTRIBUTE where MSG_GUID = 'G-LOGT-2'");
        } finally {
            // DB_TYPE is static and shared with the running daemon, so it is restored in finally
            // even when the wait fails.
            SystemEnvConstants.DB_TYPE = SystemEnvConstants.DB_TYPE_ORACLE;
        }
        byte[] backup = (byte[]) TestDb.query("select cast(DATA_VALUE as varbinary) DATA_VALUE from WLI_QS_REPORT_DATA where MSG_GUID = 'G-LOGT-2'").get(0).get("DATA_VALUE");
        // The backed-up data must still be the compressed UTF-8 report, and it must decompress to
        // an INST log.
        assertTrue(MsgCompressUtil.deCompress(new String(backup, StandardCharsets.UTF_8)).contains("<logType>INST</logType>"));
        try (Connection soa = DSUtils.getSoaInfraDBConnect(); Statement st = soa.createStatement()) {
            // The source data row must be gone from the SOA-infra database.
            assertTrue(!st.executeQuery("select 1 from WLI_QS_REPORT_DATA where MSG_GUID = 'G-LOGT-2'").next());
        }
    }

    @Test
    void logTypesOfResolverModeZero() throws Exception {
        // ok carries rtnCode 0 and rtnMsg done, failed carries rtnCode E1; the checks below expect
        // ok to give status 1 and E1 to give status 0.
        String ok = "<logBD>" + body("<resp><rtnCode>0</rtnCode><rtnMsg>done</rtnMsg></resp>") + "</logBD>";
        String failed = "<logBD>" + body("<resp><rtnCode>E1</rtnCode></resp>") + "</logBD>";
        // T2A is an instance with its response; T2B has an instance outbound, a plain outbound and
        // a service outbound, each with its response, all under one track id.
        assertTrue(resolve(esbLog("INST", "T2A", "<logBD>" + body("<q/>") + "</logBD>")));
        assertTrue(resolve(esbLog("INST_RES", "T2A", ok)));
        assertTrue(resolve(esbLog("INST_OB", "T2B", "<logOBId>OB2B</logOBId><logToSystem>ERP</logToSystem><logBD>" + body("<q/>") + "</logBD>")));
        assertTrue(resolve(esbLog("INST_OB_RES", "T2B", "<logOBId>OB2B</logOBId><logToSystem>ERP</logToSystem>" + ok)));
        assertTrue(resolve(esbLog("OB", "T2B", "<logOBId>OB2C</logOBId><logToSystem>CRM</logToSystem><logBD><q/></logBD>")));
        assertTrue(resolve(esbLog("OB_RES", "T2B", "<logOBId>OB2C</logOBId><logToSystem>CRM</logToSystem>" + failed)));
        // An outbound without a service number takes it from its instance when its response comes.
        assertTrue(resolve(esbLog("SOB", "T2B", "<sn></sn><logOBId>OB2D</logOBId><logToSystem>WMS</logToSystem><logBD><q/></logBD>")));
        assertTrue(resolve(esbLog("SOB_RES", "T2B", "<sn></sn><logOBId>OB2D</logOBId><logToSystem>WMS</logToSystem>" + ok)));
        // The V1 types carry their response inside the same report through logResTime and
        // logResBD, so one report fills in both the request and the response.
        String v1Res = "<logResTime>" + System.currentTimeMillis() + "</logResTime><logResBD>" + body("<resp><rtnCode>0</rtnCode></resp>") + "</logResBD>";
        assertTrue(resolve(esbLog("V1_INST", "T2E", "<logBD>" + body("<q/>") + "</logBD>" + v1Res)));
        assertTrue(resolve(esbLog("V1_INST_OB", "T2F", "<logOBId>OB2F</logOBId><logToSystem>ERP</logToSystem><logBD>" + body("<q/>") + "</logBD>" + v1Res)));
        assertTrue(resolve(esbLog("V1_OB", "T2F", "<logOBId>OB2G</logOBId><logToSystem>CRM</logToSystem><logBD><q/></logBD>" + v1Res)));
        assertTrue(resolve(esbLog("V1_SOB", "T2F", "<logOBId>OB2H</logOBId><logToSystem>WMS</logToSystem><logBD><q/></logBD>" + v1Res)));
        // A response without a log time is timed now, so its outbound row is found.
        assertTrue(resolve(esbLog("INST_OB", "T2K", "<logOBId>OB2K</logOBId><logToSystem>ERP</logToSystem><logBD>" + body("<q/>") + "</logBD>")));
        // replaceFirst removes the whole logTime element, giving a response report with no time.
        assertTrue(resolve(esbLog("INST_OB_RES", "T2K", "<logOBId>OB2K</logOBId><logToSystem>ERP</logToSystem>" + ok).replaceFirst("<logTime>\\d+</logTime>", "")));
        // A report without a body is logged too.
        assertTrue(resolve(esbLog("INST", "T2L", "")));

        // The resolve calls return before every row is final, so each outcome below is awaited;
        // T2A's INVOKE_RESULT and RESULTS come from rtnCode 0 and rtnMsg done.
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'T2A' and INST_STATUS = '1' and INVOKE_RESULT = '0' and RESULTS = 'done' and OB_LOB is not null");
        // ERP got ok, giving 1, and CRM got E1, giving 0, so T2B's BIZ_STATUS is 0 and its detail
        // lists both systems.
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'T2B' and INST_STATUS = '1' and BIZ_STATUS = '0' and BIZ_STATUS_DTL like '%CRM:0%' and BIZ_STATUS_DTL like '%ERP:1%'");
        // listagg orders the outbounds by OB_UUID and is followed by OB2D's service number. OB2B:1
        // OB2C:0 OB2D:1 LOGT01 shows that OB2D, sent with an empty sn, took LOGT01 from its
        // instance.
        await(r -> "OB2B:1 OB2C:0 OB2D:1 LOGT01".equals(r.get(0).get("S")), "select listagg(OB_UUID || ':' || STATUS, ' ') within group (order by OB_UUID)"
                + " || ' ' || max(case when OB_UUID = 'OB2D' then SERV_NO end) S from DSGC_LOG_OUTBOUND where TRACK_ID = 'T2B'");
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'T2E' and INST_STATUS = '1' and INVOKE_RESULT = '0' and RES_TIME is not null");
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'T2F' and BIZ_STATUS = '1' and BIZ_STATUS_DTL like '%ERP:1%' and BIZ_STATUS_DTL like '%CRM:1%'");
        // T2F has three V1 outbounds (OB2F, OB2G, OB2H), and each must have closed with status 1
        // and a response time.
        assertEquals(3, TestDb.query("select 1 from DSGC_LOG_OUTBOUND where TRACK_ID = 'T2F' and STATUS = '1' and RES_TIME is not null").size());
        awaitRow("select 1 from DSGC_LOG_OUTBOUND where OB_UUID = 'OB2K' and STATUS = '1' and RES_TIME is not null");
        // OB2K's pending job row must be gone once its response has matched the outbound row.
        await(List::isEmpty, "select 1 from DSGC_LOG_OUTBOUND_JOB where OB_UUID = 'OB2K'");
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'T2L'");
    }

    @Test
    void fieldsReadByResolverModesOneToThree() throws Exception {
        // Each entry holds the resolver mode, the report fragment and the expected
        // TOKEN|BIZ_KEY1|BIZ_TYPE; in mode 1 no BIZ_TYPE is read, so null is expected.
        String[][] modes = {
            { "1", "<logBD><msgHeader><messageID>M1</messageID><transID>K1</transID></msgHeader></logBD>", "M1|K1|null" },
            { "2", "<srpv><businessKey>K2</businessKey></srpv><logBD><doc><docCode>D2</docCode><docType>P2</docType></doc></logBD>", "D2|K2|P2" },
            { "3", "<srpv><ConversationIdentifier>C3</ConversationIdentifier><BusinessKey>K3</BusinessKey><BusinessType>P3</BusinessType></srpv><logBD><a/></logBD>", "C3|K3|P3" } };
        try {
            for (String[] mode : modes) {
                // The mode is read through the properties cache, so every update is followed by a
                // refresh before the report is resolved.
                TestDb.update("update FND_PROPERTIES set PROPERTY_VALUE = ? where PROPERTY_KEY = 'LOGGING_RESOLVER_MODE'", mode[0]);
                FndPropertiesHelper.refreshPropertiesMap();
                assertTrue(resolve(esbLog("INST", "T3-" + mode[0], "<sn>LOGT02</sn>" + mode[1])));
                // The row is read right away with get(0), so resolve is expected to have written
                // it by the time it returns.
                Map<String, Object> row = TestDb.query("select TOKEN, BIZ_KEY1, BIZ_TYPE from DSGC_LOG_INSTANCE where TRACK_ID = ?", "T3-" + mode[0]).get(0);
                assertEquals(mode[2], row.get("TOKEN") + "|" + row.get("BIZ_KEY1") + "|" + row.get("BIZ_TYPE"));
            }
        } finally {
            // Mode 0, which the other tests' reports use, is restored even after a failed
            // assertion, since the properties are shared with the running daemon.
            TestDb.update("update FND_PROPERTIES set PROPERTY_VALUE = '0' where PROPERTY_KEY = 'LOGGING_RESOLVER_MODE'");
            FndPropertiesHelper.refreshPropertiesMap();
        }
    }

    @Test
    void reportMessagesOnTheReportQueueAreResolved() throws Exception {
        // The metadata chain is built from proxies that answer getMessagecontext,
        // getInboundEndpoint, getTransport and getUri; any other call returns null.
        TransportType transport = host(TransportType.class, "getUri", "/logt/orders");
        MessagecontextDocument doc = host(MessagecontextDocument.class, "getMessagecontext",
                host(MessageContextType.class, "getInboundEndpoint", host(EndpointType.class, "getTransport", transport)));
        ReportMessage report = new ReportMessage(doc, MsgCompressUtil.compress(esbLog("INST", "T4", "<logBD><a/></logBD>")), null, null);
        // The message answers getObject with the report and getIntProperty with 1, whatever
        // property name is asked for.
        MemQueueServer.forceEnqueue(MemQueueServer.RPT_LOG_QUEUE, host(ObjectMessage.class, "getObject", report, "getIntProperty", 1));
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'T4' and IB_URI = '/logt/orders'");
    }

    /** A stand-in object of the host (OSB, JMS) that answers the given getters. */
    @SuppressWarnings("unchecked")
    static <T> T host(Class<T> type, Object... getters) {
        Map<Object, Object> values = new HashMap<>();
        // getters alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < getters.length; i += 2) {
            values.put(getters[i], getters[i + 1]);
        }
        // Methods are matched by name alone, so arguments are ignored, overloads share one value,
        // and any name not given returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> values.get(m.getName()));
    }

    @Test
    void responsesBeforeTheirRequestWaitAsJobsUntilTheRowsExist() throws Exception {
        // Both responses for T5 and OB5 arrive before any instance or outbound row exists.
        assertTrue(resolve(esbLog("INST_RES", "T5", "<logBD>" + body("<rtnCode>0</rtnCode>") + "</logBD>")));
        assertTrue(resolve(esbLog("OB_RES", "T5", "<logOBId>OB5</logOBId><logBD>" + body("<rtnCode>E9</rtnCode>") + "</logBD>")));
        // While the instance row is still missing, the instance job must have been retried at
        // least 3 times.
        await(r -> !r.isEmpty(), "select 1 from DSGC_LOG_INSTANCE_JOB where TRACK_ID = 'T5' and JOB_RETRY_NUMBER >= 3");
        awaitRow("select 1 from DSGC_LOG_OUTBOUND_JOB where OB_UUID = 'OB5'");
        // Only now are the requests resolved, which lets the waiting jobs find their rows.
        assertTrue(resolve(esbLog("INST", "T5", "<logBD><a/></logBD>")));
        assertTrue(resolve(esbLog("OB", "T5", "<logOBId>OB5</logOBId><logBD><a/></logBD>")));
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'T5' and INST_STATUS = '1' and INVOKE_RESULT = '0'");
        // rtnCode E9 is not 0, so the outbound is expected to get STATUS 0 with E9 kept as
        // INVOKE_RESULT.
        awaitRow("select 1 from DSGC_LOG_OUTBOUND where OB_UUID = 'OB5' and STATUS = '0' and INVOKE_RESULT = 'E9'");
        // Once applied, both job rows must be removed.
        await(List::isEmpty, "select 1 from DSGC_LOG_INSTANCE_JOB where TRACK_ID = 'T5' union all select 1 from DSGC_LOG_OUTBOUND_JOB where OB_UUID = 'OB5'");
    }

    @Test
    void businessKeysFromTheQueueAndFromJobRows() throws Exception {
        // Two order elements in one body give two key rows; TRACK_ID || COL6 || COL7 for A6 with
        // amount 5 is T6A65.
        assertTrue(resolve(esbLog("INST", "T6", "<logBD>" + body("<order><orderNo>A6</orderNo><amount>5</amount></order><order><orderNo>B6</orderNo><amount>7</amount></order>") + "</logBD>")));
        // A JSON body is keyed by the same names, giving T6JJ63.
        assertTrue(resolve(esbLog("INST", "T6J", "<logBD>" + body("{\"order\":{\"orderNo\":\"J6\",\"amount\":3}}") + "</logBD>")));
        await(r -> r.size() == 3, "select distinct TRACK_ID, COL6, COL7 from DSGC_LOG_BIZKEY where BUS_SERV_NO = 'LOGT01'"
                + " and TRACK_ID || COL6 || COL7 in ('T6A65', 'T6B67', 'T6JJ63')");
        // Each header group keys only its own body elements.
        assertTrue(resolve(esbLog("INST", "T6H", "<sn>LOGT03</sn><logBD>" + body("<batch><batchNo>H1</batchNo><order><orderNo>C6</orderNo></order></batch>"
                + "<batch><batchNo>H2</batchNo><order><orderNo>D6</orderNo></order></batch>") + "</logBD>")));
        // Each order is paired only with its own batch, giving H1C6 and H2D6 rather than all four
        // combinations.
        await(r -> r.size() == 2 && "H1C6 H2D6".equals(r.get(0).get("K") + " " + r.get(1).get("K")),
                "select COL1 || COL6 K from DSGC_LOG_BIZKEY where TRACK_ID = 'T6H' order by K");

        // LOGT02 has BIZ_RESOLVE 'N'; T7's COL6 key is expected from the DSGC_BIZKEY_JOB row
        // inserted next.
        assertTrue(resolve(esbLog("INST", "T7", "<sn>LOGT02</sn><logBD>" + body("<order><orderNo>A7</orderNo></order>") + "</logBD>")));
        try (Connection conn = DSUtils.getDSGCDBConnect()) {
            BizKeyJobEntity.insertBizKeyJob(conn, "LOGT02", "T7", null, "REQ", "XML", "DB", "1");
        }
        awaitRow("select 1 from DSGC_LOG_BIZKEY where TRACK_ID = 'T7' and COL6 = 'A7'");
        // The business-key job row must be removed once processed.
        await(List::isEmpty, "select 1 from DSGC_BIZKEY_JOB where TRACK_ID = 'T7'");
    }

    @Test
    void cleanupAtStartRequeuesJobsPastTheRetryLimitWhoseRowExistsAndBacksUpTheOthers() throws Exception {
        assertTrue(resolve(esbLog("INST", "T11", "<logBD><a/></logBD>")));
        // Both jobs are on this server with JOB_RETRY_NUMBER 11 and ATTRIBUE3 INST_RES; T11 has an
        // instance row and T11-NONE has none.
        String job = "insert into DSGC_LOG_INSTANCE_JOB (JOB_ID, TRACK_ID, RUN_TIMES, INST_STATUS, RES_TIME, ATTRIBUE1, ATTRIBUE2, ATTRIBUE3, JOB_RETRY_NUMBER, SERVER)"
                + " values (?, ?, 1, '1', sysdate, '2', '0.1', 'INST_RES', 11, ?)";
        TestDb.update(job, 1101, "T11", SystemEnvConstants.SERVER_NAME);
        TestDb.update(job, 1102, "T11-NONE", SystemEnvConstants.SERVER_NAME);
        // cleanRemainedTask is called directly on a new controller instead of waiting for a daemon
        // restart.
        new UpdInstanceJobController("TC_UPDINSTJOB").cleanRemainedTask();
        // T11-NONE has no instance, so it is backed up, while T11's job must still close its
        // instance with status 1.
        awaitRow("select 1 from DSGC_LOG_INSTANCE_JOB_BAK where JOB_ID = 1102");
        awaitRow("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'T11' and INST_STATUS = '1'");
        await(List::isEmpty, "select 1 from DSGC_LOG_INSTANCE_JOB where JOB_ID in (1101, 1102)");
    }

    @Test
    void gatewayLogOnTheDagQueueBecomesAnApiLogWithItsPayloads() throws Exception {
        // These rows supply the names the DAG log is expected to carry: CSM8 maps to shop app, and
        // API8 maps to orders and order app.
        TestDb.update("insert into DSGC_CONSUMERS (CSM_CODE, CSM_NAME) values ('CSM8', 'shop app')");
        TestDb.update("insert into DSGC_APIS (API_CODE, API_NAME, API_PATH, API_METHOD, APP_CODE, APP_NAME) values ('API8', 'orders', '/api/orders8', 'POST', 'APP8', 'order app')");
        MemQueueServer.forceEnqueue(MemQueueServer.DAG_LOG_QUEUE, "{\"consumer\":\"CSM8\",\"started_at\":" + System.currentTimeMillis()
                + ",\"client_ip\":\"127.0.0.1\",\"service\":\"bs8\",\"route\":\"rt8\",\"request\":{\"method\":\"POST\",\"size\":\"9\",\"url\":\"http://gw/api/orders8?x=1\","
                + "\"uri\":\"/api/orders8?x=1\",\"headers\":{\"content-type\":\"application/json\"},\"body\":\"{\\\"n\\\":8}\"},\"response\":{\"status\":\"200\","
                + "\"headers\":{\"content-type\":\"application/json\"},\"body\":\"{\\\"ok\\\":1}\"},\"latencies\":{\"request\":15,\"proxy\":10}}");
        // The row is found by API8 with RES_CODE 200 from response.status, COST_TIME 15 from
        // latencies.request and BS_COST 10 from latencies.proxy.
        Map<String, Object> log = awaitRow("select TRACK_ID, CSM_NAME, API_NAME, APP_NAME from DAG_LOG_INSTANCE where API_CODE = 'API8' and RES_CODE = 200 and COST_TIME = 15 and BS_COST = 10");
        assertEquals("shop app|orders|order app", log.get("CSM_NAME") + "|" + log.get("API_NAME") + "|" + log.get("APP_NAME"));
        // The request body and the response body must each be stored as a payload row under the
        // log's track id.
        assertEquals(2, TestDb.query("select 1 from DAG_LOG_BODY_PAYLOAD where TRACK_ID = ? and cast(PAYLOAD_DATA as varchar2(100)) in ('{\"n\":8}', '{\"ok\":1}')", log.get("TRACK_ID")).size());

        // a message that is not JSON goes back to the queue and leaves no database session open
        List<Object> back = new CopyOnWriteArrayList<>();
        // This consumer returns non-JSON text on every receive and records each rollback in back
        // instead of returning it to the queue.
        DAGLogMQConsumer consumer = new DAGLogMQConsumer("test", "TC_MQ_DAG_LOGGING") {
            @Override
            public Object receiveMsg() {
                return "not json";
            }

            @Override
            public void rollbackToQueue(Object o) {
                back.add(o);
            }
        };
        // The database clock is read here so that only sessions opened during the loop are
        // counted.
        Object start = TestDb.query("select CURRENT_TIMESTAMP T from dual").get(0).get("T");
        for (int i = 0; i < 20; i++) {
            consumer.onMessage();
        }
        assertEquals(20, back.size());
        // Twenty bad messages must give twenty rollbacks while fewer than 20 sessions opened since
        // start remain, so the failures do not each leave a session behind.
        await(r -> ((Number) r.get(0).get("C")).intValue() < 20, "select count(*) C from INFORMATION_SCHEMA.SESSIONS where SESSION_START > ?", start);
    }

    @Test
    void retryJobResendsTheLoggedRequestToTheEnvironment() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 4 matches the four bytes of done, which must end up as the job's
            // RES_CONTENT.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("done".getBytes());
            ex.close();
        });
        server.start();
        // DEV is inserted only if it is absent, and added records which case applied, so finally
        // either deletes the row or puts its earlier REQ_LOCATION back.
        boolean added = TestDb.update("insert into DSGC_ENV_INFO_CFG (ENV_CODE, ENV_NAME) select 'DEV', 'logging-test' from dual where not exists (select 1 from DSGC_ENV_INFO_CFG where ENV_CODE = 'DEV')") == 1;
        Object location = TestDb.query("select REQ_LOCATION from DSGC_ENV_INFO_CFG where ENV_CODE = 'DEV'").get(0).get("REQ_LOCATION");
        TestDb.update("update DSGC_ENV_INFO_CFG set REQ_LOCATION = ? where ENV_CODE = 'DEV'", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // IB_LOB IB9 ties the instance to the payload ids IB9RH (header) and IB9RB (body) by
            // the same suffix rule as in the first test.
            TestDb.update("insert into DSGC_LOG_INSTANCE (TRACK_ID, SERV_NO, SERV_OPER, IB_LOB, IB_URI, PL_COMPRESS, CONTENT_TYPE, HTTP_OPER, ACCESS_USER, INST_STATUS, CREATION_DATE)"
                    + " values ('T9', 'LOGT01', 'getOrder', 'IB9', '/logt/retry', '0', 'text/xml', 'POST', '<anonymous>', '0', sysdate)");
            TestDb.update("insert into DSGC_LOG_HEADER_PAYLOAD (PL_ID, TRACK_ID, PAYLOAD_DATA) values ('IB9RH', 'T9', ?)", "<soapenv:Header xmlns:soapenv=\"" + SOAP + "\"/>");
            TestDb.update("insert into DSGC_LOG_BODY_PAYLOAD (PL_ID, TRACK_ID, PAYLOAD_DATA) values ('IB9RB', 'T9', ?)", body("<getOrder>9</getOrder>"));
            // The job starts in status W; the running retry job must set it to S and store the
            // server's reply.
            TestDb.update("insert into DSGC_SERV_RETRY_JOB (JOB_ID, TRACK_ID, RETRY_SYSTEM, STATUS, CREATION_DATE) values ('RJ9', 'T9', 'OPS', 'W', sysdate)");
            Map<String, Object> job = awaitRow("select cast(RES_CONTENT as varchar2(100)) RES_CONTENT from DSGC_SERV_RETRY_JOB where JOB_ID = 'RJ9' and STATUS = 'S'");
            assertEquals("done", job.get("RES_CONTENT"));
            assertEquals(1, received.size());
            // The resend must go to REQ_LOCATION plus IB_URI with trackId T9 and runTimes 2, the 2
            // being the value the test expects for this first resend.
            assertTrue(received.get(0).startsWith("/logt/retry?trackId=T9&runTimes=2&"), received.get(0));
            assertEquals("<getOrder>9</getOrder>", StringUtils.substringBetween(received.get(0), "<soapenv:Body>", "</soapenv:Body>").trim(), received.get(0));
            // After the resend, the instance's status must be 3.
            assertEquals("3", TestDb.query("select INST_STATUS from DSGC_LOG_INSTANCE where TRACK_ID = 'T9'").get(0).get("INST_STATUS"));
        } finally {
            server.stop(0);
            if (added) {
                TestDb.update("delete from DSGC_ENV_INFO_CFG where ENV_NAME = 'logging-test'");
            } else {
                TestDb.update("update DSGC_ENV_INFO_CFG set REQ_LOCATION = ? where ENV_CODE = 'DEV'", location);
            }
        }
    }

    @Test
    void payloadsAreStoredCompressedByStoreType() throws Exception {
        // One timestamp serves both the store and the lookups, since getPLFileStorePath builds the
        // file path from it.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (Connection conn = DSUtils.getDSGCDBConnect()) {
            // For each store type the expected outcome is: DB writes only a row, FILE only a file,
            // BOTH both, and NON neither.
            for (String type : new String[] { "DB", "FILE", "BOTH", "NON" }) {
                String plId = "PL10" + type;
                PayloadUtils.storePayload(conn, "LOGT01", "T10", plId, "<a>" + type + "</a>", "BP", type, "1", now);
                List<Map<String, Object>> rows = TestDb.query("select cast(PAYLOAD_DATA as varchar2(4000)) PAYLOAD_DATA from DSGC_LOG_BODY_PAYLOAD where PL_ID = ?", plId);
                File file = new File(PayloadUtils.getPLFileStorePath("LOGT01", plId, now));
                assertEquals(type.equals("DB") || type.equals("BOTH"), rows.size() == 1, type);
                assertEquals(type.equals("FILE") || type.equals("BOTH"), file.exists(), type);
                // The row is preferred and the file is the fallback; with NON both are missing, so
                // stored is null and the content checks are skipped.
                String stored = !rows.isEmpty() ? (String) rows.get(0).get("PAYLOAD_DATA") : file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
                if (stored != null) {
                    // The stored text is compressed because the flag passed is "1", and getPayload
                    // must hand back the original text.
                    assertEquals("<a>" + type + "</a>", MsgCompressUtil.deCompress(stored));
                    assertEquals("<a>" + type + "</a>", PayloadUtils.getPayload(conn, "LOGT01", plId, "BP", type, "1", now));
                }
            }
        }
    }
}
