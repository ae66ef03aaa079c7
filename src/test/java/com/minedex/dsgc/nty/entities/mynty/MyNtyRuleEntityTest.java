/*
 * Does the work of TC_MY_NTY_JOB without its threads: it loads the due rules twice on one
 * connection, starts each, and commits once. The tests then read the notices, the queued
 * DSGC_NTY_JOB rows and the rule counters. rule() inserts a rule, its running row and a
 * subscription; each test adds the monitored services and the log or report rows that should or
 * should not trigger it. All times are offsets from NOW.
 */
package com.minedex.dsgc.nty.entities.mynty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ystar.nty.NoticePush;
import com.minedex.dsgc.ystar.nty.bean.Detail;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TC_MY_NTY_JOB's work, as MyNtyRuleJobController and its handler do it: load the due rules, run
 * each on one connection, commit.
 */
class MyNtyRuleEntityTest {

    /**
     * Fixed once when the class loads, so every inserted time and every due check refers to the
     * same instant.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final long HOUR = 3600000L;

    @BeforeAll
    static void init() throws Exception {
        TestDb.init();
    }

    /** A rule due now, last run at lastRun, subscribed by user. */
    private static void rule(String id, String type, String expr, long interval, long lastRun, String user) throws Exception {
        // The day window spans the whole day and DISABLE_TIME is a day after NOW, so the rule is
        // active; the expression doubles as its description.
        TestDb.update("insert into DSGC_MN_RULES (RULE_ID, RULE_TITLE, RULE_TYPE, MN_LEVEL, DAY_BD, DAY_ED, RUN_INTERVAL, DISABLE_TIME, RULE_EXPR, RULE_EXPR_DESC)"
                + " values (?, ?, ?, 1, '00:00:00', '23:59:59', ?, ?, ?, ?)", id, id, type, interval, new Timestamp(NOW + 24 * HOUR), expr, expr);
        // Waiting state W, with a last run further back than the rule's interval, makes the rule
        // due on the next load.
        TestDb.update("insert into DSGC_MN_RULES_RUNING (RULE_ID, RULE_STAT, LAST_RUN_TIME) values (?, 'W', ?)", id, new Timestamp(lastRun));
        TestDb.update("insert into DSGC_MN_SUBCRIBES (SCB_USER, MN_RULE, IS_ENABLE) values (?, ?, 'Y')", user, id);
    }

    private static void runDueRules() throws Exception {
        try (Connection conn = DSUtils.getDSGCDBConnect()) {
            // With auto-commit off, every change made by the loads and rule runs becomes visible
            // together at the commit below.
            conn.setAutoCommit(false);
            // two polls in a row, as the controller's next poll comes while a rule runs: each rule is claimed once
            List<MyNtyRuleEntity> tasks = new ArrayList<>(Arrays.asList(MyNtyRuleEntity.loadMyNtyRuleTasks(conn, 10)));
            tasks.addAll(Arrays.asList(MyNtyRuleEntity.loadMyNtyRuleTasks(conn, 10)));
            for (MyNtyRuleEntity task : tasks) {
                // The loaded arrays may hold null slots; only real tasks are started.
                if (task != null) {
                    task.startMyNtyRule(conn);
                }
            }
            conn.commit();
        }
    }

    /** The queued notification of user from source: its details parse as NoticePush reads them. */
    private static List<Detail> queuedDetails(String user, String sour) throws Exception {
        List<Map<String, Object>> jobs = TestDb.query("select CNT_FORMAT from DSGC_NTY_JOB where NTY_TO = ? and NTY_SOUR = ? and NTY_STAT = 'W'", user, sour);
        // Exactly one waiting job per user and source; the CNT_FORMAT text must parse with
        // NoticePush.getDetailList.
        assertEquals(1, jobs.size());
        return NoticePush.getDetailList((String) jobs.get(0).get("CNT_FORMAT"));
    }

    @Test
    void serviceExceptionMatchingTheFilterBecomesNoticeAndQueuedNotification() throws Exception {
        rule("R_SE", "SE", null, 1000, NOW - 60000, "U_SE");
        // The doubled quotes give the filter instStat='0' and reqFrom='ERP'.
        TestDb.update("insert into DSGC_MN_SERVICES (RULE_ID, SERV_NO, FILTER_EXPR, EXPR_REF_ID) values ('R_SE', 'S_SE', 'instStat=''0'' and reqFrom=''ERP''', 'SEE_1')");
        TestDb.update("insert into DSGC_MN_SERVEXCPT_RULEEXPR (SEE_ID, RULE_ID, MN_LEVEL, IS_ENABLE, ALERT_COUNT) values ('SEE_1', 'R_SE', 2, 'Y', 0)");
        TestDb.update("insert into DSGC_MN_SUBCRIBES (SCB_USER, MN_RULE, IS_ENABLE) values ('U_SE', 'SEE_1', 'Y')");
        String insert = "insert into DSGC_LOG_INSTANCE (TRACK_ID, TOKEN, SERV_NO, REQ_FROM, INST_STATUS, BIZ_STATUS, START_TIME, END_TIME, CREATION_DATE) values (?, 'tk', 'S_SE', ?, ?, ?, ?, ?, ?)";
        // 10 s before NOW, which is after the rule's last run 60 s before NOW.
        Timestamp t = new Timestamp(NOW - 10000);
        // Only T_SE_1 fits the filter: T_SE_2 comes from CRM and T_SE_3 has status 1. So one
        // notice with one detail is expected.
        TestDb.update(insert, "T_SE_1", "ERP", "0", null, t, t, t);
        TestDb.update(insert, "T_SE_2", "CRM", "0", null, t, t, t);
        TestDb.update(insert, "T_SE_3", "ERP", "1", "0", t, t, t);

        runDueRules();

        List<Map<String, Object>> notices = TestDb.query("select REF_VALUE, MN_TYPE, MN_LEVEL from DSGC_MN_NOTICES where NTY_USER = 'U_SE'");
        assertEquals(1, notices.size());
        assertEquals("T_SE_1", notices.get(0).get("REF_VALUE"));
        assertEquals("SERV_EXCPT", notices.get(0).get("MN_TYPE"));
        assertEquals(1, queuedDetails("U_SE", "SERV_EXCPT").size());
        // The service expression's alert counter goes from 0 to 1, and the rule returns to W after
        // its run.
        assertEquals("1", TestDb.query("select ALERT_COUNT from DSGC_MN_SERVEXCPT_RULEEXPR where SEE_ID = 'SEE_1'").get(0).get("ALERT_COUNT").toString());
        assertEquals("W", TestDb.query("select RULE_STAT from DSGC_MN_RULES_RUNING where RULE_ID = 'R_SE'").get(0).get("RULE_STAT"));
    }

    @Test
    void slaAndApiRulesAlertOnTheirHourlyReports() throws Exception {
        // Each expression states the level a service should meet, and a notice is expected only
        // where the report breaks it. S_SLA has 5 of 10 failed (rateF 50), which breaks rateF <
        // 10. S_SLA_OK has 0 failed, which keeps it. A_ALA has 5 of 10 2xx (rate 50), which breaks
        // rate2xx >= 99.
        rule("R_SLA", "SLA", "rateF < 10", HOUR, NOW - 2 * HOUR, "U_SLA");
        rule("R_ALA", "ALA", "rate2xx >= 99", HOUR, NOW - 2 * HOUR, "U_ALA");
        rule("R_SLA7", "SLA", "rateF <= 7", HOUR, NOW - 2 * HOUR, "U_SLA7");
        TestDb.update("insert into DSGC_MN_SERVICES (RULE_ID, SERV_NO) values ('R_SLA', 'S_SLA'), ('R_SLA', 'S_SLA_OK'), ('R_ALA', 'A_ALA'), ('R_SLA7', 'S_SLA7')");
        // 61 minutes before NOW, inside the two hours since the rules' last run.
        Timestamp inWindow = new Timestamp(NOW - HOUR - 60000);
        TestDb.update("insert into RP_SERV_HOUR (SERV_NO, TOTAL_TIMES, TOTAL_TIMES_F, MAX_COST, MIN_COST, AVG_COST, CREATION_DATE) values ('S_SLA', 10, 5, 9, 1, 5, ?), ('S_SLA_OK', 10, 0, 9, 1, 5, ?),"
                + " ('S_SLA7', 100, 7, 9, 1, 5, ?)", inWindow, inWindow, inWindow);
        TestDb.update("insert into RP_API_HOUR (SERV_NO, TOTAL_TIMES, TOTAL_2XX, TOTAL_5XX, TOTAL_500, CREATION_DATE) values ('A_ALA', 10, 5, 5, 5, ?)", inWindow);
        TestDb.update("insert into DSGC_APIS (API_CODE, API_NAME) values ('A_ALA', 'order api')");

        runDueRules();

        assertEquals("SERV_ALERT", TestDb.query("select MN_TYPE from DSGC_MN_NOTICES where NTY_USER = 'U_SLA'").get(0).get("MN_TYPE"));
        assertEquals(1, queuedDetails("U_SLA", "SERV_ALERT").size());
        // The SLA rule's own counter is raised, once for the single breaking service.
        assertEquals("1", TestDb.query("select ALERT_COUNT from DSGC_MN_RULES where RULE_ID = 'R_SLA'").get(0).get("ALERT_COUNT").toString());
        assertEquals(List.of(), TestDb.query("select MN_TYPE from DSGC_MN_NOTICES where NTY_USER = 'U_SLA7'")); // 7 of 100 failed: rateF 7.00 meets rateF <= 7
        Map<String, Object> alaNotice = TestDb.query("select MN_TYPE, MN_TITLE from DSGC_MN_NOTICES where NTY_USER = 'U_ALA'").get(0);
        assertEquals("API_ALERT", alaNotice.get("MN_TYPE"));
        // The API notice's title and details carry the name from DSGC_APIS, not only the code
        // A_ALA.
        assertEquals("APIorder api(A_ALA)触发告警", alaNotice.get("MN_TITLE"));
        assertEquals("order api", queuedDetails("U_ALA", "API_ALERT").get(0).getServName());
    }
}
