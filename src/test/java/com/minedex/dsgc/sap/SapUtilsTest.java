/*
 * Tests SapUtils and SapClient against the in-memory SAP system that answers at localhost in the
 * test setup. They cover the connection check, which stores only reachable systems, the RFC list
 * sync with its result codes, and the XSD built for an RFC. The tests share the test database
 * through TestDb and use T9-prefixed names so their rows stay apart.
 */
package com.minedex.dsgc.sap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.sap.bean.SapConfiguration;

import java.io.StringReader;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SAP jobs against the JCo stand-in's in-memory SAP system (at localhost). */
class SapUtilsTest {

    @BeforeAll
    static void db() throws Exception {
        TestDb.init();
    }

    private static SapConfiguration cfg(String name, String host) {
        SapConfiguration cfg = new SapConfiguration();
        // The connection id is "T9-" plus the name, so T9_OK gets the id T9-T9_OK.
        cfg.setConnId("T9-" + name);
        cfg.setConnName(name);
        cfg.setHost(host);
        cfg.setSysnr("00");
        cfg.setClient("100");
        cfg.setUser("RFC_USER");
        cfg.setPassword("init1234");
        cfg.setLang("ZH");
        return cfg;
    }

    @Test
    void connectionCheckStoresReachableSystemOnly() throws Exception {
        // "S" for a reachable host; the stored row keeps the host in ATTR5.
        assertEquals("S", SapUtils.vaildSapConnInfo("u9", cfg("T9_OK", "localhost")).getRtnCode());
        assertEquals("localhost", TestDb.query("select attr5 from DSGC_SVCGEN_CONN where conn_name = ? and conn_type = 'SAP'",
                "T9_OK").get(0).get("ATTR5"));

        RtnMsgBean bad = SapUtils.vaildSapConnInfo("u9", cfg("T9_BAD", "sap-prd.invalid"));
        assertEquals("E", bad.getRtnCode());
        // The error message comes Base64-encoded and is decoded as UTF-8 before it is checked.
        String msg = new String(Base64.getDecoder().decode(bad.getRtnMsg()), UTF_8);
        assertTrue(msg.contains("partner 'sap-prd.invalid:3300' not reached"), msg);
        // A failed check stores no connection row.
        assertTrue(TestDb.query("select 1 from DSGC_SVCGEN_CONN where conn_name = 'T9_BAD'").isEmpty());
    }

    @Test
    void syncReplacesRfcListWithZFunctionsAtMostEvery30s() throws Exception {
        // The SAP connection row written directly; by the values, attr1 is the user, attr3 the
        // client, attr4 the language, attr5 the host and attr6 the system number.
        TestDb.update("insert into DSGC_SVCGEN_CONN(conn_id, conn_name, conn_type, attr1, attr2, attr3, attr4, attr5, attr6)"
                + " values('T9-SYNC', 'T9_SYNC', 'SAP', 'RFC_USER', 'init1234', '100', 'ZH', '127.0.0.1', '00')");
        // A stale RFC that the sync must drop, since the list is replaced rather than merged.
        TestDb.update("insert into DSGC_SAP_FUNC(func_name) values('Z_REMOVED')");

        // The sync returns the count stored: three Z functions, with Z_REMOVED gone.
        assertEquals(3, SapUtils.syncRfcFromSap("u9", "T9_SYNC"));
        List<Map<String, Object>> rows = TestDb.query("select * from DSGC_SAP_FUNC order by func_name");
        assertEquals(List.of("Z_CREATE_ORDER", "Z_GET_CUSTOMER", "Z_MATERIAL_STOCK"),
                rows.stream().map(r -> r.get("FUNC_NAME")).collect(Collectors.toList()));
        // Row 1 in name order is Z_GET_CUSTOMER, with its function group, description and the
        // calling user u9 as creator.
        assertEquals(List.of("ZSD_CUST", "读取客户及其订单", "u9"),
                List.of(rows.get(1).get("FUNC_GROUP"), rows.get(1).get("FUNC_DESC"), rows.get(1).get("CREATED_BY")));

        // An immediate second sync of the same connection returns -1 and does not run.
        assertEquals(-1, SapUtils.syncRfcFromSap("u9", "T9_SYNC"));
        // A connection name with no row returns -2.
        assertEquals(-2, SapUtils.syncRfcFromSap("u9", "T9_NONE"));
    }

    @Test
    void rfcXsdDescribesRequestAndResponseWithStructureAndTableTypes() throws Exception {
        String xsd = SapClient.connect(cfg("T9_XSD", "localhost")).getRfcXsd("Z_CREATE_ORDER");
        // Compiles the generated XSD as a W3C schema; a malformed XSD fails here.
        Validator v = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(xsd))).newValidator();
        String ns = " xmlns=\"urn:sap-com:document:sap:rfc:functions\"";
        // The request holds a structure, a table whose item uses an element name with _-BIC_- in
        // it, and an empty item, all in the RFC functions namespace.
        v.validate(new StreamSource(new StringReader("<Z_CREATE_ORDER" + ns + "><ORDER_HEADER><VBELN>1</VBELN>"
                + "<AUDAT>2024-05-31</AUDAT><NETWR>12.50</NETWR></ORDER_HEADER><ITEMS><item><POSNR>000010</POSNR>"
                + "<_-BIC_-ZCHANNEL>WEB</_-BIC_-ZCHANNEL></item><item/></ITEMS></Z_CREATE_ORDER>")));
        // The response element is the RFC name plus _RESPONSE, holding an export field, a RETURN
        // structure and an empty table.
        v.validate(new StreamSource(new StringReader("<Z_CREATE_ORDER_RESPONSE" + ns + "><ORDER_NO>4711</ORDER_NO>"
                + "<RETURN><TYPE>S</TYPE></RETURN><ITEMS/></Z_CREATE_ORDER_RESPONSE>")));
    }
}
