/*
 * Tests that controller settings load from DSGC_CONTROLLER_CFG, that a later refresh picks up an
 * inserted row and then an updated one, and that an unknown controller code falls back to the
 * default maximum limit.
 */
package com.minedex.dsgc.common.process.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.minedex.dsgc.TestDb;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class ControllerCacheUtilsTest {

    @Test
    void loadsControllerSettingsAndPicksUpAChangedRow() throws Exception {
        TestDb.init();
        // The initial load runs before the insert, so the new row can reach the cache only through
        // a refresh.
        ControllerCacheUtils.loadControllerCfgFromDB();
        // LAST_UPDATE_DATE is set one second ahead, and the update below sets two seconds ahead,
        // so each refresh sees the row as newer than what was loaded.
        TestDb.update("insert into DSGC_CONTROLLER_CFG (CTLR_CODE, CTLR_NAME, ST_LIMIT, TASK_LIMIT, ST_TIMEOUT, FORCE_WAIT, SLEEP_TIME, LAST_UPDATE_DATE) values ('TC_CC_TEST', 'test', 3, 7, 5000, 'N', 100, ?)",
                new Timestamp(System.currentTimeMillis() + 1000));
        ControllerCacheUtils.refreshControllerCfgFromDB();
        assertEquals(3, ControllerCacheUtils.getMaxLimit("TC_CC_TEST"));
        assertEquals(7, ControllerCacheUtils.getBatchLimit("TC_CC_TEST"));
        assertEquals(5000, ControllerCacheUtils.getSubThreadExeTimeOutLimit("TC_CC_TEST"));
        // FORCE_WAIT 'N' reads as false.
        assertFalse(ControllerCacheUtils.getControllerIsForceWait("TC_CC_TEST"));
        assertEquals(100, ControllerCacheUtils.getControllerSleepTime("TC_CC_TEST"));

        TestDb.update("update DSGC_CONTROLLER_CFG set ST_LIMIT = 4, LAST_UPDATE_DATE = ? where CTLR_CODE = 'TC_CC_TEST'",
                new Timestamp(System.currentTimeMillis() + 2000));
        ControllerCacheUtils.refreshControllerCfgFromDB();
        assertEquals(4, ControllerCacheUtils.getMaxLimit("TC_CC_TEST"));
        // A code with no row returns DFT_SUB_THREAD_MAX_LIMIT rather than failing.
        assertEquals(ControllerCacheUtils.DFT_SUB_THREAD_MAX_LIMIT, ControllerCacheUtils.getMaxLimit("TC_UNKNOWN"));
    }
}
