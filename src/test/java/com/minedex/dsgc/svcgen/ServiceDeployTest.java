/*
 * Tests deployment of generated code through ServiceGenerate: deploy profiles, deploy to OSB,
 * metadata copy to the target environment's database, service-number change, and SVN and git
 * repositories. setUp creates the target schema in an in-memory H2, starts a local HTTP server
 * standing for the target's cache-refresh API, registers environment T11SIT with keys for user
 * t11, and generates the RFC service T11_RFC tied to service number T11_SERV. The tests share the
 * static ServiceGenerate and the database rows, so @Order fixes their sequence. Under JUnit's
 * order-annotation orderer, the test without @Order runs after the numbered ones.
 */
package com.minedex.dsgc.svcgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.svcgen.bean.CodeFileBean;
import com.minedex.dsgc.svcgen.bean.DeployProfileBean;
import com.minedex.dsgc.svcgen.bean.TmplCntBean;
import com.minedex.dsgc.svcgen.meta.ServNoChange;
import com.minedex.dsgc.svcgen.team.bean.VCObjBean;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * Deploying generated code through ServiceGenerate: deploy profiles, the build by the configjar
 * stand-in, the deploy to the OSB of the t3 stand-in, the metadata copied to the target
 * environment's database (an H2 of its own), service-number change and the version control
 * (a local bare git repository, a file:// SVN repository). The service is the RFC one of
 * ServiceGenerateTest, generated again under T11_RFC.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceDeployTest {

    /**
     * A named in-memory H2 in Oracle mode. DB_CLOSE_DELAY=-1 keeps it alive after the last
     * connection closes, so the schema made in setUp is still there when targetServices opens a
     * new connection.
     */
    static final String TARGET = "jdbc:h2:mem:t11sit;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=YEAR,MONTH,DAY,HOUR;DB_CLOSE_DELAY=-1";
    static final ServiceGenerate sg = new ServiceGenerate();
    /**
     * Written from the HTTP server's handler thread and read from the test thread, so a concurrent
     * list is used.
     */
    static final List<String> refreshed = new CopyOnWriteArrayList<>();
    static HttpServer dsgcApi;
    /**
     * One temporary directory per class, shared by the SVN and git tests.
     */
    @TempDir
    static File tmp;

    @BeforeAll
    static void setUp() throws Exception {
        // Sets up the source test database first; the target database gets the same schema through
        // its own connection.
        TestDb.init();
        try (Connection tar = DSUtils.getDSGCDBConnect(TARGET)) {
            tar.createStatement().execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
        }
        // the target environment's DSGC, whose cache refresh API is called after a metadata deploy
        dsgcApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dsgcApi.createContext("/", ex -> {
            // Records only the query string of each call, which the metadata test looks for.
            refreshed.add(ex.getRequestURI().getQuery());
            // Status 200 with length -1 sends no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        dsgcApi.start();
        TestDb.update("insert into DSGC_ENV_INFO_CFG(ENV_CODE, ENV_NAME, ADMIN_IP, ADMIN_PORT, DSGC_IP, DSGC_PORT)"
                + " values('T11SIT', 'SIT', '127.0.0.1', '7001', '127.0.0.1', ?)", dsgcApi.getAddress().getPort() + "");
        // Keys exist only for user t11 in T11SIT; user t11-nokey, used by other tests, has none
        // and fails to connect.
        TestDb.update("insert into DSGC_USER_KS(USER_ID, ENV_CODE, KS_NAME, KS_PASSWD) values('t11', 'T11SIT', 'weblogic', 'wl-pd')");
        // Tells the metadata deploy to copy DSGC_SERVICES rows by SERV_NO.
        TestDb.update("insert into DSGC_DPL_METAS(META_ITEM, TBL_NAME, WHERE_CASE) values('SERV_CFG_META', 'DSGC_SERVICES', 'where SERV_NO = ?')");
        // Starts as "Customer v1"; the first deploy copies this name and the metadata test later
        // changes it to v2.
        TestDb.update("insert into DSGC_SERVICES(SERV_NO, SERV_NAME) values('T11_SERV', 'Customer v1')");
        prop("WLS_ORACLE_HOME", new File("stubs/oracle_home").getAbsolutePath());
        // Points environment T11SIT at the TARGET database.
        prop("DSGC_T11SIT_DS", TARGET);

        TestDb.update("insert into DSGC_SVCGEN_CONN(conn_id, conn_name, conn_type, attr1, attr2, attr3, attr4, attr5, attr6)"
                + " values('T11-SAP', 'T11_SAP', 'SAP', 'RFC_USER', 'init1234', '100', 'ZH', '127.0.0.1', '00')");
        // ServiceGenerateTest's template, renamed to Cust and bound to SAP connection T11_SAP and
        // RFC Z_GET_CUSTOMER.
        TmplCntBean t = ServiceGenerateTest.tcb("T11_RFC", 3);
        t.setServNameCode("Cust");
        t.setTextAttr1("T11_SAP");
        t.setTextAttr2("Z_GET_CUSTOMER");
        // The second proxy URI; the URI-filter test finds it deployed.
        t.setPsUri1("/T10Proj/T11_RFC/rest");
        assertTrue(ServiceGenerateTest.generate(t).getRtnCodeIsSuccess());
        // Ties the generated object to service number T11_SERV, which the metadata deploy and the
        // number change look up.
        TestDb.update("update DSGC_SVCGEN_OBJ set SERV_NO = 'T11_SERV' where OBJ_CODE = 'T11_RFC'");
    }

    @AfterAll
    static void tearDown() throws Exception {
        dsgcApi.stop(0);
        // Removes the meta row added in setUp so other test classes on the same database don't
        // copy DSGC_SERVICES.
        TestDb.update("delete from DSGC_DPL_METAS where TBL_NAME = 'DSGC_SERVICES'");
    }

    /**
     * Delete before insert keeps one row per key. refreshPropertiesMap reloads the cached
     * properties so the new value is read at once.
     */
    static void prop(String key, String value) throws Exception {
        TestDb.update("delete from FND_PROPERTIES where PROPERTY_KEY = ?", key);
        TestDb.update("insert into FND_PROPERTIES(PROPERTY_KEY, PROPERTY_VALUE) values(?, ?)", key, value);
        FndPropertiesHelper.refreshPropertiesMap();
    }

    /** The services in the target environment's database. */
    static List<String> targetServices() throws Exception {
        List<String> res = new ArrayList<>();
        try (Connection tar = DSUtils.getDSGCDBConnect(TARGET);
             ResultSet rs = tar.createStatement().executeQuery("select SERV_NO, SERV_NAME from DSGC_SERVICES")) {
            while (rs.next()) {
                // Each target service as "SERV_NO SERV_NAME", such as "T11_SERV Customer v1".
                res.add(rs.getString(1) + " " + rs.getString(2));
            }
        }
        return res;
    }

    @Test
    @Order(1)
    void deployProfilesCopyTheSettingsAndCanBeDisabled() throws Exception {
        Map<String, String> oh = new HashMap<>(Map.of("x-env", "sit"));
        // Five profiles of one service and environment. The SOAP and REST ones pass their own
        // business-service URI and the header map; the SOAP one also passes an SA code.
        String soap = ServiceGenerate.newOsbSoapDeployProfile("t11", "T11_RFC", "soap", "T11SIT", "http://sit/soap", "T11_SA", oh);
        String rest = ServiceGenerate.newOsbRestDeployProfile("t11", "T11_RFC", "rest", "T11SIT", "http://sit/rest", null, oh);
        String ide = ServiceGenerate.newOsbIdeDeployProfile("t11", "T11_RFC", "ide", "T11SIT", "Y3VzdA==");
        String sa = ServiceGenerate.newOsbSaCmptDeployProfile("t11", "T11_RFC", "sa", "T11SIT", "sa-user", "sa-pd");
        String rfc = sg.newRfcDeployProfile("t11", "T11_RFC", "rfc", "T11SIT", "eis/SAP/T11");
        // each profile copies the service's settings with its own values: name, BS URI, BS user, SA, customization, headers
        assertEquals(List.of("ide http://127.0.0.1:1/backend bs-user null Y3VzdA== ERP", "rest http://sit/rest bs-user null null sit",
                        "rfc eis/SAP/T11 bs-user null null ERP", "sa http://127.0.0.1:1/backend sa-user null null ERP",
                        "soap http://sit/soap bs-user T11_SA null sit"),
                TestDb.query("select d.DP_NAME, t.BUSI_SERV_URI, t.VISIT_USER_NAME, t.SA_CODE, d.DLP_CUST, h.POP_VALUE"
                        + " from DSGC_SVCGEN_DEPLOY_PROFILES d join DSGC_SVCGEN_TMPL t on t.DEVE_ID = d.DEVE_ID and t.IS_PROFILE = 'Y'"
                        + " left join DSGC_SVCGEN_OB_HTTPHDS h on h.DEVE_ID = d.DEVE_ID where t.SERV_NO = 'T11_RFC' order by d.DP_NAME")
                        .stream().map(r -> r.values().stream().map(String::valueOf).collect(Collectors.joining(" "))).collect(Collectors.toList()));

        // Disabling returns 1 when a row changes and 0 when the profile is already disabled.
        assertEquals(1, sg.disableDeployProfileByDpId("t11", soap));
        assertEquals(0, sg.disableDeployProfileByDpId("t11", soap));
        List<DeployProfileBean> dps = sg.getServDeployProfileInfo("T11_RFC");
        assertEquals(Set.of(soap, rest, ide, sa, rfc), dps.stream().map(DeployProfileBean::getDpId).collect(Collectors.toSet()));
        // enabled profiles first
        assertEquals(soap, dps.get(4).getDpId());
        assertEquals("N", dps.get(4).getIsEnable());
        // The environment name comes from DSGC_ENV_INFO_CFG, where T11SIT is named SIT.
        assertEquals("SIT", dps.get(0).getEnvName());
    }

    @Test
    @Order(2)
    void deployServiceBuildsTheJarDeploysItToOsbAndCopiesTheMetadata() throws Exception {
        String dp = sg.newRfcDeployProfile("t11", "T11_RFC", "sit", "T11SIT", "eis/SAP/T11");
        // RtnValue1 holds the session id, which starts with "DSGC_" plus the user; the deploy log
        // records it with status S.
        RtnMsgBean rmb = sg.deployService("t11", "T11_RFC", dp, "first deploy");
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());
        assertTrue(rmb.getRtnValue1().startsWith("DSGC_t11_"), rmb.getRtnValue1());
        assertEquals(List.of(Map.of("ENV_CODE", "T11SIT", "SERV_NO", "T11_RFC", "SEESION_ID", rmb.getRtnValue1(), "DPL_STATUS", "S")),
                TestDb.query("select ENV_CODE, SERV_NO, SEESION_ID, DPL_STATUS from DSGC_SVCGEN_DEPLOY_LOG where DP_ID = ?", dp));
        // A successful deploy marks the profile as deployed.
        assertEquals("Y", TestDb.query("select DPL_FLAG from DSGC_SVCGEN_DEPLOY_PROFILES where DP_ID = ?", dp).get(0).get("DPL_FLAG"));
        // The metadata copy put T11_SERV with its current name into the target database.
        assertEquals(List.of("T11_SERV Customer v1"), targetServices());
    }

    @Test
    void aFailedDeployIsLoggedAndLeavesTheProfileUndeployed() throws Exception {
        // a user without keys for the environment gets no t3 connection
        String dp = sg.newRfcDeployProfile("t11-nokey", "T11_RFC", "nokey", "T11SIT", "eis/SAP/T11");
        // Runs after the numbered tests. Without keys the deploy stops at the JMX connection and
        // returns this message.
        RtnMsgBean rmb = sg.deployService("t11-nokey", "T11_RFC", dp, "no key");
        assertEquals("jmx connection create failed! env:T11SIT", rmb.getRtnMsg());
        // The failure is still logged with status E, and the profile's deploy flag stays N.
        assertEquals(List.of(Map.of("DPL_STATUS", "E", "DPL_FLAG", "N")), TestDb.query("select l.DPL_STATUS, d.DPL_FLAG"
                + " from DSGC_SVCGEN_DEPLOY_LOG l, DSGC_SVCGEN_DEPLOY_PROFILES d where l.DP_ID = d.DP_ID and d.DP_ID = ?", dp));
    }

    @Test
    @Order(3)
    void filterNoExistUriInESBKeepsTheUrisWithoutProxy() throws Exception {
        // Of the three URIs, only T11_NONE has no proxy after the Order 2 deploy, so the result is
        // that one URI.
        assertEquals(Set.of("/T10Proj/T11_NONE"), sg.filterNoExistUriInESB("T11SIT", "t11",
                List.of("/T10Proj/T11_RFC", "/T10Proj/T11_RFC/rest", "/T10Proj/T11_NONE")));
        // Without keys the filter throws instead of returning a set, with the same message as the
        // deploy.
        Exception noKey = assertThrows(Exception.class, () -> sg.filterNoExistUriInESB("T11SIT", "t11-nokey", List.of("/T10Proj/T11_RFC")));
        assertEquals("jmx connection create failed! env:T11SIT", noKey.getMessage());
    }

    @Test
    @Order(4)
    void deployServMetaDataByServNoCopiesToTheDeployedEnvironments() throws Exception {
        // The source name changes first; the redeploy must carry v2 to every environment the
        // service was deployed to.
        TestDb.update("update DSGC_SERVICES set SERV_NAME = 'Customer v2' where SERV_NO = 'T11_SERV'");
        RtnMsgBean rmb = sg.deployServMetaDataByServNo("t11", "T11_SERV");
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());
        assertEquals(List.of("T11_SERV Customer v2"), targetServices());
        // The target's cache refresh was called with apiCode RCS_ALL_SERVER, param1 ALL and the
        // user as param2.
        assertTrue(refreshed.contains("apiCode=RCS_ALL_SERVER&param1=ALL&param2=t11"), refreshed.toString());
    }

    @Test
    @Order(5)
    void changeServNoRenamesInEveryListedTableOrInNone() throws Exception {
        // DSGC_SVCGEN_OBJ is listed with audit columns, so its renamed row also gets the user and
        // a raised version number.
        TestDb.update("insert into DSGC_SERVNO_CHG(TBL_NAME, SERV_NO_COL, LUB_COL, LUB_DATE_COL, OVN_COL)"
                + " values('DSGC_SVCGEN_OBJ', 'SERV_NO', 'LAST_UPDATED_BY', 'LAST_UPDATE_DATE', 'OBJECT_VERSION_NUMBER')");
        // DSGC_SERVICES is listed with only its number column.
        TestDb.update("insert into DSGC_SERVNO_CHG(TBL_NAME, SERV_NO_COL) values('DSGC_SERVICES', 'SERV_NO')");
        try {
            assertTrue(new ServNoChange().changeServNo("T11_SERV", "T11_SERV2", "t11-chg").getRtnCodeIsSuccess());
            // The object row now has T11_SERV2, last updated by t11-chg, and version number 2,
            // read back by H2 as BigDecimal.
            assertEquals(List.of(Map.of("OBJ_CODE", "T11_RFC", "LAST_UPDATED_BY", "t11-chg", "OBJECT_VERSION_NUMBER", java.math.BigDecimal.valueOf(2))),
                    TestDb.query("select OBJ_CODE, LAST_UPDATED_BY, OBJECT_VERSION_NUMBER from DSGC_SVCGEN_OBJ where SERV_NO = 'T11_SERV2'"));
            assertEquals(1, TestDb.query("select * from DSGC_SERVICES where SERV_NO = 'T11_SERV2'").size());

            // a listed table that is not there: nothing changes
            TestDb.update("insert into DSGC_SERVNO_CHG(TBL_NAME, SERV_NO_COL) values('T11_NO_TABLE', 'SERV_NO')");
            // One listed table that does not exist makes the whole change fail, and the rename is
            // kept in none of the tables.
            assertFalse(new ServNoChange().changeServNo("T11_SERV2", "T11_SERV3", "t11-chg").getRtnCodeIsSuccess());
            assertEquals(1, TestDb.query("select * from DSGC_SVCGEN_OBJ where SERV_NO = 'T11_SERV2'").size());
        } finally {
            // Clears every rename row, including the missing table's, even when an assertion
            // fails.
            TestDb.update("delete from DSGC_SERVNO_CHG");
        }
    }

    @Test
    @Order(6)
    void svnRepositoryFeedsTheIdeTemplateWithTheDependencies() throws Exception {
        File files = new File(tmp, "t11files");
        // Writes the service's current generated files into a temp tree, which is imported below
        // as the SVN repository's content.
        for (CodeFileBean f : sg.getCurrentUsingSvcGenFiles("T11_RFC")) {
            FileUtils.writeStringToFile(new File(files, f.getFileNamePath()), f.getFileContent(), "UTF-8");
        }
        // A local file-based SVN repository created in the temp directory.
        SVNURL svn = SVNRepositoryFactory.createLocalRepository(new File(tmp, "t11svn"), true, false);
        SVNClientManager.newInstance().getCommitClient().doImport(files, svn, "import", null, false, true, SVNDepth.INFINITY);
        prop("KEY_VERSION_TOOLS", "SVN");
        prop("SVN_RESPOSITORY_BASE_URL", svn.toString());

        // Listing the ProxyServices directory gives the relative paths of the two proxies.
        assertEquals(List.of("T10Proj/T11_RFC/ProxyServices/CustPS.proxy", "T10Proj/T11_RFC/ProxyServices/CustRestPS.proxy"),
                sg.listTeamRepositoryDir("T10Proj/T11_RFC/ProxyServices", null, true).stream()
                        .map(VCObjBean::getRelativePath).sorted().collect(Collectors.toList()));

        // the proxy service and the WSDL its concrete WSDL imports, with what they refer to
        String dir = "T10Proj/T11_RFC/";
        List<String> toResolve = List.of(dir + "ProxyServices/CustPS.proxy", dir + "Resources/CustSapAdapter.wsdl");
        Map<String, Object> param = new HashMap<>(Map.of("tcb", ServiceGenerateTest.tcb("T11_IDE", 2),
                "TO_RESOLVE_LIST", toResolve, "resolveDenpendencies", "Y"));
        // With resolveDenpendencies Y, the generation pulls the listed files from SVN together
        // with what they refer to.
        RtnMsgBean rmb = sg.generateServiceCode("t11", "T11_IDE", param);
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());
        // The six files are the two listed, plus the pipeline, the business service, the concrete
        // WSDL and the XSD they refer to.
        assertEquals(Set.of(toResolve.get(0), toResolve.get(1), dir + "Pipelines/CustPipeline.pipeline", dir + "BusinessServices/CustBS.bix",
                dir + "Resources/CustSapAdapter-concrete.wsdl", dir + "Resources/CustSapAdapter.xsd"), ServiceGenerateTest.files("T11_IDE").keySet());
        // The IDE object's inbound URI is taken from the proxy, /T10Proj/T11_RFC.
        assertEquals("/T10Proj/T11_RFC", TestDb.query("select IB_URI from DSGC_SVCGEN_URI where OBJ_CODE = 'T11_IDE'").get(0).get("IB_URI"));

        param.remove("resolveDenpendencies");
        // Without the flag, only the listed files come back, in list order.
        List<CodeFileBean> listed = sg.generateIDETmplCodeFiles("t11", "T11_IDE", param);
        assertEquals(toResolve, listed.stream().map(CodeFileBean::getFileNamePath).collect(Collectors.toList()));
        // The proxy's content carries its URI as an env:value element.
        assertTrue(listed.get(0).getFileContent().contains("<env:value>/T10Proj/T11_RFC</env:value>"), listed.get(0).getFileContent());
    }

    @Test
    @Order(7)
    void gitRepositoryGetsTheDeployedResources() throws Exception {
        File bare = new File(tmp, "t11git");
        // A bare repository that the deploy pushes to and that check clones from.
        Git.init().setBare(true).setDirectory(bare).call().close();
        // Seeds the bare repository with a README commit pushed from a clone, so it has a first
        // commit and branch.
        try (Git seed = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(new File(tmp, "t11seed")).call()) {
            Files.writeString(seed.getRepository().getWorkTree().toPath().resolve("README"), "OSB projects");
            seed.add().addFilepattern("README").call();
            seed.commit().setMessage("init").call();
            seed.push().call();
        }
        // Removes any vc_git directory left under DSGC_HOME by earlier runs.
        FileUtils.deleteDirectory(new File(System.getenv("DSGC_HOME"), "vc_git"));
        prop("KEY_VERSION_TOOLS", "GIT");
        prop("GIT_RESPOSITORY_BASE_URL", bare.toURI().toString());
        prop("GIT_RESPOSITORY_UN", "git-user");
        prop("GIT_RESPOSITORY_PD", "git-pd");

        String dp = sg.newRfcDeployProfile("t11", "T11_RFC", "sit-git", "T11SIT", "eis/SAP/T11");
        // Deploys and keeps the files in the git repository.
        RtnMsgBean rmb = sg.deployService1("t11", "T11_RFC", dp, "deploy and keep");
        assertTrue(rmb.getRtnCodeIsSuccess(), rmb.getRtnMsg());
        // a second deploy pushes the files again over the kept ones
        TestDb.update("update DSGC_SVCGEN_FILES set FILE_CONTENT = FILE_CONTENT || '<!-- v2 -->' where FILE_NAME = 'T10Proj/T11_RFC/Resources/CustSapAdapter_sap.jca'");
        assertTrue(sg.deployService1("t11", "T11_RFC", dp, "deploy again").getRtnCodeIsSuccess());

        File check = new File(tmp, "t11check");
        // A fresh clone shows what the repository holds after both deploys.
        Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(check).call().close();
        String jca = Files.readString(new File(check, "T10Proj/Resources/CustSapAdapter_sap.jca").toPath());
        // The JCA file sits under T10Proj/Resources, ends with the marker and holds exactly one
        // adapter-config element, so the second push replaced the file rather than appending to
        // it.
        assertTrue(jca.endsWith("</adapter-config><!-- v2 -->") && jca.indexOf("<adapter-config") == jca.lastIndexOf("<adapter-config"), jca);
        // Listing with suffix filters and false gives the two WSDL files under Resources.
        assertEquals(List.of("T10Proj/Resources/CustSapAdapter-concrete.wsdl", "T10Proj/Resources/CustSapAdapter.wsdl"),
                sg.listTeamRepositoryDir("T10Proj/Resources", Set.of(".wsdl", "-concrete.wsdl"), false).stream()
                        .map(VCObjBean::getRelativePath).sorted().collect(Collectors.toList()));
    }
}
