/*
 * Exercises ServiceGenerate's code generation against the test database and a local HTTP server
 * that serves a WSDL and its schema. start brings up both once for the class. tcb builds a
 * filled-in template bean, generate runs the generator with it, and files reads back the generated
 * files that are currently enabled. Tests 1 to 4 share state: test 1 generates T10_SOAP, and tests
 * 2 to 4 read that object's stored files, URIs and WSDL, so they depend on the declared order. The
 * unordered tests each use their own object code.
 */
package com.minedex.dsgc.svcgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.PortBean;
import com.minedex.dsgc.svcgen.bean.ServUriBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.bean.WsdlParseBean;
import com.minedex.dsgc.svcgen.utils.MuleWsdlParserUtils;
import com.minedex.dsgc.svcgen.utils.WsdlParserUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The code generator's jobs through ServiceGenerate; the SOAP service's WSDL is served on 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceGenerateTest {

    /**
     * Bound to port 0, so the OS picks a free port; start reads the chosen port back to build the
     * base URL.
     */
    static HttpServer server;
    static String wsdlUrl;
    /**
     * One generator instance is shared by every test.
     */
    static final ServiceGenerate sg = new ServiceGenerate();

    @BeforeAll
    static void start() throws Exception {
        TestDb.init();
        // Port 0 asks for any free port, and a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/OrderService", ex -> {
            // Only the exact query "xsd=1" gets the schema; any other query, including "wsdl",
            // gets the WSDL.
            String res = "xsd=1".equals(ex.getRequestURI().getQuery()) ? "order.xsd" : "order.wsdl";
            // The @BASE@ placeholder is replaced with this server's real base URL, so the served
            // WSDL's address and schema import point back here.
            byte[] body = new String(ServiceGenerateTest.class.getResourceAsStream("/svcgen/" + res).readAllBytes(),
                    StandardCharsets.UTF_8).replace("@BASE@", base).getBytes(StandardCharsets.UTF_8);
            // The length must be the UTF-8 byte count rather than the character count, or the
            // response would be cut short or left hanging.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        wsdlUrl = base + "/OrderService?wsdl";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * In these tests, flag 0 yields SOAP files, 1 REST files, 3 SAP RFC adapter files and 51 a
     * service account. The service directory and proxy URI both derive from the object code, so
     * for T10_SOAP the files land under T10Proj/T10_SOAP/ and the proxy URI is /T10Proj/T10_SOAP.
     */
    static TmplCntBean tcb(String sgObjCode, int flag) {
        TmplCntBean t = new TmplCntBean();
        t.setSgObjCode(sgObjCode);
        t.setTmplCodeFlag(flag);
        t.setServNameCode("Order");
        t.setProjDir("T10Proj");
        t.setServDir(sgObjCode);
        t.setBsName("Order");
        t.setBsURI("http://127.0.0.1:1/backend");
        t.setBsUserName("bs-user");
        t.setBsPasswd("bs-pd");
        t.setPlName("Order");
        t.setPsName("Order");
        t.setPsUri("/T10Proj/" + sgObjCode);
        t.setProvider("ERP");
        t.setSysCode("ERP");
        // Map.of is immutable, so it is copied into a HashMap to give the bean a mutable map.
        t.setObHeaders(new HashMap<>(Map.of("x-sys", "ERP")));
        t.setNeedUpdStore(true);
        return t;
    }

    static RtnMsgBean generate(TmplCntBean t) {
        // The generator takes the bean from the map under the key "tcb", with "tester" as the
        // acting user.
        return sg.generateServiceCode("tester", t.getSgObjCode(), new HashMap<>(Map.of("tcb", t)));
    }

    /** The enabled files of a generation object: path -> content. */
    static Map<String, String> files(String sgObjCode) throws Exception {
        // The CLOB content is cast to a string so it can be compared as text. Only header rows
        // with IS_ENABLE 'Y' are joined, so after a regeneration just the newest file set appears.
        // Collectors.toMap throws on a duplicate FILE_NAME, which would fail the test.
        return TestDb.query("select f.FILE_NAME, cast(f.FILE_CONTENT as varchar2(1000000)) FILE_CONTENT from DSGC_SVCGEN_FILES_HEADER h, DSGC_SVCGEN_FILES f"
                + " where h.VID = f.VID and h.IS_ENABLE = 'Y' and h.SERV_NO = ?", sgObjCode).stream()
                .collect(Collectors.toMap(r -> (String) r.get("FILE_NAME"), r -> String.valueOf(r.get("FILE_CONTENT"))));
    }

    @Test
    @Order(1)
    void soapTemplateStoresFilesHeaderAndUris() throws Exception {
        TmplCntBean t = tcb("T10_SOAP", 0);
        t.setWsdlName("Order");
        t.setSltPort("OrderPort");
        // For the SOAP template, textAttr1 carries the WSDL URL that the generator downloads.
        t.setTextAttr1(wsdlUrl);
        RtnMsgBean rmb = generate(t);
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());

        Map<String, String> files = files("T10_SOAP");
        String dir = "T10Proj/T10_SOAP/";
        // Sorting makes the comparison independent of the order in which the database returns
        // rows. The imported XSD is stored as OrderWSDL_xsd0.xsd.
        assertEquals(List.of(dir + "BusinessServices/OrderBS.bix", dir + "Pipelines/OrderPipeline.pipeline",
                dir + "ProxyServices/OrderPS.proxy", dir + "Resources/OrderWSDL.wsdl", dir + "Resources/OrderWSDL_xsd0.xsd",
                dir + "SA/OrderBSSA.sa"), files.keySet().stream().sorted().collect(Collectors.toList()));
        String bs = files.get(dir + "BusinessServices/OrderBS.bix");
        assertTrue(bs.contains("<con:name>OrderPort</con:name>") && bs.contains("service-account ref=\"" + dir + "SA/OrderBSSA\""), bs);
        assertTrue(files.get(dir + "SA/OrderBSSA.sa").contains(">bs-user<"));
        String pl = files.get(dir + "Pipelines/OrderPipeline.pipeline");
        assertTrue(pl.contains("<pcon:name>OrderBinding</pcon:name>") && pl.contains("name=\"x-sys\"") && pl.contains("'ERP'"), pl);
        // The WSDL's import is rewritten to point at the stored local XSD copy.
        assertTrue(files.get(dir + "Resources/OrderWSDL.wsdl").contains("schemaLocation=\"OrderWSDL_xsd0.xsd\""));
        // One URI row is stored per SOAP operation; this WSDL has only getOrder.
        assertEquals(List.of(Map.of("IB_URI", "/T10Proj/T10_SOAP", "SOAP_OPER", "getOrder", "URI_TYPE", "SOAP", "HTTP_METHOD", "POST")),
                TestDb.query("select IB_URI, SOAP_OPER, URI_TYPE, HTTP_METHOD from DSGC_SVCGEN_URI where OBJ_CODE = 'T10_SOAP'"));

        // generating again disables the old file set and updates the generation object
        assertTrue(generate(t).getRtnCodeIsSuccess());
        // The second run raises the version to 2; the NUMBER column comes back as a BigDecimal, so
        // an Integer would not compare equal.
        assertEquals(List.of(Map.of("OBJ_TYPE", "SVC", "OBJECT_VERSION_NUMBER", java.math.BigDecimal.valueOf(2))),
                TestDb.query("select OBJ_TYPE, OBJECT_VERSION_NUMBER from DSGC_SVCGEN_OBJ where OBJ_CODE = 'T10_SOAP'"));
        // The old header is kept but disabled: two headers in total, only one enabled.
        assertEquals(1, TestDb.query("select * from DSGC_SVCGEN_FILES_HEADER where SERV_NO = 'T10_SOAP' and IS_ENABLE = 'Y'").size());
        assertEquals(2, TestDb.query("select * from DSGC_SVCGEN_FILES_HEADER where SERV_NO = 'T10_SOAP'").size());
    }

    @Test
    @Order(2)
    void customizationFromStoredFiles() {
        // Built from the files stored in test 1; the output includes the backend URI that tcb set.
        RtnMsgBean rmb = sg.generateServiceCustomization("tester", "T10_SOAP", null);
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());
        assertTrue(rmb.getRtnValue1().contains("<xt:path>T10Proj/T10_SOAP/BusinessServices/OrderBS</xt:path>")
                && rmb.getRtnValue1().contains(">http://127.0.0.1:1/backend</xt:value>"), rmb.getRtnValue1());
    }

    @Test
    @Order(3)
    void uriListWsdlLocationAndCurrentFiles() throws Exception {
        List<ServUriBean> uris = sg.resolveServIBUriList("T10_SOAP");
        assertEquals(1, uris.size());
        assertEquals("getOrder", uris.get(0).getSoapOper());
        // The result is a path to a real file on disk, so it can be re-parsed as a URL on the
        // following line.
        String wsdl = sg.getWsdlFileLocation("T10_SOAP", "/T10Proj/T10_SOAP");
        assertTrue(wsdl.endsWith("OrderWSDL.wsdl") && new File(wsdl).isFile(), wsdl);
        assertEquals(Set.of("getOrder"), WsdlParserUtils.getSoapOperationsByPort(new File(wsdl).toURI().toURL(), "OrderPort"));
        List<CodeFileBean> cur = sg.getCurrentUsingSvcGenFiles("T10_SOAP");
        assertEquals(files("T10_SOAP").keySet(), cur.stream().map(CodeFileBean::getFileNamePath).collect(Collectors.toSet()));

        // a second proxy of the service: its URI finds the WSDL too
        String copy = "insert into DSGC_SVCGEN_FILES (VID, FILE_NAME, FILE_SUFFIX, FILE_CONTENT) select VID, 'T10Proj/T10_SOAP/ProxyServices/Order2PS.proxy',"
                + " FILE_SUFFIX, replace(FILE_CONTENT, '>/T10Proj/T10_SOAP<', '>/T10Proj/T10_SOAP2<') from DSGC_SVCGEN_FILES"
                + " where FILE_NAME = 'T10Proj/T10_SOAP/ProxyServices/OrderPS.proxy' and VID = (select VID from DSGC_SVCGEN_FILES_HEADER where SERV_NO = 'T10_SOAP' and IS_ENABLE = 'Y')";
        // The copy joins the enabled file set under a different proxy URI. It is deleted in the
        // finally block so that later calls to files see the original set.
        assertEquals(1, TestDb.update(copy));
        try {
            // String.valueOf turns a null result into "null", so the assertion fails instead of
            // throwing a NullPointerException.
            assertTrue(String.valueOf(sg.getWsdlFileLocation("T10_SOAP", "/T10Proj/T10_SOAP2")).endsWith("OrderWSDL.wsdl"));
        } finally {
            TestDb.update("delete from DSGC_SVCGEN_FILES where FILE_NAME = 'T10Proj/T10_SOAP/ProxyServices/Order2PS.proxy'");
        }
    }

    @Test
    @Order(4)
    void soapSamplesFromWsdlUrlAndStoredFiles() throws Exception {
        // These samples come from the live WSDL URL, while the two at 245 and 246 come from the
        // stored files, found by object code and proxy URI.
        String req = sg.createSoapUrlRequestSamle(wsdlUrl, "getOrder");
        assertTrue(req.contains("getOrder") && req.contains("orderId"), req);
        assertTrue(sg.createSoapUrlResponseSamle(wsdlUrl, "getOrder").contains("amount"));
        assertTrue(sg.createSoapSgRequestSamle("T10_SOAP", "/T10Proj/T10_SOAP", "getOrder").contains("orderId"));
        assertTrue(sg.createSoapSgResponseSamle("T10_SOAP", "/T10Proj/T10_SOAP", "getOrder").contains("amount"));
    }

    @Test
    void parseWsdlPortsAddressesAndOperations() {
        // The port address equals the WSDL URL without "?wsdl" because the server substituted its
        // own base URL into the WSDL.
        WsdlParseBean spy = sg.parseSpyWSDL(wsdlUrl, "spy", "spy-pd");
        assertEquals("S", spy.getRmb().getRtnCode());
        PortBean p = spy.getPorts().get(0);
        assertEquals("OrderPort", p.getPortName());
        assertEquals(wsdlUrl.replace("?wsdl", ""), p.getPortAddress());
        WsdlParseBean mule = MuleWsdlParserUtils.parseWsdlByUri(wsdlUrl);
        assertEquals("S", mule.getRmb().getRtnCode());
        // The second parser also reads each operation's soapAction from the binding.
        assertEquals("urn:getOrder", mule.getPorts().get(0).getOperations().get(0).getSoapAction());
    }

    @Test
    void restTemplateStoresFilesAndRestUri() throws Exception {
        // The REST template stores four files, and its pipeline routes to the generated business
        // service.
        RtnMsgBean rmb = generate(tcb("T10_REST", 1));
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());
        Map<String, String> files = files("T10_REST");
        assertEquals(4, files.size(), files.keySet().toString());
        String pl = files.get("T10Proj/T10_REST/Pipelines/OrderPipeline.pipeline");
        assertTrue(pl.contains("rcon:service ref=\"T10Proj/T10_REST/BusinessServices/OrderBS\"") && pl.contains("$messageID"), pl);
        assertEquals(List.of(Map.of("IB_URI", "/T10Proj/T10_REST", "URI_TYPE", "REST")),
                TestDb.query("select IB_URI, URI_TYPE from DSGC_SVCGEN_URI where OBJ_CODE = 'T10_REST'"));
    }

    @Test
    void saTemplateStoresServiceAccount() throws Exception {
        // The service-account file goes under T10Proj/Common/SA rather than under the service
        // directory, and its header records the template code.
        RtnMsgBean rmb = generate(tcb("T10_SA", 51));
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());
        String sa = files("T10_SA").get("T10Proj/Common/SA/OrderSA.sa");
        assertTrue(sa.contains(">bs-user<") && sa.contains(">bs-pd<"), sa);
        assertEquals("OSB_SA_TMPL", TestDb.query("select TMPL_CODE from DSGC_SVCGEN_FILES_HEADER where SERV_NO = 'T10_SA'").get(0).get("TMPL_CODE"));
    }

    @Test
    void rfcTemplateStoresAdapterFilesFromSapAndBothUris() throws Exception {
        // The connection row is found by its name, T10_SAP, through textAttr1; textAttr2 names the
        // RFC function. The row is not removed afterwards.
        TestDb.update("insert into DSGC_SVCGEN_CONN(conn_id, conn_name, conn_type, attr1, attr2, attr3, attr4, attr5, attr6)"
                + " values('T10-SAP', 'T10_SAP', 'SAP', 'RFC_USER', 'init1234', '100', 'ZH', '127.0.0.1', '00')");
        TmplCntBean t = tcb("T10_RFC", 3);
        t.setServNameCode("Cust");
        t.setTextAttr1("T10_SAP");
        t.setTextAttr2("Z_GET_CUSTOMER");
        // psUri1 adds a REST entry point, so two URI rows are stored; ordering by IB_URI puts the
        // SOAP one first.
        t.setPsUri1("/T10Proj/T10_RFC/rest");
        RtnMsgBean rmb = generate(t);
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());

        Map<String, String> files = files("T10_RFC");
        String dir = "T10Proj/T10_RFC/";
        assertEquals(9, files.size(), files.keySet().toString());
        // The namespace ends with the service name code plus "SapAdapter", so Cust gives
        // CustSapAdapter.
        String ns = "urn:sap-com:document:sap:rfc:functions:CustSapAdapter";
        assertTrue(files.get(dir + "Resources/CustSapAdapter.xsd").contains("targetNamespace=\"" + ns + "\""));
        String wsdl = files.get(dir + "Resources/CustSapAdapter.wsdl");
        assertTrue(wsdl.contains("element=\"imp:Z_GET_CUSTOMER\"") && wsdl.contains("xmlns:imp=\"" + ns + "\""), wsdl);
        assertTrue(files.get(dir + "Resources/CustSapAdapter_sap.jca").contains("<property name=\"RFC\" value=\"Z_GET_CUSTOMER\"/>"));
        assertTrue(files.get(dir + "BusinessServices/CustBS.bix").contains("<jca:jca-file ref=\"" + dir + "Resources/CustSapAdapter_sap\"/>"));
        assertTrue(files.get(dir + "Resources/Cust.wadl").contains("element=\"imp:Z_GET_CUSTOMER_RESPONSE\""));
        assertEquals(List.of(Map.of("IB_URI", "/T10Proj/T10_RFC", "URI_TYPE", "SOAP"), Map.of("IB_URI", "/T10Proj/T10_RFC/rest", "URI_TYPE", "REST")),
                TestDb.query("select IB_URI, URI_TYPE from DSGC_SVCGEN_URI where OBJ_CODE = 'T10_RFC' order by IB_URI"));
        assertEquals("Z_GET_CUSTOMER", TestDb.query("select SOAP_OPER from DSGC_SVCGEN_URI where URI_TYPE = 'SOAP' and OBJ_CODE = 'T10_RFC'").get(0).get("SOAP_OPER"));
    }
}
