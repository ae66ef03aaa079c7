package com.minedex.dsgc.mule;

import com.alibaba.fastjson.JSON;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.logging.entitys.BusCountEntity;
import com.minedex.dsgc.mule.processor.FormatPayloadProcessor;
import com.minedex.dsgc.mule.processor.RefreshCacheProcessor;
import com.minedex.dsgc.mule.processor.RequestSignProcessor;
import com.minedex.dsgc.mule.security.SecurityHandler;
import com.minedex.dsgc.mule.util.BusDataUtil;

import java.sql.Connection;
import java.sql.DriverManager;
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
 * started) and, as an HTTP-listener flow would, builds the events and messages with mule-core's
 * own classes, then runs a request for the demo service /demo/order through SecurityHandler (as
 * the flow's MEL would) and the plug-in's processors, and records the request's bus count.
 */
public class MuleExample {

    private static MuleContext context;

    /**
     * An event of the flow "demo": a message with the payload and the inbound properties an HTTP
     * listener sets.
     */
    public static synchronized MuleEvent event(Object payload, Map<String, Object> inbound) throws Exception {
        if (context == null) {
            // the context's transaction logs go below target/, not into the working directory
            System.setProperty("mule.workingDirectory", "target/mule");
            context = new DefaultMuleContextFactory().createMuleContext();
        }
        DefaultMuleMessage message = new DefaultMuleMessage(payload, inbound, null, null, context);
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
        if (userAndPassword != null) {
            inbound.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes()));
        }
        return inbound;
    }

    public static void main(String[] args) throws Exception {
        // the shipped tables and config rows in the database of DSGC_DB_URL, and the demo service:
        // /demo/order, checked (private), user ERP allowed
        try (Connection conn = DriverManager.getConnection(System.getenv("DSGC_DB_URL"), System.getenv("DSGC_DB_USER"), "");
             Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:db/data.sql'");
            st.execute("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, SERV_ENABLE, SHARE_TYPE) values ('DEMO01', 'Demo order', 'Y', 'private')");
            st.execute("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI) values ('DEMO01', '/demo/order')");
            st.execute("insert into DSGC_SERV_ACL (SERV_NO, ACCESS_USER) values ('DEMO01', 'ERP')");
            st.execute("insert into DSGC_USER (USER_ID, USER_PD) values ('ERP', 'erp-pd'), ('CRM', 'crm-pd')");
        }
        Map<String, Object> order = new HashMap<>();
        order.put("orderNo", "SO-1001");
        order.put("T$INDT", 0L);
        List<Map<String, String>> lines = new ArrayList<>();
        Map<String, String> line = new HashMap<>();
        line.put("item", "A-01");
        lines.add(line);
        order.put("data", lines);

        for (String user : new String[] {"ERP:erp-pd", "ERP:wrong", "CRM:crm-pd", null}) {
            MuleEvent request = event(new HashMap<>(order), httpRequest("/demo/order", user));
            try {
                SecurityHandler.doSecurityCheck(new MessageContext(request.getMessage()), "0");
                System.out.println("安全检查 " + user + "：通过");
            } catch (Exception e) {
                System.out.println("安全检查 " + user + "：" + e.getClass().getSimpleName());
            }
        }

        MuleEvent request = event(order, httpRequest("/demo/order", "ERP:erp-pd"));
        FormatPayloadProcessor format = new FormatPayloadProcessor();
        format.setFormatDateStr("T$INDT");
        format.setBodyType(2);
        System.out.println("格式化：" + format.process(request).getMessage().getPayload());
        System.out.println("签名：" + new RequestSignProcessor("demo-secret").process(request).getMessage().getPayload());

        request.setFlowVariable("bsCnt", "2");
        Map<String, String> param = new HashMap<>();
        param.put("uri", "/demo/order");
        String busCnt = BusDataUtil.getBusCntData(request, param, "SAP");
        System.out.println("记录总线次数：" + BusDataUtil.recordBsCount(JSON.parseObject(busCnt, BusCountEntity.class)));

        RefreshCacheProcessor refresh = new RefreshCacheProcessor();
        refresh.setSpyCacheItem("ALL");
        refresh.setUser("demo");
        RtnMsgBean rtn = (RtnMsgBean) refresh.process(event("", new HashMap<>())).getMessage().getPayload();
        System.out.println("刷新缓存：" + rtn.getRtnCode() + " " + rtn.getRtnMsg());
        context.dispose();
    }
}
