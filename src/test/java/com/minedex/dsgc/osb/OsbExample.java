/*
 * Runs the OSB plug-in's reporting and access-control path once in a single JVM and prints what
 * each step left behind. main loads the schema and data scripts into the database named by
 * DSGC_DB_URL, adds service DEMO01 with its URI and ACL rows, and refreshes the config cache so
 * later lookups can see them. It then runs the report step twice on one MessageContext, first in
 * request state with selector INST and then in response state with INST_RES. It reads both report
 * messages, passes the second to CustReportingMDB and prints the rows written. Last, it asks
 * CustAccessController about three subjects.
 */
package com.minedex.dsgc.osb;

import com.bea.wli.config.Ref;
import com.bea.wli.reporting.ReportingDataManager;
import com.bea.wli.reporting.jmsprovider.runtime.ReportMessage;
import com.bea.wli.sb.context.InboundEndpoint;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.context.ServiceInfo;
import com.bea.wli.sb.context.TransportInfo;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.bea.wli.sb.pipeline.PipelineContext.PipelineState;
import com.bea.wli.sb.security.ALSBProxyServiceResource;
import com.bea.wli.sb.security.spi.SecurityProviderMessageContextHandler;
import com.bea.wli.sb.services.dispatcher.QualityOfService;
import com.bea.wli.sb.stages.expressions.ExpressionExecutor;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.ResponseMetaData;
import com.bea.wli.sb.transports.TransportMessageContext;
import com.minedex.dsgc.boot.DsgcDaemon;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.osb.rpt.CustReportRuntimeStep;
import com.minedex.dsgc.osb.rpt.CustReportingMDB;
import com.minedex.dsgc.osb.security.CustAccessController;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.xmlbeans.XmlObject;

import weblogic.security.SubjectUtils;
import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Example of the OSB plug-in (README), doing the host's part with the OSB stand-ins of stubs/: a
 * proxy service /demo/order whose pipeline runs the report step with the selector INST on the
 * request and INST_RES on the response; the reporting MDB gets the report message; the access
 * controller decides on three callers. Service DEMO01 (user SHOP may call it) is made in the
 * database of DSGC_DB_URL.
 */
public class OsbExample {

    /**
     * Namespace declaration added to every soapenv element passed to XmlObject.Factory.parse,
     * because a soapenv prefix with no binding would fail to parse.
     */
    static final String SOAP = "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"";

    public static void main(String[] args) throws Exception {
        // Sets the JAXP system property so that SAXParserFactory.newInstance returns the JDK's
        // built-in Xerces factory, whatever other parsers the classpath holds.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        // URL and user come from the environment; try-with-resources closes the statement and
        // connection before the daemon is stopped.
        try (Connection conn = DriverManager.getConnection(System.getenv("DSGC_DB_URL"), System.getenv("DSGC_DB_USER"), "");
             Statement st = conn.createStatement()) {
            // H2's RUNSCRIPT loads the schema from the classpath and must run before data.sql,
            // whose rows need the tables.
            st.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:db/data.sql'");
            // DEMO01 is marked LOG_COMPRESS '1'. Below, the response report's payload is passed
            // through MsgCompressUtil.deCompress, while the request's payload is printed as is.
            st.execute("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, BODY_STORE_TYPE, BIZ_RESOLVE, LOG_COMPRESS) values ('DEMO01', 'order', 'DB', 'N', '1')");
            // Maps inbound URI /demo/order and SOAP operation create to DEMO01; the access check
            // at the end sends the same URI and SOAPAction.
            st.execute("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI, SOAP_OPER) values ('DEMO01', '/demo/order', 'create')");
            // SHOP is the only user listed for DEMO01; of the three subjects checked at the end,
            // CRM is not listed.
            st.execute("insert into DSGC_SERV_ACL (SERV_NO, ACCESS_USER) values ('DEMO01', 'SHOP')");
            // Must follow the inserts, or the cache would still hold the configuration read before
            // DEMO01 existed.
            ConfigCacheStore.getInstance().refreshAllConfigCache("demo");
            if (!SystemEnvConstants.RPTMSG_HANDLE_WAY_ASYN) {
                // REPORT_HANDLE_ASYN_WAY=false: the MDB's resolvers hand instance updates to the daemon's INST_RES_QUEUE,
                // read by its TC_MQ_INST_RES_LOGGING, both running in the server's JVM
                DsgcDaemon.start(List.of("TC_MQ_INST_RES_LOGGING"));
            }

            // the report step, on the request and then on its response
            TransportInfo transport = new TransportInfo("/demo/order", TransportInfo.Mode.REQUEST_RESPONSE, QualityOfService.BEST_EFFORT,
                    new RequestMetaData("utf-8", Map.of("reqFrom", "SHOP")), new ResponseMetaData("utf-8"));
            // The track id is "DEMO-" plus the current milliseconds, so repeated runs write
            // distinct TRACK_IDs into DSGC_LOG_INSTANCE.
            MessageContext ctx = new MessageContext("DEMO-" + System.currentTimeMillis(), new InboundEndpoint("ProxyService$Demo$order",
                    new ServiceInfo(null, "create"), transport), XmlObject.Factory.parse("<soapenv:Header " + SOAP + "/>"),
                    XmlObject.Factory.parse("<soapenv:Body " + SOAP + "><order><orderNo>A1</orderNo></order></soapenv:Body>"));
            // Context variable sn holds the service number; the same MessageContext goes to both
            // report steps.
            ctx.setVariableValue("sn", "DEMO01");
            // One Ref (type, project, name) serves both pipeline contexts, so both records belong
            // to the same proxy pipeline.
            Ref pipeline = new Ref("ProxyService", "Demo", "order");
            // The selector is a quoted string literal, so the expression yields the text INST; the
            // two nulls give the step no label keys and no label expressions.
            new CustReportRuntimeStep(null, null, new ExpressionExecutor("'INST'"))
                    .processMessage(ctx, new PipelineContext(PipelineState.REQUEST, pipeline, "PipelinePairNode1", "request", "log"));
            // The body is swapped between the two steps, so the response step sees rtnCode 0 and
            // rtnMsg done instead of the order.
            ctx.setBody(XmlObject.Factory.parse("<soapenv:Body " + SOAP + "><rtnCode>0</rtnCode><rtnMsg>done</rtnMsg></soapenv:Body>"));
            new CustReportRuntimeStep(null, null, new ExpressionExecutor("'INST_RES'"))
                    .processMessage(ctx, new PipelineContext(PipelineState.RESPONSE, pipeline, "PipelinePairNode1", "response", "log"));
            // Reports are taken in the order the steps queued them: first the request's, then the
            // response's.
            ReportingDataManager rdm = ReportingDataManager.getManager();
            // The matching test expects the request's report to carry no data, so this line is
            // expected to print null.
            System.out.println("请求的报告：" + ((ReportMessage) ((ObjectMessage) rdm.receive(1000)).getObject()).getStrPayload());
            // Kept as a Message and not only printed, because the reporting MDB below takes the
            // JMS message itself.
            Message report = rdm.receive(1000);
            System.out.println("响应的报告：" + MsgCompressUtil.deCompress(((ReportMessage) ((ObjectMessage) report).getObject()).getStrPayload()));

            // the reporting MDB
            new CustReportingMDB().onMessage(report);
            // Shows the instance row that the MDB's handling wrote for the demo track id.
            print(st, "DSGC_LOG_INSTANCE：", "select TRACK_ID, SERV_NAME, IB_URI, REQ_FROM, INST_STATUS, INVOKE_RESULT, RESULTS from DSGC_LOG_INSTANCE");
            print(st, "WLI_QS_REPORT_ATTRIBUTE：", "select MSG_GUID, INBOUND_SERVICE_URI, INBOUND_OPERATION, STATE from WLI_QS_REPORT_ATTRIBUTE");

            // the access controller
            for (AuthenticatedSubject subject : new AuthenticatedSubject[] { AuthenticatedSubject.ANON, new AuthenticatedSubject("SHOP"),
                    new AuthenticatedSubject("CRM") }) {
                // The handler carries the proxy URI and a SOAPAction header of create, matching
                // the DSGC_SERVICES_URI row added above.
                SecurityProviderMessageContextHandler handler = new SecurityProviderMessageContextHandler(
                        new TransportMessageContext(URI.create("/demo/order")), Map.of("SOAPAction", "create"));
                // Prints each subject's user name next to the controller's boolean decision.
                System.out.println("访问控制 " + SubjectUtils.getUsername(subject) + "："
                        + CustAccessController.doAccessControl(subject, new ALSBProxyServiceResource(), handler));
            }
        }
        // Runs after the try block has closed the database connection.
        DsgcDaemon.stop();
        // System.exit ends the JVM even if threads started during the run are still alive.
        System.exit(0);
    }

    /**
     * Prints each row of the query on its own line. The line starts with the title, and the
     * columns follow in order, joined by " | ". getString turns SQL NULL into the text null. For
     * example, a row (DEMO-1, order) under title T prints "TDEMO-1 | order".
     */
    static void print(Statement st, String title, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder(title);
                // JDBC columns are 1-based. The separator is written only before the second and
                // later columns, so no row starts with " | ".
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.append(c > 1 ? " | " : "").append(rs.getString(c));
                }
                System.out.println(row);
            }
        }
    }
}
