/*
 * Serves one catch-all local HTTP endpoint that stands in for the mail, SMS, WeCom and DingTalk
 * services. It records every request in CALLS and answers each path with a fixed JSON reply.
 * start() binds the server and then rewrites FND_PROPERTIES to point at its port, so it must run
 * before anything sends. user() adds a notifiable user, and calls() lets tests search what was
 * received.
 */
package com.minedex.dsgc.nty;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Test helper: the mail, SMS, WeCom and DingTalk endpoints on 127.0.0.1 (one server per test JVM),
 * with the FND_PROPERTIES settings pointed at them. A mail to fail@... is answered with a failure.
 */
public final class NtyEndpoints {

    /** Requests received: path, query and body (mail and SMS ones URL-decoded). */
    private static final List<String> CALLS = new ArrayList<>();
    /**
     * Stays null until start; the check in start makes later calls return at once, so the server,
     * and the property rows inserted there, are set up only once per JVM.
     */
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        TestDb.init();
        // Port 0 makes the system choose a free port, which is read back from the bound address
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The recorded call is "path query body"; a request without a query string records the
            // text null there.
            String call = path + " " + ex.getRequestURI().getRawQuery() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/mail") || path.equals("/sms")) {
                // Only mail and SMS calls are decoded, so tests can match their readable
                // parameters; the WeCom and DingTalk JSON bodies are kept as sent.
                call = URLDecoder.decode(call, StandardCharsets.UTF_8);
            }
            // The server's handler threads add to CALLS while test threads read it, and ArrayList
            // has no locking of its own.
            synchronized (CALLS) {
                CALLS.add(call);
            }
            // The order of the checks matters. The DingTalk token and user lookups come first,
            // then a mail to fail@ gets rtnCode 1 ahead of the generic mail/SMS success of rtnCode
            // 0. Any other path, such as the WeCom or DingTalk send, gets errcode 0.
            String res = path.equals("/gettoken") ? "{\"access_token\":\"dd_token\"}"
                    : path.equals("/user/get_by_mobile") ? "{\"userid\":\"dd_user\"}"
                    : call.contains("mailTo=fail@") ? "{\"rtnCode\":\"1\"}"
                    : path.equals("/mail") || path.equals("/sms") ? "{\"rtnCode\":\"0\"}" : "{\"errcode\":0}";
            byte[] bytes = res.getBytes(StandardCharsets.UTF_8);
            // The reply length is sent up front, and the body is written in full before the stream
            // is closed.
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String way : new String[]{"EMAIL:/mail", "SMS:/sms", "WECHAT:/qywx"}) {
            TestDb.update("update FND_PROPERTIES set PROPERTY_VALUE = ? where PROPERTY_KEY = ?", base + way.split(":")[1], "MN_NTY_" + way.split(":")[0] + "_URL");
        }
        // The DingTalk settings are inserted with the server's base address as their URL.
        TestDb.update("insert into FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE) values ('DSGC_NTY_DD_URL', ?), ('DSGC_DD_KEY', 'ddkey'), ('DSGC_DD_SECRET', 'ddsecret'), ('DSGC_DD_AGENTID', '1001')", base);
        // Without this refresh, cached properties would still hold the old endpoint URLs.
        FndPropertiesHelper.refreshPropertiesMap();
    }

    /** A user with phone 13800000000, mail id@x.com and WeCom id wx_id, notified over ways. */
    public static void user(String id, String ways, String sour, int limit) throws Exception {
        TestDb.update("insert into DSGC_USER (USER_ID, USER_DESCRIPTION, USER_MAIL, USER_PHONE, WE_CHAT) values (?, ?, ?, '13800000000', ?)", id, id, id + "@x.com", "wx_" + id);
        TestDb.update("insert into DSGC_USER_NTY_CFG (USER_ID, MN_WAY, MN_LEVEL, NTY_SOUR, NTY_LIMIT) values (?, ?, '1', ?, ?)", id, ways, sour, limit);
        // Refreshes only the user notification config, so the new level, sources and limit are
        // seen by the senders.
        ConfigCacheStore.getInstance().refreshSpecifyConfig("NTY_USER_CFG");
    }

    /** The requests received so far that contain text. */
    public static List<String> calls(String text) {
        synchronized (CALLS) {
            // Filters inside the lock and returns a new list, so callers iterate a snapshot while
            // the server keeps recording.
            return CALLS.stream().filter(c -> c.contains(text)).collect(Collectors.toList());
        }
    }
}
