/*
 * Tests the shared core utilities against the test database. The covered parts are environment
 * info for admin and keystore users, comment templates, the operation log, cache refresh calls to
 * servers and other environments, the logger's file output, and failure paths for SQL keys and
 * data sources. Cache refresh is checked against a local HTTP stub that records each request path
 * and answers success. The environment rows inserted once here are shared by all the tests.
 */
package com.minedex.dsgc.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.env.EnvInfoHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.sql.SQLLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreServicesTest {

    @BeforeAll
    static void rows() throws Exception {
        TestDb.init();
        // DEV has admin credentials and a request location; DSGC_PORT '1' points the DSGC core at
        // a port that is not in use.
        TestDb.update("insert into DSGC_ENV_INFO_CFG (ENV_CODE, ENV_NAME, ADMIN_IP, ADMIN_PORT, ADMIN_USER, ADMIN_PD, DSGC_IP, DSGC_PORT, REQ_LOCATION) values ('DEV', 'dev', '127.0.0.1', '7001', 'weblogic', 'admin-pd', '127.0.0.1', '1', 'http://127.0.0.1:7011')");
        // Gives alice her own keystore credentials for DEV, used when the environment info is
        // built for her.
        TestDb.update("insert into DSGC_USER_KS (USER_ID, ENV_CODE, KS_NAME, KS_PASSWD) values ('alice', 'DEV', 'alice-ks', 'alice-pd')");
    }

    @Test
    void envInfoForCurrentAndSpecifiedEnvironmentAsAdminAndAsUser() {
        EnvInfoHelper admin = EnvInfoHelper.currentEnvInfoWithAdminUser();
        assertEquals("t3://127.0.0.1:7001", admin.getT3AdminUrl());
        assertEquals("weblogic", admin.getEnvUser());
        assertEquals("admin-pd", admin.getEnvPD());
        // For a named user the credentials come from DSGC_USER_KS instead of the admin columns.
        EnvInfoHelper user = EnvInfoHelper.specifyEnvInfo("DEV", "alice");
        assertEquals("alice-ks", user.getEnvUser());
        assertEquals("alice-pd", user.getEnvPD());
        assertEquals("http://127.0.0.1:7011", user.getReqLocation());
        // An unknown environment yields an empty user, not null.
        assertEquals("", EnvInfoHelper.specifyEnvInfoWithAdminUser("NONE").getEnvUser());
        assertTrue(EnvInfoHelper.isCurrentEnv("DEV"));
    }

    @Test
    void commentTemplatesAndOperationLog() throws Exception {
        TestDb.update("insert into FND_LOOKUP_TYPES (LOOKUP_ID, LOOKUP_TYPE) values ('CT', 'COMMENT_TEMPLATES')");
        TestDb.update("insert into FND_LOOKUP_VALUES (LOOKUP_ID, LOOKUP_CODE, MEANING) values ('CT', 'CKEY_TEST', 'Service {servNo} failed {count} times ($)')");
        CommentsUtils cu = CommentsUtils.getCommentsInstance();
        // Each {name} is replaced from the map, and "$" in the template comes through unchanged.
        assertEquals("Service S01 failed 3 times ($)", cu.getComment("CKEY_TEST", Map.of("servNo", "S01", "count", "3")));
        // An unknown template key gives null, here with a null map.
        assertNull(cu.getComment("CKEY_NONE", null));

        TestDb.update("insert into DSGC_SVCGEN_OB_HTTPHDS (DEVE_ID, POP_NAME, POP_VALUE) values ('D9', 'X-Test', 'v1')");
        try (Connection conn = DSUtils.getDSGCDBConnect()) {
            // Writes the DSGC_SVCGEN_OB_HTTPHDS rows matching DEVE_ID D9 as XML under log id LOG9.
            OperLogUtils.recordLogDetails(conn, "LOG9", "dsgc_svcgen_ob_httphds", Map.of("DEVE_ID", "D9"));
        }
        // The cast reads the LOG_DETAIL column as a String.
        String xml = (String) TestDb.query("select cast(LOG_DETAIL as varchar) LOG_DETAIL from DSGC_OPER_LOG_DETAIL where LOG_ID = 'LOG9'").get(0).get("LOG_DETAIL");
        assertTrue(xml.contains("<col name = 'POP_VALUE'>v1</col>"), xml);
    }

    @Test
    void cacheRefreshReachesEveryCacheServerAndTheOtherEnvironment() throws Exception {
        // The stub's handler runs on the server's own thread, so the list must be safe to use
        // across threads.
        List<String> calls = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            calls.add(ex.getRequestURI().toString());
            byte[] body = "{\"rtnCode\":\"S\",\"rtnMsg\":\"refreshed\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String port = String.valueOf(server.getAddress().getPort());
            // One machine in DEV with a server on the stub's port and CACHE_DPL 'Y', so it is the
            // only cache server the refresh calls.
            TestDb.update("insert into DSGC_ENV_MACHINE_CFG (MACHINE_NAME, ENV_CODE, MACHINE_IP) values ('m1', 'DEV', '127.0.0.1')");
            TestDb.update("insert into DSGC_ENV_SERVER_CFG (MACHINE_NAME, ENV_CODE, SERVER_PORT, CACHE_DPL) values ('m1', 'DEV', ?, 'Y')", port);
            // UAT's DSGC core also points at the stub, so the cross-environment call is recorded
            // as well.
            TestDb.update("insert into DSGC_ENV_INFO_CFG (ENV_CODE, DSGC_IP, DSGC_PORT) values ('UAT', '127.0.0.1', ?)", port);

            RtnMsgBean all = CacheStoreUtils.RefreshAllServerCache("ALL", "admin");
            assertEquals("S", all.getRtnCode());
            // The first request asks that server for apiCode RCS with the item and user as param1
            // and param2.
            assertEquals("/dsgcCore/DSGC/MngAPI?apiCode=RCS&param1=ALL&param2=admin", calls.get(0));

            RtnMsgBean uat = CacheStoreUtils.RefreshSpyEnvCache("UAT", "SERVICE_CFG", "admin");
            assertEquals("refreshed", uat.getRtnMsg());
            // For another environment the request uses apiCode RCS_ALL_SERVER, and the stub's
            // message comes back in the result.
            assertEquals("/dsgcCore/DSGC/MngAPI?apiCode=RCS_ALL_SERVER&param1=SERVICE_CFG&param2=admin", calls.get(1));
            // An unknown environment returns the error code "E" instead of throwing.
            assertEquals("E", CacheStoreUtils.RefreshSpyEnvCache("NONE", "ALL", "admin").getRtnCode());
        } finally {
            // Stops the stub even when an assertion fails, with no delay.
            server.stop(0);
        }
    }

    @Test
    void loggerWritesUnderTheLogHome() throws Exception {
        DSGCLogger.accessControlRefused("bob", "/cc/order", "query", "127.0.0.1", "none");
        File log = new File(SystemEnvConstants.DSGC_LOG_HOME, "access_control.log");
        // access_control.log under the log home must contain the message code DSGC-210002.
        assertTrue(Files.readString(log.toPath()).contains("DSGC-210002"));
    }

    @Test
    void unknownSqlKeyAndUnreachableDataSource() {
        // An unknown SQL key throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SQLLoader.sql("SQL_NO_SUCH_KEY"));
        // A data source that cannot be reached gives null instead of throwing.
        assertNull(DSUtils.getDSGCDBConnect("jdbc:h2:tcp://127.0.0.1:1/none"));
    }
}
