package com.minedex.dsgc.sap;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.sap.bean.SapConfiguration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

/**
 * Example of the SAP RFC library (README): checks and stores a connection to the SAP system at the
 * host given (default localhost, where the JCo stand-in's SAP system answers), syncs its RFC list
 * into DSGC_SAP_FUNC and prints the XSD of the RFC Z_GET_CUSTOMER.
 */
public class SapExample {

    public static void main(String[] args) throws Exception {
        // the shipped tables in the database of DSGC_DB_URL (made before any project class reads it)
        try (Connection conn = DriverManager.getConnection(System.getenv("DSGC_DB_URL"), System.getenv("DSGC_DB_USER"), "");
             Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
        }
        SapConfiguration cfg = new SapConfiguration();
        cfg.setConnName("DEMO_SAP");
        // The host is the first argument, if one is given.
        cfg.setHost(args.length > 0 ? args[0] : "localhost");
        cfg.setSysnr("00");
        cfg.setClient("100");
        cfg.setUser("RFC_USER");
        cfg.setPassword("init1234");
        cfg.setLang("ZH");

        RtnMsgBean rmb = SapUtils.vaildSapConnInfo("demo", cfg);
        System.out.println("连接检查：" + rmb.getRtnCode());
        // On failure the message is Base64-encoded UTF-8, and the return skips the sync.
        if (!rmb.getRtnCodeIsSuccess()) {
            System.out.println(new String(Base64.getDecoder().decode(rmb.getRtnMsg()), StandardCharsets.UTF_8));
            return;
        }
        System.out.println("同步RFC：" + SapUtils.syncRfcFromSap("demo", "DEMO_SAP"));
        // Reads back the connection that vaildSapConnInfo stored under DEMO_SAP.
        SapClient client = SapClient.connect(SapUtils.getSapConnInfoByName("DEMO_SAP"));
        System.out.println(client.getRfcXsd("Z_GET_CUSTOMER"));
    }
}
