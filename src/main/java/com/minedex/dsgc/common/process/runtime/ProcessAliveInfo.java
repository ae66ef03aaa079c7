/*
 * Process-wide shared values: a map of ExecuteProcess instances by name, an id randomly generated
 * at class load, and reporting intervals. It also holds the fixed settings that
 * ControllerCacheUtils returns for the TC_PROCESS_ALIVE controller instead of reading the table.
 */
package com.minedex.dsgc.common.process.runtime;

import com.minedex.dsgc.common.process.ExecuteProcess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ProcessAliveInfo {
    // 用来保存进程
    public static Map<String, ExecuteProcess> processMap = new HashMap<>();

    public static String processID = UUID.randomUUID().toString();

    /**
     * Five minutes in milliseconds; ProcessStatistics logs at most once per this interval.
     */
    public static long STATISTIC_REPORT_TIME = 5 * 60 * 1000l;

    public static long MIN_PURGE_TOT_TIME = 30 * 1000l;

    //发送进程心跳的小进程属性

    public static final String TC_PROCESS_ALIVE_CONTROLLER = "TC_PROCESS_ALIVE";

    public static final int TC_PROCESS_ALIVE_MAX_ST_LIMIT = 1;

    public static final int TC_PROCESS_ALIVE_BATCH_LIMIT = 1;

    public static final long TC_PROCESS_ALIVE_ST_TIME_OUT = 30 * 1000;

    public static final boolean TC_PROCESS_ALIVE_IS_FORE_WAIT = true;

    public static final long TC_PROCESS_ALIVE_WAIT_TIME = 5 * 1000;

    public static final long CLEAN_ALL_PROCESS_TIME_LIMIT = 10 * 1000;
}
