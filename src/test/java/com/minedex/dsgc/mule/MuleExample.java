package com.minedex.dsgc.mule;

import com.alibaba.fastjson.JSON;
import com.minedex.dsgc.boot.DsgcDaemon;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.logging.entitys.BusCountEntity;
import com.minedex.dsgc.mq.AmqpBroker;
import com.minedex.dsgc.mule.processor.FormatPayloadProcessor;
import com.minedex.dsgc.mule.processor.MuleMsgProcessor;
import com.minedex.dsgc.mule.processor.RefreshCacheProcessor;
import com.minedex.dsgc.mule.processor.RequestSignProcessor;
import com.minedex.dsgc.mule.security.SecurityHandler;
import com.minedex.dsgc.mule.util.BusDataUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.el.context.MessageContext;

/**
 * Example of the Mule plug-in (README): does the Mule host's part. It makes a Mule context (not
 * started) and, as an HTTP-listener flow of the demo service /demo/order would, builds the events
 * and messages with mule-core's own classes and calls SecurityHandler (as the flow's MEL would),
 * each processor and BusDataUtil; the daemon's TC_RABBIT_LOGGING stores the flow's logs.
 */
public class MuleExample {

    private static MuleContext context;

    /**
     * An event of the flow "demo": a message with the payload and the inbound properties an HTTP
     * listener sets.
     */
    public static synchronized MuleEvent event(Object payload, Map<String, Object> inbound) throws Exception {
        // One context, created on first use and never started, serves all events.
        if (context == null) {
            // the context's transaction logs go below target/, not into the working directory
            System.setProperty("mule.workingDirectory", "target/mule");
            context = new DefaultMuleContextFactory().createMuleContext();
        }
        // The inbound map becomes the message's inbound properties; no outbound properties or
        // attachments are given.
        DefaultMuleMessage message = new DefaultMuleMessage(payload, inbound, null, null, context);
        // REQUEST_RESPONSE, as for an HTTP listener. Each event gets a new Flow named "demo" on
        // the shared context.
        return new DefaultMuleEvent(message, MessageExchangePattern.REQUEST_RESPONSE, new Flow("demo", context));
    }

    /** The inbound properties of an HTTP request to path from user:password. */
    public static Map<String, Object> httpRequest(String path, String userAndPassword) {
        Map<String, Object> inbound = new HashMap<>();
        inbound.put("http.listener.path", path);
        inbound.put("http.request.path", path);
        inbound.put("http.method", "POST");
        inbound.put("http.remote.address", "/127.0.0.1:50123");
        inbound.put("content-type", "application/json");
        inbound.put("host", "localhost:8081");
        // A null user leaves out the Authorization header. The Basic value encodes the bytes in
        // the platform charset.
        if (userAndPassword != null) {
            inbound.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes()));
        }
        return inbound;
    }

    public static void main(String[] args) throws Exception {
        // Pins the JDK's built-in Xerces SAX parser, whatever other parser is on the classpath.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        // the shipped tables and config rows in the database of DSGC_DB_URL; the demo service
        // /demo/order (checked, user ERP allowed); RabbitMQ: the tests' AMQP broker on 127.0.0.1,
        // read by the daemon's TC_RABBIT_LOGGING
        try (Connection conn = DriverManager.getConnection(System.getenv("DSGC_DB_URL"), System.getenv("DSGC_DB_USER"), "");
             Statement st = conn.createStatement()) {
            // The schema runs before data.sql, whose rows need its tables.
            st.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:db/data.sql'");
            st.execute("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, SERV_ENABLE, SHARE_TYPE, BODY_STORE_TYPE, LOG_COMPRESS) values ('DEMO01', 'Demo order', 'Y', 'private', 'DB', '1')");
            st.execute("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI) values ('DEMO01', '/demo/order')");
            st.execute("insert into DSGC_SERV_ACL (SERV_NO, ACCESS_USER) values ('DEMO01', 'ERP')");
            st.execute("insert into DSGC_USER (USER_ID, USER_PD) values ('ERP', 'erp-pd'), ('CRM', 'crm-pd')");
            try (PreparedStatement ps = conn.prepareStatement("insert into FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE) values"
                    + " ('RabbitMQ_Host', '127.0.0.1'), ('RabbitMQ_Port', ?), ('RabbitMQ_Username', 'guest'), ('RabbitMQ_Password', 'guest')")) {
                ps.setString(1, AmqpBroker.start() + "");
                ps.executeUpdate();
            }
            st.execute("insert into DSGC_CONTROLLER_CFG (CTLR_CODE, CTLR_NAME, ST_LIMIT, TASK_LIMIT, ST_TIMEOUT, FORCE_WAIT, SLEEP_TIME, LAST_UPDATE_DATE)"
                    + " values ('TC_RABBIT_LOGGING', 'Mule logs', 1, 1, 60000, 'N', 500, SYSDATE)");
        }
        ControllerCacheUtils.loadControllerCfgFromDB();
        DsgcDaemon.start(List.of("TC_RABBIT_LOGGING", "TC_MQ_INST_RES_LOGGING"));

        // the flow's security check (MEL: SecurityHandler.doSecurityCheck(message, '0'))
        for (String user : new String[] {"ERP:wrong", "CRM:crm-pd", null, "ERP:erp-pd"}) {
            MuleEvent request = event("", httpRequest("/demo/order", user));
            try {
                SecurityHandler.doSecurityCheck(new MessageContext(request.getMessage()), "0");
                System.out.println("安全检查 " + user + "：通过");
            } catch (Exception e) {
                System.out.println("安全检查 " + user + "：" + e.getClass().getSimpleName());
            }
        }

        // a request of ERP through the flow: logged (INST), converted to a map, its dates formatted,
        // signed, sent to SAP (OB) and answered (OB_RES, INST_RES)
        Map<String, Object> order = new HashMap<>();
        order.put("orderNo", "SO-1001");
        // The date field named in setFormatDateStr below, given as epoch millis.
        order.put("T$INDT", 0L);
        // A mutable copy, since List.of is immutable.
        order.put("data", new ArrayList<>(List.of(Map.of("item", "A-01"))));
        MuleEvent request = event(JSON.toJSONString(order), httpRequest("/demo/order", "ERP:erp-pd"));
        log(request, "INST");
        // INST is logged with the JSON text. The processors below then get the map, and the
        // payload is turned back into JSON before OB.
        request.getMessage().setPayload(order);
        FormatPayloadProcessor format = new FormatPayloadProcessor();
        format.setFormatDateStr("T$INDT");
        format.setBodyType(2);
        System.out.println("格式化：" + format.process(request).getMessage().getPayload());
        System.out.println("签名：" + new RequestSignProcessor("demo-secret").process(request).getMessage().getPayload());
        request.getMessage().setPayload(JSON.toJSONString(request.getMessage().getPayload()));
        log(request, "OB");
        request.getMessage().setPayload("{\"rtnCode\":\"0\"}");
        log(request, "OB_RES");
        log(request, "INST_RES");

        // The flow variable is a string, as a flow would set it.
        request.setFlowVariable("bsCnt", "2");
        String busCnt = BusDataUtil.getBusCntData(request, new HashMap<>(), "SAP");
        System.out.println("记录总线次数：" + BusDataUtil.recordBsCount(JSON.parseObject(busCnt, BusCountEntity.class)));

        RefreshCacheProcessor refresh = new RefreshCacheProcessor();
        refresh.setSpyCacheItem("ALL");
        refresh.setUser("demo");
        // The processor puts a RtnMsgBean as the payload, hence the cast.
        RtnMsgBean rtn = (RtnMsgBean) refresh.process(event("", new HashMap<>())).getMessage().getPayload();
        System.out.println("刷新缓存：" + rtn.getRtnCode() + " " + rtn.getRtnMsg());

        String sql = "select TRACK_ID, SERV_NO, IB_URI, ACCESS_USER, INST_STATUS, BIZ_STATUS_DTL from DSGC_LOG_INSTANCE where INST_STATUS is not null";
        try (Connection conn = DriverManager.getConnection(System.getenv("DSGC_DB_URL"), System.getenv("DSGC_DB_USER"), "");
             Statement st = conn.createStatement()) {
            // Waits up to 50 × 200 ms = 10 s for the daemon to store a row, then prints the first
            // one found.
            for (int i = 0; i < 50; i++) {
                try (ResultSet rs = st.executeQuery(sql)) {
                    if (rs.next()) {
                        System.out.println("DSGC_LOG_INSTANCE：" + rs.getString(1) + " | " + rs.getString(2) + " | " + rs.getString(3) + " | "
                                + rs.getString(4) + " | " + rs.getString(5) + " | " + rs.getString(6));
                        break;
                    }
                }
                Thread.sleep(200);
            }
        }
        // The daemon stops before the context is disposed. System.exit also runs the brokers'
        // shutdown hooks.
        DsgcDaemon.stop();
        context.dispose();
        System.exit(0);
    }

    /** The flow's logging step of the stage (MuleMsgProcessor, stage and target system set). */
    public static void log(MuleEvent event, String stage) throws Exception {
        // A new processor per call, with the stage and target system SAP.
        MuleMsgProcessor processor = new MuleMsgProcessor();
        processor.setStage(stage);
        processor.setToSystem("SAP");
        processor.process(event);
    }
}
