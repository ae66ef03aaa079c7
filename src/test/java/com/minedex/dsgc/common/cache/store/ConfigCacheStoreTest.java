/*
 * Tests the config cache end to end against the test database. Service, URI, ACL, user,
 * notification and warning rows are inserted once, then a full refresh loads them. The tests read
 * them back through the cache helpers and the ACL and basic-auth services. They also check partial
 * and full refreshes, fallback to the file copy when the database load fails, and the properties
 * cache. All tests share the cache singleton and these rows, so one test's changes are seen by
 * those that run after it.
 */
package com.minedex.dsgc.common.cache.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.cache.helper.BasicAuthCacheHelper;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.helper.MyNtyCacheHelper;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.security.ACLService;
import com.minedex.dsgc.common.security.AuthService;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The config cache as the programs use it: loaded from DSGC_CACHE_REFRESH, served by the helpers
 * and the security services, refreshed, and recovered from its file copy.
 */
class ConfigCacheStoreTest {

    @BeforeAll
    static void rows() throws Exception {
        // Creates the schema and seed data once per JVM, so the inserts below can rely on the
        // tables existing.
        TestDb.init();
        // CC01 is enabled, private, stores bodies in DB, has business resolving on and
        // LOG_COMPRESS '0'.
        TestDb.update("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, SERV_ENABLE, SHARE_TYPE, BODY_STORE_TYPE, BIZ_RESOLVE, LOG_COMPRESS) values ('CC01', 'Order query', 'Y', 'private', 'DB', 'Y', '0')");
        // CC02 is disabled and public, and leaves the other columns unset, which exercises the
        // helpers' defaults.
        TestDb.update("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, SERV_ENABLE, SHARE_TYPE) values ('CC02', 'Stock query', 'N', 'public')");
        // CC01's URI is bound to the SOAP operation "query"; CC02's URI below has no operation.
        TestDb.update("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI, SOAP_OPER) values ('CC01', '/cc/order', 'query')");
        TestDb.update("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI) values ('CC02', '/cc/stock')");
        // Only "erp" is on CC01's access list, so any other caller must be refused.
        TestDb.update("insert into DSGC_SERV_ACL (SERV_NO, ACCESS_USER) values ('CC01', 'erp')");
        TestDb.update("insert into DSGC_USER (USER_ID, USER_PD, USER_MAIL) values ('erp', 'erp-pd', 'erp@example.com')");
        TestDb.update("insert into DSGC_USER_NTY_CFG (USER_ID, MN_WAY, MN_LEVEL, NTY_SOUR) values ('erp', 'MAIL', 1, 'ALL')");
        TestDb.update("insert into DSGC_SVC_WARRING_RULE (SVC_NO, USER_ID, BIZ_FAIL, ERROR_FAIL) values ('CC01', 'erp', 'Y', 'Y')");
        // The cache is loaded only after all rows exist; a load earlier would not see them.
        ConfigCacheStore.getInstance().refreshAllConfigCache("test");
    }

    @Test
    void servesEveryItemThroughTheHelpersAndLogsTheLoad() throws Exception {
        assertEquals("CC01", SvcInfoCacheHelper.getServNo("/cc/order", "query"));
        // A URI with no operation is looked up with a null operation.
        assertEquals("CC02", SvcInfoCacheHelper.getServNo("/cc/stock", null));
        assertEquals("/cc/order", SvcInfoCacheHelper.getServUri("CC01"));
        assertEquals("Order query", SvcInfoCacheHelper.getServName("CC01"));
        assertEquals("DB", SvcInfoCacheHelper.getPayloadStoreType("CC01"));
        assertTrue(SvcInfoCacheHelper.getIsBizResolve("CC01"));
        assertEquals("0", SvcInfoCacheHelper.getIsNeedCompress("CC01"));
        // CC02 has no LOG_COMPRESS value, and the helper answers "1" for it.
        assertEquals("1", SvcInfoCacheHelper.getIsNeedCompress("CC02"));
        assertEquals(Set.of("erp"), SvcInfoCacheHelper.getServiceValidAccessSystemSet("CC01"));
        assertEquals("erp-pd", BasicAuthCacheHelper.getBasicAuthPD("erp"));
        assertEquals("erp@example.com", MyNtyCacheHelper.getUserNtyCfg("erp").get("USER_MAIL"));
        assertEquals("Y", MyNtyCacheHelper.getSvcWarringRuleCfg("CC01").get(0).get("BIZ_FAIL"));
        // The load writes exactly one log row for SERVICE_CFG, and in this test JVM the server is
        // recorded as UNKNOWN.
        assertEquals(1, TestDb.query("select * from DSGC_LOG_CACHEREFESH where CACHEITEM = 'SERVICE_CFG' and SERVER = 'UNKNOWN'").size());
    }

    @Test
    void isExistMatchesOnlyAWholeEntryOfTheList() throws Exception {
        ConfigCacheStore ccs = ConfigCacheStore.getInstance();
        // "/x/cc/order" contains the cached "/cc/order" but is not a whole entry of the list, so
        // the answer is "0".
        assertEquals("0", ccs.getConfigIsExist("SERVICE_CFG", "SERV_NO", "CC01", "SERV_URI", "/x/cc/order"));
        // Likewise "XDB" contains the cached "DB" but is not equal to it.
        assertEquals("0", ccs.getConfigIsExist("LOG_SOA_SERVICE_CFG", "SERV_NO", "CC01", "BODY_STORE_TYPE", "XDB"));
    }

    @Test
    void accessControlAndBasicAuthFollowTheCachedRows() {
        // erp is on CC01's list and passes; crm is not; an unknown URI is refused even for erp.
        assertTrue(ACLService.doAccessControl("/cc/order", "POST", "query", "erp", null));
        assertFalse(ACLService.doAccessControl("/cc/order", "POST", "query", "crm", null));
        assertFalse(ACLService.doAccessControl("/cc/none", "POST", null, "erp", null));
        // These keys join URI and operation with "_"; CC02 has no operation, which leaves
        // "/cc/stock_", and CC02 is disabled.
        assertTrue(ACLService.isEnabled("/cc/order_query"));
        assertFalse(ACLService.isEnabled("/cc/stock_"));
        assertTrue(ACLService.isChecked("/cc/order_query"));
        assertFalse(ACLService.isChecked("/cc/stock_"));
        // Passes only when the user exists and the password matches the cached USER_PD.
        assertTrue(AuthService.doBasciAuth("erp", "erp-pd"));
        assertFalse(AuthService.doBasciAuth("erp", "wrong"));
        assertFalse(AuthService.doBasciAuth("nobody", "erp-pd"));
    }

    @Test
    void refreshPicksUpAChangedRowAndTheFileCopyServesWhenTheDatabaseFails() throws Exception {
        // Refreshing only LOG_SOA_SERVICE_CFG is enough for getServName to return the new name.
        TestDb.update("update DSGC_SERVICES set SERV_NAME = 'Order query v2' where SERV_NO = 'CC01'");
        ConfigCacheStore.getInstance().refreshSpecifyConfig("LOG_SOA_SERVICE_CFG", "test");
        assertEquals("Order query v2", SvcInfoCacheHelper.getServName("CC01"));
        TestDb.update("update DSGC_SERVICES set SERV_NAME = 'Order query v3' where SERV_NO = 'CC01'");
        // A full refresh also picks up a later change.
        ConfigCacheStore.getInstance().refreshAllConfigCache("test");
        assertEquals("Order query v3", SvcInfoCacheHelper.getServName("CC01"));

        // Renaming the table makes the database load fail; the finally block renames it back so
        // later tests still find it.
        TestDb.update("alter table DSGC_CACHE_REFRESH rename to DSGC_CACHE_REFRESH_OFF");
        try {
            // A new instance rather than the singleton is built, so the load must fall back to the
            // file copy written by the last refresh, which holds "v3".
            ConfigCacheStore recovered = new ConfigCacheStore();
            assertEquals("Order query v3", recovered.getConfigValue("LOG_SOA_SERVICE_CFG", "SERV_NO", "CC01", "SERV_NAME"));
        } finally {
            TestDb.update("alter table DSGC_CACHE_REFRESH_OFF rename to DSGC_CACHE_REFRESH");
        }
    }

    @Test
    void propertiesAreReadAndRefreshed() throws Exception {
        // The new key is visible only after the explicit refresh below.
        TestDb.update("insert into FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE) values ('CC_TEST_KEY', 'one')");
        FndPropertiesHelper.refreshPropertiesMap();
        assertEquals("one", FndPropertiesHelper.getPropertyValue("CC_TEST_KEY"));
        TestDb.update("update FND_PROPERTIES set PROPERTY_VALUE = 'two' where PROPERTY_KEY = 'CC_TEST_KEY'");
        // The database row changed but the cached value stays until the next refresh.
        assertEquals("one", FndPropertiesHelper.getPropertyValue("CC_TEST_KEY"));
        // A successful refresh reports the return code "S".
        assertEquals("S", FndPropertiesHelper.refreshPropertiesMap().getRtnCode());
        assertEquals("two", FndPropertiesHelper.getPropertyValue("CC_TEST_KEY"));
        // DSGC_CURRENT_ENV comes from the seed data and reads DEV.
        assertEquals("DEV", FndPropertiesHelper.getPropertyValue("DSGC_CURRENT_ENV"));
    }
}
