/*
 * Runs each ESS job end to end against the test database. The start method adds a controller row,
 * and, when a group is given, a job row that is already due. It then reloads the controller cache
 * and starts only that controller through DsgcDaemon. Each test writes source rows, polls with
 * await until the job's output tables hold the expected values, then asserts on them. The daemon
 * is stopped after every test, and tests that add shared rows or web endpoints also clean up in
 * finally blocks. The last test calls DEssJobEntity.loadEntityList directly to see which instances
 * it claims.
 */
package com.minedex.dsgc.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.boot.DsgcDaemon;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.process.ExecuteProcess;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.common.process.runtime.ProcessAliveInfo;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.bean.DEssKeyBean;
import com.minedex.dsgc.ess.entitys.DEssJobEntity;
import com.minedex.dsgc.ess.client.cdcserv.SendServiceCdcDataPortType;
import com.minedex.dsgc.ess.client.cdcserv.types.CdcKeyType;
import com.minedex.dsgc.ess.client.cdcserv.types.CdcOutputType;
import com.minedex.dsgc.ess.client.dbtime.GetSysDBDate_ptt;
import com.minedex.dsgc.ess.client.dbtime.types.GetSysDBDatePSInput;
import com.minedex.dsgc.ess.client.dbtime.types.GetSysDBDatePSOutput;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each ESS job as the daemon runs it: a DSGC_CONTROLLER_CFG row (and, for the scheduled jobs, a
 * DSGC_ESS_INSTANCE row) is configured, the start class starts that controller, and the test
 * waits for the job's output.
 */
class EssJobsTest {

    /**
     * The database is set up once for the whole class, not per test, so each test uses its own
     * controller, service and job codes.
     */
    @BeforeAll
    static void db() throws Exception {
        TestDb.init();
    }

    /**
     * Stops the daemon after each test, so a controller started by one test does not keep running
     * in the next.
     */
    @AfterEach
    void stopDaemon() {
        DsgcDaemon.stop();
    }

    static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** Configures a controller (and a scheduling job of the group, if given) and starts it. */
    static ExecuteProcess start(String ctrl, String group, String textAttr1) throws Exception {
        // The controller code is bound twice, as CTLR_CODE and CTLR_NAME, and the last update date
        // comes from the database's sysdate.
        TestDb.update("insert into DSGC_CONTROLLER_CFG(CTLR_CODE,CTLR_NAME,ST_LIMIT,TASK_LIMIT,ST_TIMEOUT,FORCE_WAIT,SLEEP_TIME,LAST_UPDATE_DATE)"
                + " values(?,?,1,1,60000,'N',200,sysdate)", ctrl, ctrl);
        if (group != null) {
            // The job row uses the controller code as both SJOB_ID and SJOB_CTRLER, and ctrl +
            // "_JOB" as SJOB_CODE, so TC_ESS_TIMER_SERVICE gives TC_ESS_TIMER_SERVICE_JOB. Status
            // 'W' with SJOB_CKT set to now makes the job due at once, and textAttr1 goes into
            // TEXT_ATTRIBUE1.
            TestDb.update("insert into DSGC_ESS_INSTANCE(SJOB_ID,SJOB_CTRLER,SJOB_GROUP,SJOB_CODE,SOUR_CKT,SJOB_CKT,SJOB_INTERVAL,SJOB_STATUS,TEXT_ATTRIBUE1)"
                    + " values(?,?,?,?,?,?,1000,'W',?)", ctrl, ctrl, group, ctrl + "_JOB", now(), now(), textAttr1);
        }
        // Reloaded after the inserts so the start below sees the new controller row.
        ControllerCacheUtils.loadControllerCfgFromDB();
        DsgcDaemon.start(List.of(ctrl));
        // Map lookup by controller code; the result is null if nothing was registered under it.
        return ProcessAliveInfo.processMap.get(ctrl);
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 200 ms for at most 30 seconds, then fails with "timed out". A condition that
        // throws fails the test at once.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }

    static List<Map<String, Object>> rows(String sql, Object... args) throws Exception {
        return TestDb.query(sql, args);
    }

    @Test
    void serviceReportGathersInstancesInsertedWhileRunningAndTheDaemonStops() throws Exception {
        // The half-second pause lets the job run before any log rows exist, so the rows below are
        // inserted while it is running.
        ExecuteProcess ctrl = start("TC_T3_SERV_RPT", "SERVICE_REPORT", null);
        Thread.sleep(500);
        String ins = "insert into DSGC_LOG_INSTANCE(SERV_NO,REQ_FROM,INST_STATUS,MSG_NUM,MSG_SIZE,START_TIME,END_TIME,CREATION_DATE,LAST_UPDATE_DATE)"
                + " values('T3_SERV','T3_APP',?,?,?,?,?,?,?)";
        // Two T3_SERV calls from T3_APP: status '1' lasting 300 ms (1000 to 1300) with 2 messages,
        // and status '0' lasting 100 ms with 4 messages. Each report table should show TOTAL_TIMES
        // 2, one failure, MAX_COST 300 and MAX_MSG_NUM 4.
        TestDb.update(ins, "1", 2, 1.5, new Timestamp(1000), new Timestamp(1300), now(), now());
        TestDb.update(ins, "0", 4, 2.5, new Timestamp(1000), new Timestamp(1100), now(), now());
        // Each of the five period tables is awaited on its own until it holds one row with
        // TOTAL_TIMES 2, and then its other columns are checked.
        for (String t : new String[]{"HOUR", "DAY", "MONTH", "YEAR", "TOTAL"}) {
            String q = "select TOTAL_TIMES,TOTAL_TIMES_F,MAX_COST,MAX_MSG_NUM from RP_SERV_" + t + " where SERV_NO='T3_SERV' and CLIENT='T3_APP'";
            await(() -> rows(q).size() == 1 && ((Number) rows(q).get(0).get("TOTAL_TIMES")).intValue() == 2);
            Map<String, Object> r = rows(q).get(0);
            assertEquals(1, ((Number) r.get("TOTAL_TIMES_F")).intValue());
            assertEquals(300, ((Number) r.get("MAX_COST")).intValue());
            assertEquals(4, ((Number) r.get("MAX_MSG_NUM")).intValue());
        }
        // Stopped inside the test so it can check that the controller reached STAT_STOPED and that
        // waitingProcessStop returns true.
        DsgcDaemon.stop();
        assertEquals(ExecuteProcess.STAT_STOPED, ctrl.getStat());
        assertTrue(ctrl.waitingProcessStop());
    }

    @Test
    void systemReportGathersOutboundCalls() throws Exception {
        start("TC_T3_SYS_RPT", "SYSTEM_REPORT", null);
        String ins = "insert into DSGC_LOG_OUTBOUND(SERV_NO,REQ_FROM,SEND_TO,STATUS,REQ_MSG_SIZE,REQ_TIME,RES_TIME,CREATION_DATE,LAST_UPDATE_DATE)"
                + " values('T3_SYS_SERV','T3_APP','T3_BACKEND',?,10,?,?,?,?)";
        // Two outbound calls to T3_BACKEND, one of 50 ms and one of 200 ms. The query joins the
        // hourly and yearly tables on service and receiver, so it returns a row only once both
        // tables have been filled.
        TestDb.update(ins, "1", new Timestamp(1000), new Timestamp(1050), now(), now());
        TestDb.update(ins, "0", new Timestamp(1000), new Timestamp(1200), now(), now());
        String q = "select t.TOTAL_TIMES,t.TOTAL_TIMES_F,y.TOTAL_TIMES YEAR_TIMES from RP_SYS_HOUR t, RP_SYS_YEAR y"
                + " where t.SERV_NO='T3_SYS_SERV' and t.RECEIVE='T3_BACKEND' and y.SERV_NO=t.SERV_NO and y.RECEIVE=t.RECEIVE";
        await(() -> rows(q).size() == 1 && ((Number) rows(q).get(0).get("YEAR_TIMES")).intValue() == 2);
        assertEquals(2, ((Number) rows(q).get(0).get("TOTAL_TIMES")).intValue());
        assertEquals(1, ((Number) rows(q).get(0).get("TOTAL_TIMES_F")).intValue());
    }

    @Test
    void apiReportGathersGatewayCallsByStatusClass() throws Exception {
        start("TC_T3_API_RPT", "API_REPORT", null);
        String ins = "insert into DAG_LOG_INSTANCE(API_CODE,CSM_CODE,RES_CODE,REQ_MSG_SIZE,RES_MSG_SIZE,COST_TIME,CREATION_DATE,LAST_UPDATE_DATE)"
                + " values('T3_API','T3_CSM',?,10,20,30,?,?)";
        // Status codes 200 and 502. The hourly row must count both, with one under TOTAL_200, and
        // the 502 under both TOTAL_5XX and TOTAL_502. The join to RP_API_TOTAL waits for the
        // all-time count of 2.
        TestDb.update(ins, 200, now(), now());
        TestDb.update(ins, 502, now(), now());
        String q = "select t.TOTAL_TIMES,t.TOTAL_200,t.TOTAL_5XX,t.TOTAL_502,a.TOTAL_TIMES ALL_TIMES from RP_API_HOUR t, RP_API_TOTAL a"
                + " where t.SERV_NO='T3_API' and t.CLIENT='T3_CSM' and a.SERV_NO=t.SERV_NO and a.CLIENT=t.CLIENT";
        await(() -> rows(q).size() == 1 && ((Number) rows(q).get(0).get("ALL_TIMES")).intValue() == 2);
        Map<String, Object> r = rows(q).get(0);
        assertEquals(2, ((Number) r.get("TOTAL_TIMES")).intValue());
        assertEquals(1, ((Number) r.get("TOTAL_200")).intValue());
        assertEquals(1, ((Number) r.get("TOTAL_5XX")).intValue());
        assertEquals(1, ((Number) r.get("TOTAL_502")).intValue());
    }

    /** Stand-in of the ESB's CDC-data service: records each request and answers "S". */
    @WebService(serviceName = "SendCdcDataService", portName = "SendCdcDataPort", targetNamespace = "http://www.vendor.example/ess/SendServiceCdcDataServ",
            endpointInterface = "com.minedex.dsgc.ess.client.cdcserv.SendServiceCdcDataPortType")
    public static class CdcStandIn implements SendServiceCdcDataPortType {
        /**
         * Static and never cleared, so the timer test reads the first call recorded in this JVM.
         * Requests arrive on the endpoint's threads while the test thread reads, which is why a
         * copy-on-write list is used.
         */
        static final List<CdcKeyType> CALLS = new CopyOnWriteArrayList<>();

        public CdcOutputType sendCdcDataOper(CdcKeyType cdcKey) {
            CALLS.add(cdcKey);
            CdcOutputType out = new CdcOutputType();
            out.setRtnCode("S");
            return out;
        }
    }

    /** Stand-in of the ESB's DB-time service: the database time of the data source named by sysDBCode. */
    @WebService(serviceName = "getSysDBDate_bindQSService", portName = "getSysDBDate_bindQSPort", targetNamespace = "http://xmlns.oracle.com/HitachiOSBApp/CommonProj/GetSysDBDatePS",
            endpointInterface = "com.minedex.dsgc.ess.client.dbtime.GetSysDBDate_ptt")
    public static class DbTimeStandIn implements GetSysDBDate_ptt {
        public GetSysDBDatePSOutput getSysDBDate(GetSysDBDatePSInput in) {
            // Opens the data source keyed by sysDBCode and returns that database's current time as
            // an XML calendar. Any failure is rethrown unchecked, and the connection is closed in
            // every case.
            Connection conn = DSUtils.getConnectionByKey(in.getSysDBCode());
            try {
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(DSUtils.getDBSysdateInMills(conn));
                GetSysDBDatePSOutput out = new GetSysDBDatePSOutput();
                out.setCurDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
                return out;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                DSUtils.close(conn);
            }
        }
    }

    @Test
    void timerServiceSendsItsWindowToTheCdcServiceAndRecordsTheCheckpoint() throws Exception {
        String base;
        // Binding port 0 and then closing the socket picks a port that was free a moment ago. Both
        // endpoints are then published on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + free.getLocalPort();
        }
        Endpoint cdc = Endpoint.publish(base + "/cdc", new CdcStandIn());
        Endpoint dbTime = Endpoint.publish(base + "/dbtime", new DbTimeStandIn());
        try {
            // Points the CDC and DB-time WSDL and endpoint properties at the local endpoints, then
            // refreshes the property map so the job reads the new values.
            String[][] props = {{"ESB_CDC_DATA_WSDL_URL", base + "/cdc?wsdl"}, {"ESB_HTTP_BASIC_URL", base},
                    {"ESB_GET_DB_TIME_WSDL_URL", base + "/dbtime?wsdl"}, {"ESB_GET_DB_TIME_URL", base + "/dbtime"}};
            for (String[] p : props) {
                TestDb.update("insert into FND_PROPERTIES(PROPERTY_KEY,PROPERTY_VALUE) values(?,?)", p[0], p[1]);
            }
            FndPropertiesHelper.refreshPropertiesMap();
            // Maps the job code to IB_URI '/cdc', and refreshes the SERVICE_CFG cache so the new
            // row is loaded.
            TestDb.update("insert into DSGC_SERVICES_URI(SERV_NO,IB_URI) values('TC_ESS_TIMER_SERVICE_JOB','/cdc')");
            ConfigCacheStore.getInstance().refreshSpecifyConfig("SERVICE_CFG");
            start("TC_ESS_TIMER_SERVICE", "TIMER_SERVICE", "DSGC");
            String q = "select PUID,SD,ED from DSGC_ESS_CKT where SJOB_CODE='TC_ESS_TIMER_SERVICE_JOB'";
            // Waits for the job's checkpoint row. Then checks that the first CDC call carries the
            // same PUID, the job code as its service number, and an end time equal to ED in
            // milliseconds.
            await(() -> !rows(q).isEmpty());
            Map<String, Object> ckt = rows(q).get(0);
            CdcKeyType call = CdcStandIn.CALLS.get(0);
            assertEquals(ckt.get("PUID"), call.getPuid());
            assertEquals("TC_ESS_TIMER_SERVICE_JOB", call.getServNo());
            assertEquals(((Timestamp) ckt.get("ED")).getTime(), call.getEd().toGregorianCalendar().getTimeInMillis());
        } finally {
            DsgcDaemon.stop();
            cdc.stop();
            dbTime.stop();
        }
    }

    @Test
    void hostMetricsAreCollectedIntoThePcTables() throws Exception {
        // A null group adds no job row, so the controller starts with only its controller row. The
        // NET table is awaited first, and the CPU, MEM and IO tables must then have rows too.
        start("TC_ESS_OFFLINE_PC_INFO_COLLECTION", null, null);
        await(() -> !rows("select ID from DSGC_PC_NET_INFO").isEmpty());
        for (String t : new String[]{"CPU", "MEM", "IO", "NET"}) {
            assertTrue(!rows("select ID from DSGC_PC_" + t + "_INFO").isEmpty(), t);
        }
        Map<String, Object> mem = rows("select USAGE,MEM_TOTAL,MEM_USE from DSGC_PC_MEM_INFO").get(0);
        // Values are stored as strings. Usage must be a fraction strictly between 0 and 1, and
        // used memory must not exceed the total.
        float usage = Float.parseFloat((String) mem.get("USAGE"));
        assertTrue(usage > 0 && usage < 1, "usage " + usage);
        assertTrue(Float.parseFloat((String) mem.get("MEM_TOTAL")) >= Float.parseFloat((String) mem.get("MEM_USE")));
    }

    @Test
    void jvmInfoIsReadOverT3FromTheAdminServerOfTheCurrentEnv() throws Exception {
        // the current env's row, unless another test made one; removed afterwards
        TestDb.update("insert into DSGC_ENV_INFO_CFG(ENV_CODE,ENV_NAME,ADMIN_IP,ADMIN_PORT,ADMIN_USER,ADMIN_PD) select 'DEV','t3-jvm-test','127.0.0.1','7001','weblogic','welcome1'"
                + " from dual where not exists (select 1 from DSGC_ENV_INFO_CFG where ENV_CODE='DEV')");
        try {
            // The values must describe this same JVM: MEM_TOTAL equals maxMemory, MEM_USE is at
            // most totalMemory, and there is more than one execute thread.
            start("TC_ESS_OFFLINE_JVM_INFO_COLLECTION", null, null);
            String q = "select SERVICE_STATUS,MEM_TOTAL,MEM_USE,EXECUTE_THREAD_TOTAL_COUNT from DSGC_SERVER_INFO where SERVER='AdminServer'";
            await(() -> !rows(q).isEmpty());
            Map<String, Object> r = rows(q).get(0);
            assertEquals("RUNNING", r.get("SERVICE_STATUS"));
            assertEquals(Runtime.getRuntime().maxMemory() + "", r.get("MEM_TOTAL"));
            assertTrue(Long.parseLong((String) r.get("MEM_USE")) <= Runtime.getRuntime().totalMemory(), (String) r.get("MEM_USE"));
            assertTrue(Integer.parseInt((String) r.get("EXECUTE_THREAD_TOTAL_COUNT")) > 1);
        } finally {
            DsgcDaemon.stop();
            // Deletes only the row this test added, found by its ENV_NAME, so a DEV row created
            // elsewhere is kept.
            TestDb.update("delete from DSGC_ENV_INFO_CFG where ENV_NAME='t3-jvm-test'");
        }
    }

    @Test
    void metaSyncCopiesChangedServiceRowsToTheTargetEnvironment() throws Exception {
        // A second in-memory H2 database acts as the target environment. DB_CLOSE_DELAY=-1 keeps
        // it alive between the connections opened here and by the job.
        String target = "jdbc:h2:mem:t3meta;MODE=Oracle;DB_CLOSE_DELAY=-1";
        String table = "create table T3_SERV_CFG(SERV_NO VARCHAR2(100), CFG_VALUE VARCHAR2(100), LAST_UPDATE_DATE TIMESTAMP)";
        try (Connection tar = DSUtils.getDSGCDBConnect(target)) {
            tar.createStatement().execute(table);
            // The target holds 'old' with no update date, while the source gets 'new' with a
            // current LAST_UPDATE_DATE.
            tar.createStatement().execute("insert into T3_SERV_CFG values('T3_META_SERV','old',null)");
        }
        TestDb.update(table);
        TestDb.update("insert into T3_SERV_CFG values('T3_META_SERV','new',?)", now());
        // These rows link things up: service T3_META_SERV maps to '/t3/meta', that URI is deployed
        // to T3ENV, and DSGC_T3ENV_DS holds T3ENV's JDBC URL. The DPL_METAS row names the table
        // and a WHERE clause keyed on SERV_NO.
        TestDb.update("insert into DSGC_SERVICES_URI(SERV_NO,IB_URI) values('T3_META_SERV','/t3/meta')");
        TestDb.update("insert into DSGC_URI_DPL_ENV(ENV_CODE,IB_URI,LAST_UPDATE_DATE) values('T3ENV','/t3/meta',?)", now());
        TestDb.update("insert into FND_PROPERTIES(PROPERTY_KEY,PROPERTY_VALUE) values('DSGC_T3ENV_DS',?)", target);
        FndPropertiesHelper.refreshPropertiesMap();
        TestDb.update("insert into DSGC_DPL_METAS(META_ITEM,TBL_NAME,WHERE_CASE) values('SERV_CFG_META','T3_SERV_CFG','where SERV_NO = ?')");
        try {
            start("TC_T3_META_SYNC", "META_SYNC", null);
            // Passes only when the target holds exactly one row and its value is 'new', so the old
            // row must be replaced, not joined by a second one.
            await(() -> {
                try (Connection tar = DSUtils.getDSGCDBConnect(target)) {
                    ResultSet rs = tar.createStatement().executeQuery("select CFG_VALUE from T3_SERV_CFG");
                    return rs.next() && "new".equals(rs.getString(1)) && !rs.next();
                }
            });
        } finally {
            DsgcDaemon.stop();
            TestDb.update("delete from DSGC_DPL_METAS where TBL_NAME='T3_SERV_CFG'");
            TestDb.update("delete from DSGC_URI_DPL_ENV where ENV_CODE='T3ENV'");
        }
    }

    @Test
    void aControllerClaimsOnlyItsDueWaitingRetryableOrTimedOutJobs() throws Exception {
        // Six jobs, each listed as suffix, status, SJOB_CKT, CUR_START_TIME, retry interval and
        // timeout, with one due and one not due per status. For W, A's checkpoint is a minute past
        // and B's is an hour ahead. For F, C started a minute ago with a 1000 ms retry interval,
        // while D started now with an hour's interval. For R, C's counterpart E started a minute
        // ago with a 1000 ms timeout, while F has an hour left.
        long t = System.currentTimeMillis();
        Object[][] jobs = {{"A", "W", t - 60000, null, null, null}, {"B", "W", t + 3600000, null, null, null},
                {"C", "F", t - 60000, t - 60000, 1000, null}, {"D", "F", t - 60000, t, 3600000, null},
                {"E", "R", t - 60000, t - 60000, null, 1000}, {"F", "R", t - 60000, t, null, 3600000}};
        for (Object[] j : jobs) {
            TestDb.update("insert into DSGC_ESS_INSTANCE(SJOB_ID,SJOB_CTRLER,SJOB_STATUS,SJOB_CKT,CUR_START_TIME,SJOB_RETRY_INTERVAL,SJOB_TIMEOUT)"
                    + " values(?,'TC_T3_CLAIM',?,?,?,?,?)", "T3_CLAIM_" + j[0], j[1], new Timestamp((Long) j[2]),
                    j[3] == null ? null : new Timestamp((Long) j[3]), j[4], j[5]);
        }
        Set<String> claimed = new TreeSet<>();
        // Auto-commit is off while claiming. The limit of 10 is above the six rows, so only the
        // due rules decide the result, and null entries are skipped.
        try (Connection conn = DSUtils.getDSGCDBConnect()) {
            conn.setAutoCommit(false);
            for (DEssKeyBean k : DEssJobEntity.loadEntityList(conn, "TC_T3_CLAIM", 10)) {
                if (k != null) {
                    claimed.add(k.getSjobId());
                }
            }
        }
        assertEquals(Set.of("T3_CLAIM_A", "T3_CLAIM_C", "T3_CLAIM_E"), claimed);
    }
}
