/*
 * Runs both notification controllers inside the real daemon: TC_MY_NTY_JOB turns a failed instance
 * into a notice, and TC_NTY_JOB delivers it by mail to the local endpoints. The rule, the service
 * expression and the subscriptions are set up before the daemon starts. The failed instance is
 * inserted only after it has been running for a while. The test then polls the recorded endpoint
 * calls for up to 20 s, stops the daemon, and expects one SERV_EXCPT notice and exactly one mail
 * for the track id.
 */
package com.minedex.dsgc.nty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.boot.DsgcDaemon;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.nty.runtime.controller.NtyControllerFactory;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The daemon with TC_MY_NTY_JOB and TC_SEND_NTY_JOB configured: a failed instance logged while it
 * runs becomes a notice and a mail.
 */
class NtyDaemonTest {

    @Test
    void failedInstanceBecomesNoticeAndMail() throws Exception {
        NtyEndpoints.start();
        NtyEndpoints.user("u_dmn", "MAIL", "SERV_EXCPT", 10);
        // 200 ms between polls keeps the wait short. The reload after the update is needed before
        // the daemon starts, or the controllers keep the old sleep time.
        TestDb.update("update DSGC_CONTROLLER_CFG set SLEEP_TIME = 200 where CTLR_CODE in ('TC_MY_NTY_JOB', 'TC_SEND_NTY_JOB')");
        ControllerCacheUtils.loadControllerCfgFromDB();
        // The day window covers the whole day and the rule is disabled only a day from now, so it
        // stays active for the whole test.
        TestDb.update("insert into DSGC_MN_RULES (RULE_ID, RULE_TITLE, RULE_TYPE, MN_LEVEL, DAY_BD, DAY_ED, RUN_INTERVAL, DISABLE_TIME)"
                + " values ('R_DMN', 'daemon rule', 'SE', 1, '00:00:00', '23:59:59', 500, ?)", new Timestamp(System.currentTimeMillis() + 86400000L));
        TestDb.update("insert into DSGC_MN_SERVICES (RULE_ID, SERV_NO, EXPR_REF_ID) values ('R_DMN', 'S_DMN', 'SEE_DMN')");
        TestDb.update("insert into DSGC_MN_SERVEXCPT_RULEEXPR (SEE_ID, RULE_ID, MN_LEVEL, IS_ENABLE, ALERT_COUNT) values ('SEE_DMN', 'R_DMN', 1, 'Y', 0)");
        TestDb.update("insert into DSGC_MN_SUBCRIBES (SCB_USER, MN_RULE, IS_ENABLE) values ('u_dmn', 'R_DMN', 'Y'), ('u_dmn', 'SEE_DMN', 'Y')");

        DsgcDaemon.start(List.of(NtyControllerFactory.TC_MY_NTY_JOB, NtyControllerFactory.TC_NTY_JOB));
        try {
            // Gives both controllers time to start polling, so the instance is logged while they
            // are already running.
            Thread.sleep(1500);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // INST_STATUS '0' marks the instance as failed; it is for S_DMN, the service the rule
            // watches.
            TestDb.update("insert into DSGC_LOG_INSTANCE (TRACK_ID, TOKEN, SERV_NO, REQ_FROM, INST_STATUS, START_TIME, END_TIME, CREATION_DATE) values ('T_DMN', 'tk_dmn', 'S_DMN', 'ERP', '0', ?, ?, ?)", now, now, now);
            long deadline = System.currentTimeMillis() + 20000;
            // Polls every 200 ms until a mail to u_dmn is recorded or 20 s pass; on timeout the
            // loop just ends and the assertions below report the failure.
            while (NtyEndpoints.calls("mailTo=u_dmn@x.com").isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
        } finally {
            // Stopping in finally keeps the daemon's threads from outliving a failed or
            // interrupted test.
            DsgcDaemon.stop();
        }
        assertEquals("SERV_EXCPT", TestDb.query("select MN_TYPE from DSGC_MN_NOTICES where NTY_USER = 'u_dmn' and REF_VALUE = 'T_DMN'").get(0).get("MN_TYPE"));
        // Exactly one mail for T_DMN, so repeated polls must not notify the same instance twice.
        assertEquals(1, NtyEndpoints.calls("mailTo=u_dmn@x.com").stream().filter(c -> c.contains("trackId=T_DMN")).count());
    }
}
