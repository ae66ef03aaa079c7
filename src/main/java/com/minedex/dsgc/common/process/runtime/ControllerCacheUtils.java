/*
 * Holds per-controller tuning values read from the DSGC_CONTROLLER_CFG table in a map keyed by
 * controller code: sub-thread cap, batch size, sub-thread timeout, force-wait flag and sleep time.
 * The static initializer loads the map once. refreshControllerCfgFromDB reloads it only when the
 * table's newest last_update_date is later than the last refresh point. Each getter returns fixed
 * ProcessAliveInfo values for the heartbeat controller code and the cached row for any other code.
 * When no row is cached, the getter logs a warning and returns the class default.
 */
package com.minedex.dsgc.common.process.runtime;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理后台进程运行时需要的一些全局量
 */

public class ControllerCacheUtils {

    /** 一次最多增加的线程数，默认为1条 */
    public static final int DFT_SUB_THREAD_MAX_LIMIT = 1;

    /** 从数据库一次获取记录的最大数，默认配置为1条 */
    public static final int DFT_BATCH_LIMIT = 1;

    /** 子线程运行的超时时间，默认配置为30秒 */
    public static final long DFT_SUB_THREAD_TIME_OUT = 30000;

    /** 父进程是否一直等待子线程运行结束后才退出，默认为true */
    public static final boolean IS_FORE_WAIT = true;

    /** 后台进程休息的时间，默认为60秒 */
    public static final long WAIT_TIME = 60000;

    /**
     * Epoch milliseconds compared with the table's max last_update_date. It starts at class-load
     * time, so rows dated before startup never trigger a reload.
     */
    public static long LAST_REFRESH_POINT = System.currentTimeMillis();

    /**
     * Replaced as a whole by each successful load; a failed load leaves the previous map in place.
     */
    public static Map<String,ControllerCfgBean> CTLR_CFG_CACHE = new HashMap<>();

    static {
        // Runs on first use of the class, so the map is filled before any getter reads it. If this
        // load fails, the map stays empty and the getters fall back to their defaults.
        loadControllerCfgFromDB();
    }

    /**
     * 从数据库刷新加载进程参数配置(仅当程序执行中检查到需要刷新）：
     * ST_LIMIT、TASK_LIMIT、ST_TIMEOUT、FORCE_WAIT、SLEEP_TIME。
     */
    public static synchronized void refreshControllerCfgFromDB() {
        Connection conn = null;
        PreparedStatement qps = null;
        ResultSet rs = null;
        try {
            conn = DSUtils.getDSGCDBConnect();
            qps = conn.prepareStatement("select max(last_update_date) LAST_UPDATE_DATE from DSGC_CONTROLLER_CFG");
            rs = qps.executeQuery();
            if (rs.next()) {
                Timestamp lastUpdateDate = rs.getTimestamp("LAST_UPDATE_DATE");
                // A null max means the table has no dated rows. For example, with a refresh point
                // of T and a max of T+5s, the cache reloads and the point moves to T+5s, so the
                // same update is not reloaded again.
                if (lastUpdateDate != null
                        && lastUpdateDate.getTime() > LAST_REFRESH_POINT) {
                    loadControllerCfgFromDB();
                    LAST_REFRESH_POINT = lastUpdateDate.getTime();
                    DSGCLogger.infoProcessConfigurationAutoRefresh();
                }
            }
        } catch (Exception e) {
            //刷新后台进程模块配置参数失败，功能影响说明：处理正常继续执行，但无法获取最新的后台进程配置参数。
            e.printStackTrace();
        } finally {
            DSUtils.close(rs);
            DSUtils.close(qps);
            DSUtils.close(conn);
        }
    }

    /**
     * 从数据库加载进程参数配置：
     * ST_LIMIT、TASK_LIMIT、ST_TIMEOUT、FORCE_WAIT、SLEEP_TIME。
     */
    public static synchronized void loadControllerCfgFromDB() {
        Connection conn = null;
        PreparedStatement qps = null;
        ResultSet rs = null;
        try {
            // Rows are collected into a fresh map that is swapped in only after every row is read,
            // so an exception midway keeps the old cache.
            Map<String,ControllerCfgBean> cc = new HashMap<>();
            conn = DSUtils.getDSGCDBConnect();
            qps = conn.prepareStatement(
                    "select CTLR_CODE,CTLR_NAME,ST_LIMIT,TASK_LIMIT,ST_TIMEOUT,FORCE_WAIT,SLEEP_TIME from   DSGC_CONTROLLER_CFG");
            rs = qps.executeQuery();
            while (rs.next()){
                ControllerCfgBean ccb = new ControllerCfgBean();
                ccb.setCtlrCode(rs.getString("CTLR_CODE"));
                ccb.setCtlrName(rs.getString("CTLR_NAME"));
                ccb.setStLimit(rs.getInt("ST_LIMIT"));
                ccb.setTaskLimit(rs.getInt("TASK_LIMIT"));
                ccb.setStTimeout(rs.getLong("ST_TIMEOUT"));
                String isForceWait = rs.getString("FORCE_WAIT");
                // Only the exact string Y enables force wait; null, lowercase y or any other value
                // gives false.
                if("Y".equals(isForceWait)){
                    ccb.setForceWait(true);
                }else {
                    ccb.setForceWait(false);
                }
                ccb.setSleepTime(rs.getLong("SLEEP_TIME"));
                // If two rows share a CTLR_CODE, the row read later replaces the earlier one.
                cc.put(ccb.getCtlrCode(),ccb);
            }
            CTLR_CFG_CACHE = cc;
        } catch (Exception e) {
            DSGCLogger.errorProcessConfigurationFailed(e);
        } finally {
            DSUtils.close(rs);
            DSUtils.close(qps);
            DSUtils.close(conn);
        }
    }

    public static int getMaxLimit(String controllerCode) {
        // The heartbeat controller never consults the table; its five settings are constants in
        // ProcessAliveInfo.
        if (ProcessAliveInfo.TC_PROCESS_ALIVE_CONTROLLER.equals(controllerCode)) {
            return ProcessAliveInfo.TC_PROCESS_ALIVE_MAX_ST_LIMIT;
        }
        // A controller with no row logs this warning on every call, because nothing is ever cached
        // for it.
        ControllerCfgBean ccb = CTLR_CFG_CACHE.get(controllerCode);
        if (ccb != null) {
            return ccb.getStLimit();
        } else {
            DSGCLogger.warning("DSGC_PROCESS",null,"The process " + controllerCode + " 的属性ST_LIMIT缓存获取失败,将使用默认值："
                    + DFT_SUB_THREAD_MAX_LIMIT);
        }
        return DFT_SUB_THREAD_MAX_LIMIT;
    }

    public static int getBatchLimit(String controllerCode) {
        if (ProcessAliveInfo.TC_PROCESS_ALIVE_CONTROLLER.equals(controllerCode)) {
            return ProcessAliveInfo.TC_PROCESS_ALIVE_BATCH_LIMIT;
        }
        ControllerCfgBean ccb = CTLR_CFG_CACHE.get(controllerCode);
        if (ccb != null) {
          return ccb.getTaskLimit();
        } else {
            DSGCLogger.warning("DSGC_PROCESS",null,"The process " + controllerCode + "的属性TASK_LIMIT缓存获取失败,将使用默认值："
                    + DFT_BATCH_LIMIT);
        }
        return DFT_BATCH_LIMIT;
    }

    public static long getSubThreadExeTimeOutLimit(String controllerCode) {
        if (ProcessAliveInfo.TC_PROCESS_ALIVE_CONTROLLER.equals(controllerCode)) {
            return ProcessAliveInfo.TC_PROCESS_ALIVE_ST_TIME_OUT;
        }
        ControllerCfgBean ccb = CTLR_CFG_CACHE.get(controllerCode);
        if (ccb != null) {
            return  ccb.getStTimeout();
        } else {
            DSGCLogger.warning("DSGC_PROCESS",null,"The process " + controllerCode + "的属性ST_TIMEOUT缓存获取失败,将使用默认值："
                    + DFT_SUB_THREAD_TIME_OUT);
        }
        return DFT_SUB_THREAD_TIME_OUT;
    }

    public static boolean getControllerIsForceWait(String controllerCode) {
        if (ProcessAliveInfo.TC_PROCESS_ALIVE_CONTROLLER.equals(controllerCode)) {
            return ProcessAliveInfo.TC_PROCESS_ALIVE_IS_FORE_WAIT;
        }
        ControllerCfgBean ccb = CTLR_CFG_CACHE.get(controllerCode);
        if (ccb != null) {
            return  ccb.isForceWait();
        } else {
            DSGCLogger.warning("DSGC_PROCESS",null,"The process " + controllerCode + "的属性FORCE_WAIT缓存获取失败,将使用默认值："
                    +  IS_FORE_WAIT);
        }
        return IS_FORE_WAIT;
    }

    public static long getControllerSleepTime(String controllerCode) {
        if (ProcessAliveInfo.TC_PROCESS_ALIVE_CONTROLLER.equals(controllerCode)) {
            return ProcessAliveInfo.TC_PROCESS_ALIVE_WAIT_TIME;
        }
        ControllerCfgBean ccb = CTLR_CFG_CACHE.get(controllerCode);
        if (ccb != null) {
            return ccb.getSleepTime();
        } else {
            DSGCLogger.warning("DSGC_PROCESS",null,"The process " + controllerCode
                    + "的属性SLEEP_TIME缓存获取失败,将使用默认值：" + WAIT_TIME);
        }
        return WAIT_TIME;
    }


    public static String getCacheValue(String controllerCode, String congfigColumn) {
        return "";
    }
}
