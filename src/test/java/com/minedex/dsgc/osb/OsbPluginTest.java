/*
 * Tests the OSB plug-in's report step, reporting MDB and access controller in one JVM against the
 * test database. db() loads that database, adds service OSBT01 and starts the daemon's
 * TC_MQ_INST_RES_LOGGING task, which every test shares and stopDaemon ends. The helpers build the
 * path step by step. message builds a request context, report runs the step in request and then
 * response state and returns the second report message, and resolve decompresses that message and
 * stores it through the resolvers. The MDB test also uses the SOA-infra database through soaInfra
 * and changes static switches in SystemEnvConstants and MQSender, putting them back in finally.
 * The access test calls both entry points of CustAccessController.
 */
package com.minedex.dsgc.osb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.wli.config.Ref;
import com.bea.wli.reporting.MessagecontextDocument;
import com.bea.wli.reporting.ReportingDataManager;
import com.bea.wli.reporting.jmsprovider.runtime.ReportMessage;
import com.bea.wli.sb.context.InboundEndpoint;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.context.OutboundEndpoint;
import com.bea.wli.sb.context.ServiceInfo;
import com.bea.wli.sb.context.TransportInfo;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.bea.wli.sb.pipeline.PipelineContext.PipelineState;
import com.bea.wli.sb.pipeline.ProxySecurityContext;
import com.bea.wli.sb.resources.globaloperations.GlobalOperationsRepository;
import com.bea.wli.sb.security.ALSBProxyServiceResource;
import com.bea.wli.sb.security.spi.SecurityProviderMessageContextHandler;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.DispatchOptions;
import com.bea.wli.sb.services.dispatcher.QualityOfService;
import com.bea.wli.sb.stages.expressions.ExpressionExecutor;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.ResponseMetaData;
import com.bea.wli.sb.transports.TransportMessageContext;
import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.boot.DsgcDaemon;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingResolverUtils;
import com.minedex.dsgc.mq.KafkaBroker;
import com.minedex.dsgc.mq.MQSender;
import com.minedex.dsgc.osb.rpt.CustReportHandler;
import com.minedex.dsgc.osb.rpt.CustReportRuntimeStep;
import com.minedex.dsgc.osb.rpt.CustReportingMDB;
import com.minedex.dsgc.osb.security.CustAccessController;

import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.spi.Resource;

/**
 * The OSB plug-in's jobs, with the host's part played through the OSB stand-ins of stubs/: service
 * OSBT01 at proxy /osbt/order.
 */
class OsbPluginTest {

    /**
     * Namespace declaration for the soapenv prefix, added to each element parsed with
     * XmlObject.Factory.parse.
     */
    static final String SOAP = "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"";

    @BeforeAll
    static void db() throws Exception {
        TestDb.init();
        // LOG_COMPRESS '1' is why resolve decompresses each record's data before checking and
        // storing it.
        TestDb.update("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, BODY_STORE_TYPE, BIZ_RESOLVE, LOG_COMPRESS) values ('OSBT01', 'order', 'DB', 'N', '1')");
        // Must follow the insert so that OSBT01 is in the config cache the plug-in reads.
        ConfigCacheStore.getInstance().refreshAllConfigCache("test");
        DsgcDaemon.start(List.of("TC_MQ_INST_RES_LOGGING")); // an outbound record queues its instance's update for the daemon
    }

    @AfterAll
    static void stopDaemon() {
        DsgcDaemon.stop();
    }

    /** Runs a statement on the SOA-infra database, where OSB keeps its reporting tables; a query gives its first column. */
    static List<String> soaInfra(String sql) throws Exception {
        // Only the first column of each row is kept. DDL and updates return no result set, so for
        // them the list stays empty.
        List<String> rows = new ArrayList<>();
        try (Connection conn = DSUtils.getSoaInfraDBConnect(); Statement st = conn.createStatement()) {
            // execute returns true only when the statement produced a result set, as a select
            // does; RUNSCRIPT and delete return false.
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }

    /** A request to proxy /osbt/order as OSB's HTTP transport hands it to the pipeline. */
    static MessageContext message(String id) throws Exception {
        // Request headers carry reqFrom SHOP; the first test expects SHOP as REQ_FROM in the
        // instance row.
        TransportInfo transport = new TransportInfo("/osbt/order", TransportInfo.Mode.REQUEST_RESPONSE, QualityOfService.BEST_EFFORT,
                new RequestMetaData("utf-8", Map.of("reqFrom", "SHOP")), new ResponseMetaData("utf-8"));
        // The id given here becomes the TRACK_ID that the tests later query for, such as OSBT-1.
        MessageContext ctx = new MessageContext(id, new InboundEndpoint("ProxyService$OsbT$order", new ServiceInfo(null, "create"), transport),
                XmlObject.Factory.parse("<soapenv:Header " + SOAP + "/>"), XmlObject.Factory.parse("<soapenv:Body " + SOAP + "><order>1</order></soapenv:Body>"));
        ctx.setVariableValue("sn", "OSBT01");
        return ctx;
    }

    /** Runs a Report action with the request selector in the request pipeline, then with the response selector in the response pipeline. */
    static Message report(MessageContext ctx, String requestSelector, String responseSelector) throws Exception {
        Ref pipeline = new Ref("ProxyService", "OsbT", "order");
        // The selector is wrapped in single quotes to make it a string literal, so "SOB:wmsMsg" is
        // sent as 'SOB:wmsMsg'.
        new CustReportRuntimeStep(null, null, new ExpressionExecutor("'" + requestSelector + "'"))
                .processMessage(ctx, new PipelineContext(PipelineState.REQUEST, pipeline, "PipelinePairNode1", "request", "log"));
        // The response-state step sees this body instead of the request's order.
        ctx.setBody(XmlObject.Factory.parse("<soapenv:Body " + SOAP + "><rtnCode>0</rtnCode></soapenv:Body>"));
        new CustReportRuntimeStep(null, null, new ExpressionExecutor("'" + responseSelector + "'"))
                .processMessage(ctx, new PipelineContext(PipelineState.RESPONSE, pipeline, "PipelinePairNode1", "response", "log"));
        ReportingDataManager rdm = ReportingDataManager.getManager();
        // The first queued message is the request step's, and its data is asserted null, so the
        // whole record reaches the queue only with the response step.
        assertNull(CustReportHandler.covertJMSMessageToRpt(rdm.receive(1000)).getDataValue()); // the request's report is empty
        // The response step's message, which the callers resolve or pass to the MDB.
        return rdm.receive(1000);
    }

    /** Stores a report message as the daemon's report consumer does. */
    static void resolve(Message msg) throws Exception {
        // The data arrives compressed because OSBT01 is marked LOG_COMPRESS '1'; it is replaced in
        // place by its decompressed text.
        ReportMsgEntity rpt = CustReportHandler.covertJMSMessageToRpt(msg);
        rpt.setDataValue(MsgCompressUtil.deCompress(rpt.getDataValue()));
        // Checks that the decompressed record ends with its closing esbLog tag before it is
        // stored; the failure message shows the whole text.
        assertTrue(rpt.getDataValue().endsWith("</esbLog>"), rpt.getDataValue());
        // resolverReportMsg must report success, or the rows the assertions below look for would
        // be missing.
        assertTrue(LoggingResolverUtils.resolverReportMsg(rpt));
    }

    @Test
    void reportStepBuildsOneRecordPerCallThatTheResolversStore() throws Exception {
        resolve(report(message("OSBT-1"), "INST", "INST_RES"));
        // Takes the first instance row of track OSBT-1, written by the INST/INST_RES pair just
        // resolved.
        Map<String, Object> inst = TestDb.query("select IB_URI, REQ_FROM, INST_STATUS, INVOKE_RESULT from DSGC_LOG_INSTANCE where TRACK_ID = 'OSBT-1'").get(0);
        // The four columns are joined with "|": URI /osbt/order from the transport, REQ_FROM SHOP
        // from the header, INST_STATUS 1 and INVOKE_RESULT 0.
        assertEquals("/osbt/order|SHOP|1|0", inst.get("IB_URI") + "|" + inst.get("REQ_FROM") + "|" + inst.get("INST_STATUS") + "|" + inst.get("INVOKE_RESULT"));

        // Same track id OSBT-1, so the outbound records join the instance already stored.
        MessageContext ctx = message("OSBT-1");
        // Only the URI of the outbound TransportInfo is given; the mode, quality of service and
        // metadata are null.
        ctx.setOutbound(new OutboundEndpoint("BusinessService$OsbT$erp", new ServiceInfo(null, "post"),
                new TransportInfo("http://127.0.0.1/erp", null, null, null, null)));
        // toSystem is set to ERP for the first outbound pair and to WMS for the second; the query
        // below groups the rows by SEND_TO.
        ctx.setVariableValue("toSystem", "ERP");
        resolve(report(ctx, "OB", "OB_RES"));
        ctx.setVariableValue("toSystem", "WMS");
        ctx.setVariableValue("wmsMsg", XmlObject.Factory.parse("<stock>2</stock>"));
        // Both selectors carry the suffix :wmsMsg, the name of the variable set just above.
        resolve(report(ctx, "SOB:wmsMsg", "SOB_RES:wmsMsg"));
        // One outbound row per call, ordered by SEND_TO: "ERP:1 WMS:1" means exactly one row for
        // each system, each with STATUS 1.
        assertEquals("ERP:1 WMS:1", TestDb.query("select listagg(SEND_TO || ':' || STATUS, ' ') within group (order by SEND_TO) S"
                + " from DSGC_LOG_OUTBOUND where TRACK_ID = 'OSBT-1'").get(0).get("S"));
    }

    @Test
    void reportStepLabelsPassThroughAndDomainSwitch() throws Exception {
        MessageContext ctx = message("OSBT-3");
        ctx.setVariableValue("doc", XmlObject.Factory.parse("<doc>7</doc>"));
        // A pipeline context with no Ref, node, stage or action, only the request state.
        PipelineContext pc = new PipelineContext(PipelineState.REQUEST, null, null, null, null);
        ReportingDataManager rdm = ReportingDataManager.getManager();
        // a selector that names no builder is reported as given, an XML payload as XML; keys become labels
        new CustReportRuntimeStep(new String[] { "sn", "none" }, new ExpressionExecutor[] { new ExpressionExecutor("$sn"), new ExpressionExecutor("$none") },
                new ExpressionExecutor("'hello'")).processMessage(ctx, pc);
        // An XmlObject payload, reported as XML rather than as text.
        new CustReportRuntimeStep(null, null, new ExpressionExecutor("$doc")).processMessage(ctx, pc);
        ReportMessage text = (ReportMessage) ((ObjectMessage) rdm.receive(1000)).getObject();
        assertEquals("hello sn=OSBT01;none=", text.getStrPayload() + " " + ((MessagecontextDocument) text.getMetadata()).getMessagecontext().getLabels());
        Message xml = rdm.receive(1000);
        // The XML report carries REPORTINGDATATYPE 2 as a JMS int property.
        assertEquals(2, xml.getIntProperty("REPORTINGDATATYPE"));
        // a response record without its request's open record reports nothing
        new CustReportRuntimeStep(null, null, new ExpressionExecutor("'OB_RES'")).processMessage(ctx, pc);
        // A message is still queued, but its payload is null.
        assertNull(((ReportMessage) ((ObjectMessage) rdm.receive(1000)).getObject()).getStrPayload());
        // The repository is shared by every test, so the finally block turns domain reporting back
        // on even if an assertion fails.
        GlobalOperationsRepository.get().setDomainReportingEnabled(false);
        try {
            // processMessage still returns true with reporting off.
            assertTrue(new CustReportRuntimeStep(null, null, new ExpressionExecutor("'hello'")).processMessage(ctx, pc));
            // Nothing is queued, so a short receive returns null.
            assertNull(rdm.receive(100));
        } finally {
            GlobalOperationsRepository.get().setDomainReportingEnabled(true);
        }
    }

    /**
     * The SOA-infra attribute rows for this test's proxy URI; the MDB test counts them to see
     * whether a call added a row.
     */
    static final String STOCK_ROWS = "select MSG_GUID from WLI_QS_REPORT_ATTRIBUTE where INBOUND_SERVICE_URI = '/osbt/order'";

    @Test
    void reportingMdbSendsOrStoresTheReportOrLeavesItToTheStockPath() throws Exception {
        // madeTables is true only when the count of tables named WLI_QS_REPORT_DATA comes back as
        // "0". It then decides both the schema load here and which cleanup runs in finally.
        boolean madeTables = soaInfra("select count(*) from information_schema.tables where table_name = 'WLI_QS_REPORT_DATA'").equals(List.of("0"));
        if (madeTables) {
            soaInfra("RUNSCRIPT FROM 'classpath:db/schema.sql'");
        }
        // report consumes the request's message and returns the response's; the same message is
        // handed to the MDB three times below.
        Message msg = report(message("OSBT-2"), "INST", "INST_RES");
        try {
            // asynchronous (the default) without Kafka: not handled, the stock MDB stores it in OSB's reporting tables
            new CustReportingMDB().onMessage(msg);
            // One attribute row joined to its data row, with state RESPONSE, shows that the stock
            // path stored the report.
            assertEquals(List.of("/osbt/order RESPONSE"), soaInfra("select a.INBOUND_SERVICE_URI || ' ' || a.STATE from WLI_QS_REPORT_ATTRIBUTE a"
                    + " join WLI_QS_REPORT_DATA d on d.MSG_GUID = a.MSG_GUID where a.INBOUND_SERVICE_URI = '/osbt/order'"));
            // That first pass left the DSGC instance table untouched for OSBT-2.
            assertTrue(TestDb.query("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'OSBT-2'").isEmpty());

            SystemEnvConstants.KAFKA_SERVER_LIST = KafkaBroker.start(); // REPORT_KAFKA_SERVER_LIST set: handled once Kafka has it
            // The sender flag is true only around this one call and is reset right after it, so
            // later steps run without it.
            MQSender.SENDER_INIT_SUCCESS = true;
            new CustReportingMDB().onMessage(msg);
            MQSender.SENDER_INIT_SUCCESS = false;
            // Still the one row from the first pass, so this call added no second row to the stock
            // tables.
            assertEquals(1, soaInfra(STOCK_ROWS).size()); // not left to the stock path

            SystemEnvConstants.RPTMSG_HANDLE_WAY_ASYN = false; // REPORT_HANDLE_ASYN_WAY=false
            new CustReportingMDB().onMessage(msg);
            // In synchronous mode the MDB's handling leaves exactly one instance row for OSBT-2
            // with INST_STATUS 1.
            assertEquals(1, TestDb.query("select 1 from DSGC_LOG_INSTANCE where TRACK_ID = 'OSBT-2' and INST_STATUS = '1'").size());
            assertEquals(1, soaInfra(STOCK_ROWS).size());
        } finally {
            // Puts back every static switch this test changed, so other tests see the default
            // asynchronous mode and no Kafka.
            SystemEnvConstants.RPTMSG_HANDLE_WAY_ASYN = true;
            MQSender.SENDER_INIT_SUCCESS = false;
            SystemEnvConstants.KAFKA_SERVER_LIST = null;
            // Drops the whole SOA-infra schema only if this test created it; otherwise it deletes
            // just the rows for /osbt/order.
            soaInfra(madeTables ? "DROP ALL OBJECTS" : "delete from WLI_QS_REPORT_ATTRIBUTE where INBOUND_SERVICE_URI = '/osbt/order'");
        }
    }

    /** A request to /osbt/order as WebLogic's security framework hands it to the access decision. */
    static boolean decide(AuthenticatedSubject subject, Resource resource) {
        // The handler carries the proxy URI, a SOAPAction header of create and an X-Forwarded-For
        // header.
        SecurityProviderMessageContextHandler handler = new SecurityProviderMessageContextHandler(
                new TransportMessageContext(URI.create("/osbt/order")), Map.of("SOAPAction", "create", "X-Forwarded-For", "10.0.0.9"));
        return CustAccessController.doAccessControl(subject, resource, handler);
    }

    /** The same request as OSB's dispatcher hands it over, the user authenticated by the message. */
    static boolean dispatch(AuthenticatedSubject messageSubject) {
        // No headers here; the operation create comes through DispatchOptions instead of a
        // SOAPAction header.
        SecurityProviderMessageContextHandler handler = new SecurityProviderMessageContextHandler(
                new TransportMessageContext(URI.create("/osbt/order")), Map.of());
        // The transport subject is anonymous and the message subject is the one under test.
        ProxySecurityContext security = new ProxySecurityContext(handler, AuthenticatedSubject.ANON, messageSubject);
        return CustAccessController.doAccessControl(new ALSBProxyServiceResource(),
                new DispatchContext(new DispatchOptions("create", Map.of(ProxySecurityContext.class.getName(), security))));
    }

    @Test
    void accessControllerPassesAnonymousAndDecidesUsersByTheProxysAcl() throws Exception {
        // The URI row and the ACL row for SHOP are added here, after the other tests have run with
        // OSBT01 alone.
        TestDb.update("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI, SOAP_OPER) values ('OSBT01', '/osbt/order', 'create')");
        TestDb.update("insert into DSGC_SERV_ACL (SERV_NO, ACCESS_USER) values ('OSBT01', 'SHOP')");
        // Reloads only the SERVICE_ACCESS_CFG part of the cache, so the new URI and ACL rows take
        // effect.
        ConfigCacheStore.getInstance().refreshSpecifyConfig("SERVICE_ACCESS_CFG", "test");
        Resource proxy = new ALSBProxyServiceResource();
        // Anonymous passes, listed user SHOP passes and unlisted CRM is refused, joined as "true
        // true false".
        assertEquals("true true false", decide(AuthenticatedSubject.ANON, proxy) + " " + decide(new AuthenticatedSubject("SHOP"), proxy) + " "
                + decide(new AuthenticatedSubject("CRM"), proxy));
        assertTrue(decide(new AuthenticatedSubject("CRM"), new Resource() { })); // only proxy services are checked
        // The dispatcher entry point gives the same three answers when the user comes from the
        // message subject.
        assertEquals("true true false", dispatch(AuthenticatedSubject.ANON) + " " + dispatch(new AuthenticatedSubject("SHOP")) + " "
                + dispatch(new AuthenticatedSubject("CRM")));
        assertFalse(CustAccessController.doAccessControl(proxy, new DispatchContext(null))); // a context that cannot be read is refused
    }
}
