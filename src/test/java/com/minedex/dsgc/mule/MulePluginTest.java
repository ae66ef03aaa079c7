/*
 * Exercises the plug-in's processors, security check, bus count and response log the way a flow
 * would, by building events with MuleExample.event and httpRequest, calling each piece directly
 * and checking the resulting payload, the exception class thrown, or the rows TestDb reads back.
 * The rows created once in rows() are shared by every test: MU01, enabled at /mu/order with only
 * mu-erp on its ACL; MU02, disabled at /mu/stock; and the users mu-erp and mu-crm with their
 * passwords. The refresh test renames MU01 in the database and the cache, which the other tests do
 * not depend on.
 */
package com.minedex.dsgc.mule;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.logging.entitys.BusCountEntity;
import com.minedex.dsgc.mule.processor.FormatPayloadProcessor;
import com.minedex.dsgc.mule.processor.RefreshCacheProcessor;
import com.minedex.dsgc.mule.processor.RequestSignProcessor;
import com.minedex.dsgc.mule.security.AccessNotAllowedException;
import com.minedex.dsgc.mule.security.SecurityHandler;
import com.minedex.dsgc.mule.security.ServiceNotStartedException;
import com.minedex.dsgc.mule.util.BusDataUtil;
import com.minedex.dsgc.mule.util.MuleLogUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleEvent;
import org.mule.el.context.MessageContext;

/**
 * The Mule plug-in's processors, security handler and bus counts, called as a flow would with
 * events and messages of mule-core (MuleExample.event).
 */
class MulePluginTest {

    @BeforeAll
    static void rows() throws Exception {
        // The database must be initialised before the inserts below can run against its tables.
        TestDb.init();
        TestDb.update("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, SERV_ENABLE, SHARE_TYPE) values ('MU01', 'Mule order', 'Y', 'private')");
        TestDb.update("insert into DSGC_SERVICES (SERV_NO, SERV_NAME, SERV_ENABLE, SHARE_TYPE) values ('MU02', 'Mule stock', 'N', 'private')");
        TestDb.update("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI, SOAP_OPER) values ('MU01', '/mu/order', 'query')");
        TestDb.update("insert into DSGC_SERVICES_URI (SERV_NO, IB_URI, SOAP_OPER) values ('MU02', '/mu/stock', 'query')");
        TestDb.update("insert into DSGC_SERV_ACL (SERV_NO, ACCESS_USER) values ('MU01', 'mu-erp')");
        TestDb.update("insert into DSGC_USER (USER_ID, USER_PD) values ('mu-erp', 'erp-pd'), ('mu-crm', 'crm-pd')");
        // Runs after every insert, so the cached configuration holds these services, URIs, ACL
        // entries and users; the security checks below rely on it.
        ConfigCacheStore.getInstance().refreshAllConfigCache("test");
    }

    /**
     * Each call builds a POST to path with payload <order/>; a null user leaves out the
     * Authorization header. The operation argument has the local part query, the same as the
     * SOAP_OPER of both URI rows.
     */
    private static void check(String path, String user) throws Exception {
        MuleEvent event = MuleExample.event("<order/>", MuleExample.httpRequest(path, user));
        SecurityHandler.doSecurityCheck(new MessageContext(event.getMessage()), "{urn:mu}query");
    }

    @Test
    void formatPayloadFormatsTheListedDatesAndRewritesFormData() throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("T$INDT", 0L);
        payload.put("shipDate", "86400000");
        payload.put("amount", 5);
        // The data value is a list of maps; with body type 2 the test expects it to come back as
        // the JSON text [{"item":"A-01"}].
        payload.put("data", new java.util.ArrayList<>(List.of(Map.of("item", "A-01"))));
        FormatPayloadProcessor processor = new FormatPayloadProcessor();
        processor.setFormatDateStr("T$INDT,shipDate");
        processor.setBodyType(2);
        Map<?, ?> out = (Map<?, ?>) processor.process(MuleExample.event(payload, new HashMap<>())).getMessage().getPayload();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The test expects T$INDT, given as 0 ms, to match the epoch plus 8 * 3600000 ms. It
        // expects shipDate, given as the string 86400000, to match that instant unshifted. Both
        // are formatted in the JVM's default zone, so in UTC the values are 1970-01-01 08:00:00
        // and 1970-01-02 00:00:00.
        assertEquals(sdf.format(new Date(8 * 3600_000L)), out.get("T$INDT"));
        assertEquals(sdf.format(new Date(86400000L)), out.get("shipDate"));
        // amount is not listed in setFormatDateStr, so it must pass through unchanged.
        assertEquals(5, out.get("amount"));
        assertEquals("[{\"item\":\"A-01\"}]", out.get("data"));
    }

    @Test
    void refreshCacheRefreshesAllOrOneItemAndAnswersWithTheResult() throws Exception {
        RefreshCacheProcessor processor = new RefreshCacheProcessor();
        processor.setUser("mule");
        // The database is changed before the refresh, so the cached name can only read v2 if the
        // ALL refresh reloads the services.
        TestDb.update("update DSGC_SERVICES set SERV_NAME = 'Mule order v2' where SERV_NO = 'MU01'");
        processor.setSpyCacheItem("ALL");
        RtnMsgBean all = (RtnMsgBean) processor.process(MuleExample.event("{}", new HashMap<>())).getMessage().getPayload();
        assertEquals("S", all.getRtnCode());
        assertEquals("Mule order v2", SvcInfoCacheHelper.getServName("MU01"));

        TestDb.update("update DSGC_SERVICES set SERV_NAME = 'Mule order v3' where SERV_NO = 'MU01'");
        // A single named item is expected to reload the service names as well; for it, the test
        // expects rtnMsg to be "1".
        processor.setSpyCacheItem("LOG_SOA_SERVICE_CFG");
        RtnMsgBean one = (RtnMsgBean) processor.process(MuleExample.event("{}", new HashMap<>())).getMessage().getPayload();
        assertEquals("S", one.getRtnCode());
        assertEquals("1", one.getRtnMsg());
        assertEquals("Mule order v3", SvcInfoCacheHelper.getServName("MU01"));
    }

    @Test
    void requestSignSetsTheRequestTimeAndTheSignOfTheSortedParametersAndKey() throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("orderNo", "SO-1");
        payload.put("amount", 5);
        // The empty memo is expected to be left out of the signed string built below.
        payload.put("memo", "");
        Map<?, ?> out = (Map<?, ?>) new RequestSignProcessor("k-1").process(MuleExample.event(payload, new HashMap<>()))
                .getMessage().getPayload();

        String time = (String) out.get("request_time");
        // The processor adds request_time itself, so the test reads it back and only checks its
        // shape (yyyy-MM-dd HH:mm:ss) before using it in the expected sign.
        assertTrue(time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), time);
        // Parameters in key order, the added request_time among them, then &key= and the key
        // passed to the constructor.
        String signed = "amount=5&orderNo=SO-1&request_time=" + time + "&key=k-1";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // The MD5 of the UTF-8 bytes is written as 32 upper-case hex digits. %032X restores any
        // leading zeros that BigInteger drops.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), out.get("sign"));
    }

    @Test
    void securityCheckRefusesDisabledUnauthenticatedWrongAndUnlistedCallersAndAllowsTheListedOne() throws Exception {
        // The order of the checks matters. MU02 is disabled, so even valid credentials give
        // ServiceNotStartedException. No header, a wrong password, or a real user who is not on
        // MU01's ACL each give AccessNotAllowedException. Only mu-erp with its password passes.
        assertThrows(ServiceNotStartedException.class, () -> check("/mu/stock", "mu-erp:erp-pd"));
        assertThrows(AccessNotAllowedException.class, () -> check("/mu/order", null));
        assertThrows(AccessNotAllowedException.class, () -> check("/mu/order", "mu-erp:wrong"));
        assertThrows(AccessNotAllowedException.class, () -> check("/mu/order", "mu-crm:crm-pd"));
        assertDoesNotThrow(() -> check("/mu/order", "mu-erp:erp-pd"));
    }

    @Test
    void busCountOfATrackIdIsRecordedAndUpdated() throws Exception {
        MuleEvent event = MuleExample.event("<order/>", new HashMap<>());
        // The count row's IB_URI comes from the uri flow variable, and its count comes from bsCnt.
        event.setFlowVariable("uri", "/mu/order");
        event.setFlowVariable("bsCnt", "2");
        BusCountEntity count = JSON.parseObject(BusDataUtil.getBusCntData(event, new HashMap<>(), "SAP"), BusCountEntity.class);
        // The row is keyed by the message's root id, which is read here to query it back.
        String trackId = event.getMessage().getMessageRootId();
        assertTrue(BusDataUtil.recordBsCount(count));
        // The database returns BS_COUNT as a BigDecimal, so the expected map uses
        // BigDecimal.valueOf(2).
        assertEquals(List.of(Map.of("IB_URI", "/mu/order", "TO_SYSTEM", "SAP", "BS_COUNT", java.math.BigDecimal.valueOf(2))),
                TestDb.query("select IB_URI, TO_SYSTEM, BS_COUNT from DSGC_LOG_BS_CNT where TRACK_ID = ?", trackId));

        assertTrue(BusDataUtil.updLogInstanceBsCnt(trackId, "3"));
        // Reading through Number.intValue keeps this check independent of the numeric type the
        // driver returns.
        assertEquals(3, ((Number) TestDb.query("select BS_COUNT from DSGC_LOG_BS_CNT where TRACK_ID = ?", trackId).get(0).get("BS_COUNT")).intValue());
    }

    @Test
    void responseLogCarriesTheBodyOfASoapBodyWithAttributes() throws Exception {
        // The SOAP Body element carries a wsu:Id attribute; the response log must still include
        // the body's content.
        MuleEvent event = MuleExample.event("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsu=\"urn:wsu\">"
                + "<soapenv:Body wsu:Id=\"b1\"><rtnCode>0</rtnCode></soapenv:Body></soapenv:Envelope>", new HashMap<>());
        String log = MuleLogUtil.getInstResLog(event, new HashMap<>());
        assertTrue(log.contains(">0</rtnCode>"), log);
    }
}
