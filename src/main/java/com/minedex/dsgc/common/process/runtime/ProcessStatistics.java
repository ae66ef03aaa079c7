/*
 * Keeps running minimum, maximum and average figures for one controller: task-load time,
 * concurrent sub-thread count, and per-task execution time with a failure count. Callers feed it
 * through loadStatistics, threadStatisitcs and exeStatisitcs. Only threadStatisitcs reports: it
 * logs every figure once STATISTIC_REPORT_TIME has passed since the last report. It also zeroes
 * all figures once REST_TIME has passed since the last reset.
 */
package com.minedex.dsgc.common.process.runtime;

import com.minedex.dsgc.common.logger.DSGCLogger;

/**
 * 后台进程运行中内存中的统计数据，根据配置的时间间隔定时写入日志。
 */

public class ProcessStatistics {

    private long LAST_RESET_TIME = System.currentTimeMillis();

    /**
     * Three hours in milliseconds; once the time since LAST_RESET_TIME exceeds it, all figures
     * restart from zero.
     */
    private long REST_TIME = 3 * 60 * 60 * 1000;
    private String controllerCode;

    private long LAST_REPORT_TIME = System.currentTimeMillis();

    public ProcessStatistics(String controllerCode) {
        this.controllerCode = controllerCode;
    }

    /** 任务获取时间统计次数 */
    private double load_sts_count = 0;

    /** 任务获取平均时间 */
    private double rpt_avg_load_cost = 0;

    /** 任务获取最大时间 */
    private double rpt_max_load_cost = 0;

    /** 任务获取最小时间 */
    private double rpt_min_load_cost = 0;

    /** 线程数统计次数 */
    private double thread_sts_count = 0;

    /** 平均开启线程数 */
    private double rpt_avg_threads = 0;

    /** 最小线程开启数 */
    private double rpt_min_threads = 0;

    /** 最大线程开启数 */
    private double rpt_max_threads = 0;

    /** 执行次数 */
    private double rpt_exe_times = 0;

    /** 平均花费时间 */
    private double rpt_avg_cost = 0;

    /** 最大花费时间 */
    private double rpt_max_cost = 0;

    /** 最小花费时间 */
    private double rpt_min_cost = 0;

    /** 失败统计 */
    private double rpt_fail_times = 0;

    /**
     * 后台进程执行某任务实例取数耗时的统计。
     * @param cost 本次获取任务耗时
     */
    public void loadStatistics(long cost) {

        // Incremental mean with no stored samples. For example, an average of 10 over 3 samples
        // plus a new cost of 30 gives (10*3+30)/4 = 15.
        rpt_avg_load_cost = (rpt_avg_load_cost * load_sts_count + cost) / (load_sts_count + 1);

        if (rpt_max_load_cost < cost)
            rpt_max_load_cost = cost;
        // Zero stands for no minimum yet, so the first sample always sets it, and a recorded cost
        // of 0 is replaced by the next sample.
        if (rpt_min_load_cost == 0 || rpt_min_load_cost > cost) {
            rpt_min_load_cost = cost;
        }
        load_sts_count++;
    }

    /**
     * 统计进程运行当前的线程数和后台进程群运行时间，达到配置的时间后，统计数据并写日志。
     * @param curThreadCount 本次统计的实例线程数。
     */
    public void threadStatisitcs(long curThreadCount) {

        rpt_avg_threads = (thread_sts_count * rpt_avg_threads + curThreadCount)
                / (thread_sts_count + 1);

        if (rpt_min_threads == 0 || rpt_min_threads > curThreadCount) {
            rpt_min_threads = curThreadCount;
        }
        if (rpt_max_threads < curThreadCount) {
            rpt_max_threads = curThreadCount;
        }
        thread_sts_count++;
        // The report check lives only here, so figures are logged only while thread counts are
        // being sampled. Each value is rounded up to a whole number, and the last field is seconds
        // since the last reset.
        if (System.currentTimeMillis() - LAST_REPORT_TIME >= ProcessAliveInfo.STATISTIC_REPORT_TIME) {
            DSGCLogger.infoProcessStatistics(
                     controllerCode,
                    ControllerCacheUtils.getMaxLimit(controllerCode) + "",
                    curThreadCount + "",
                    Double.valueOf(Math.ceil(rpt_avg_threads)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_max_threads)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_avg_cost)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_max_cost)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_min_cost)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_exe_times)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_fail_times)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_avg_load_cost)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_max_load_cost)).intValue() + "",
                    Double.valueOf(Math.ceil(rpt_min_load_cost)).intValue() + "",
                    (System.currentTimeMillis() - LAST_RESET_TIME) / 1000 + "");

            LAST_REPORT_TIME = System.currentTimeMillis();
        }
        // Reset runs separately from reporting. With a five-minute report interval and a
        // three-hour reset, about 36 reports draw on one accumulation window before everything is
        // zeroed.
        if ((System.currentTimeMillis() - LAST_RESET_TIME) > REST_TIME) {
            load_sts_count = 0;
            rpt_avg_load_cost = 0;
            rpt_max_load_cost = 0;
            rpt_min_load_cost = 0;

            thread_sts_count = 0;
            rpt_avg_threads = 0;
            rpt_min_threads = 0;
            rpt_max_threads = 0;

            rpt_exe_times = 0;
            rpt_avg_cost = 0;
            rpt_max_cost = 0;
            rpt_min_cost = 0;
            rpt_fail_times = 0;

            LAST_RESET_TIME = System.currentTimeMillis();
        }

    }

    /**
     * 统计任务实例每次执行耗时
     * @param cost 当次执行耗时
     * @param isSuccess 当次执行是否成功
     */
    public void exeStatisitcs(long cost, boolean isSuccess) {

        if (rpt_min_cost == 0 || rpt_min_cost > cost) {
            rpt_min_cost = cost;
        }
        if (rpt_max_cost < cost) {
            rpt_max_cost = cost;
        }
        // Same incremental mean as the load figures; the counter rises afterwards, so the divisor
        // already includes this sample.
        rpt_avg_cost = (rpt_avg_cost * rpt_exe_times + cost) / (rpt_exe_times + 1);

        rpt_exe_times++;

        // A failed run still feeds its cost into the minimum, maximum and average, and is also
        // counted here.
        if (!isSuccess) {
            rpt_fail_times++;
        }

    }
}
