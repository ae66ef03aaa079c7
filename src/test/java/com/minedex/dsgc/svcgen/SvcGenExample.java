package com.minedex.dsgc.svcgen;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.ServUriBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example of the service code generator (README): generates the OSB code of a REST service
 * (business service, pipeline, proxy and service account) from its settings, stores it, and prints
 * the stored files, the service's inbound URIs and the OSB customization file; then deploys it to
 * the environment SIT through a deploy profile (built by the configjar stand-in of
 * stubs/oracle_home, deployed to the OSB of the t3 stand-in) and asks that OSB which URIs have no
 * proxy service.
 */
public class SvcGenExample {

    /**
     * Needs DSGC_DB_URL and DSGC_DB_USER in the environment, and stubs/ under the working
     * directory.
     */
    public static void main(String[] args) throws Exception {
        // the JDK's SAX parser, as WebLogic's parser registry hands out (xmlparserv2 would else be picked)
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        // the shipped tables in the database of DSGC_DB_URL (made before any project class reads it)
        try (Connection conn = DriverManager.getConnection(System.getenv("DSGC_DB_URL"), System.getenv("DSGC_DB_USER"), "");
             Statement st = conn.createStatement()) {
            // Schema first, then data: data.sql fills the tables the schema creates.
            st.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:db/data.sql'");
            // the environment SIT (its OSB admin server, the t3 stand-in), the user's keys there, the Oracle home
            st.execute("insert into DSGC_ENV_INFO_CFG(ENV_CODE, ENV_NAME, ADMIN_IP, ADMIN_PORT) values('SIT', 'SIT', '127.0.0.1', '7001')");
            // USER_ID demo is the user that deployService and filterNoExistUriInESB are called
            // with below. Its SIT keys come from this row.
            st.execute("insert into DSGC_USER_KS(USER_ID, ENV_CODE, KS_NAME, KS_PASSWD) values('demo', 'SIT', 'weblogic', 'welcome1')");
            try (PreparedStatement ps = conn.prepareStatement("insert into FND_PROPERTIES(PROPERTY_KEY, PROPERTY_VALUE) values('WLS_ORACLE_HOME', ?)")) {
                // Resolved against the working directory at run time, so the stored path is
                // absolute.
                ps.setString(1, new File("stubs/oracle_home").getAbsolutePath());
                ps.executeUpdate();
            }
        }
        TmplCntBean tcb = new TmplCntBean();
        tcb.setSgObjCode("DEMO_REST");
        // Flag 1 selects the REST template, as in the tests.
        tcb.setTmplCodeFlag(1);
        tcb.setServNameCode("Customer");
        tcb.setProjDir("DemoProj");
        tcb.setServDir("Customer");
        tcb.setBsName("Customer");
        tcb.setBsURI("http://crm.example/api/customer");
        tcb.setBsUserName("crm-user");
        tcb.setBsPasswd("crm-pd");
        tcb.setPlName("Customer");
        tcb.setPsName("Customer");
        tcb.setPsUri("/DemoProj/Customer");
        tcb.setProvider("CRM");
        tcb.setNeedUpdStore(true);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("tcb", tcb);

        ServiceGenerate sg = new ServiceGenerate();
        RtnMsgBean rmb = sg.generateServiceCode("demo", "DEMO_REST", paramMap);
        System.out.println("代码生成：" + rmb.getRtnCode() + " " + rmb.getRtnMsg());
        for (CodeFileBean f : sg.getCurrentUsingSvcGenFiles("DEMO_REST")) {
            System.out.println("===== " + f.getFileNamePath() + "\n" + f.getFileContent());
        }
        for (ServUriBean uri : sg.resolveServIBUriList("DEMO_REST")) {
            System.out.println("URI：" + uri.getUriType() + " " + uri.getIbUri());
        }
        System.out.println(sg.generateServiceCustomization("demo", "DEMO_REST", null).getRtnValue1());

        // The returned profile id ties the deploy to SIT and to the SIT backend URI given here.
        String dpId = ServiceGenerate.newOsbRestDeployProfile("demo", "DEMO_REST", "SIT", "SIT",
                "http://crm-sit.example/api/customer", null, new HashMap<>());
        rmb = sg.deployService("demo", "DEMO_REST", dpId, "first deploy");
        System.out.println("部署：" + rmb.getRtnCode() + " " + rmb.getRtnMsg() + " 会话：" + rmb.getRtnValue1());
        // Only /DemoProj/Customer was generated and deployed above.
        System.out.println("SIT中未发布的URI：" + sg.filterNoExistUriInESB("SIT", "demo", List.of("/DemoProj/Customer", "/DemoProj/Order")));
    }
}
