/*
 * Tracks the in-flight tasks of one controller code, keyed by a caller-chosen key, and decides
 * whether another task may start under the per-controller limit from ControllerCacheUtils. Callers
 * register a task with addOneThread and release it with reduceOneThread, which passes the elapsed
 * time and the outcome to ProcessStatistics. getThreadIsFree records the current count, sometimes
 * purges entries that have run past the sub-thread timeout, and then compares the count with the
 * limit. Changes to the map and calls into the statistics happen under lockObj.
 */
package com.minedex.dsgc.common.process.runtime;

import com.minedex.dsgc.common.logger.DSGCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadLimitUtils {

	/**
	 * Monitor shared by add, reduce, the count-and-purge step and the load statistics.
	 */
	private final Object lockObj = new Object();

	private String controllerCode = null;
	/**
	 * Maps each task key to its start time and caller-supplied description; the map size is the
	 * running count checked against the limit.
	 */
	private Map<String, ThreadObjBean> threadPoolMap = new HashMap<String, ThreadObjBean>();
	/**
	 * Starts at construction, so the first purge waits at least one full interval.
	 */
	private long lastExePurgeTimeOutThread = System.currentTimeMillis();
	private ProcessStatistics sts;

	public ThreadLimitUtils(String controllerCode) {
		this.controllerCode = controllerCode;
		sts = new ProcessStatistics(this.controllerCode);
	}

	/**
	 * Putting an existing key replaces its bean and restarts its clock, so the count does not grow
	 * for a duplicate key.
	 */
	public void addOneThread(String threadKey, String threadInfo) {
		synchronized (lockObj) {
			ThreadObjBean tb = new ThreadObjBean(threadInfo);
			threadPoolMap.put(threadKey, tb);
		}
	}

	/**
	 * For an unknown or already purged key, no statistic is recorded and the remove does nothing.
	 */
	public void reduceOneThread(String threadKey, boolean isSuccess) {
		synchronized (lockObj) {
			ThreadObjBean tb = threadPoolMap.get(threadKey);
			if (tb != null) {
				sts.exeStatisitcs(System.currentTimeMillis() - tb.getStartTimeInMillis(), isSuccess);
			}
			threadPoolMap.remove(threadKey);
		}
	}

	/**
	 * Purging runs before the comparison, so timed-out entries free their slots: with a limit of
	 * 5, four entries give true and five give false.
	 */
	public boolean getThreadIsFree() {
		synchronized (lockObj) {
			sts.threadStatisitcs(threadPoolMap.size());
			selfPurgeTimeOutThreads();
		}

		if (threadPoolMap.size() < ControllerCacheUtils.getMaxLimit(controllerCode)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Costs of zero or less are not recorded.
	 */
	public void statisticGetTaskTime(long cost) {
		if (cost > 0) {
			synchronized (lockObj) {
				sts.loadStatistics(cost);
			}
		}

	}

	/**
	 * Runs only when the time since the last purge exceeds both MIN_PURGE_TOT_TIME and the
	 * timeout; callers already hold lockObj.
	 */
	private void selfPurgeTimeOutThreads() {
		long pt = System.currentTimeMillis() - lastExePurgeTimeOutThread;
		if (pt > ProcessAliveInfo.MIN_PURGE_TOT_TIME
				&& pt > ControllerCacheUtils.getSubThreadExeTimeOutLimit(controllerCode)) {
			purgeTimeOutThreads();
		}
	}

	private void purgeTimeOutThreads() {
		Iterator<String> keyIter = threadPoolMap.keySet().iterator();
		Long timeLimit = ControllerCacheUtils.getSubThreadExeTimeOutLimit(controllerCode);
		// Keys are collected first and removed afterwards, because removing from a HashMap while
		// iterating its key set throws ConcurrentModificationException.
		List<String> needPurgeKey = new ArrayList<String>();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			ThreadObjBean tb = threadPoolMap.get(key);
			if (tb.isExeTimeOut(timeLimit)) {
				DSGCLogger.warningPurgeControllerThreads(key, controllerCode, tb.getThreadInfo());
				needPurgeKey.add(key);
			}
		}
		if (needPurgeKey.size() > 0) {
			Iterator<String> rmoveKeyIter = needPurgeKey.iterator();
			while (rmoveKeyIter.hasNext()) {
				String rmkey = rmoveKeyIter.next();
				threadPoolMap.remove(rmkey);
			}
			DSGCLogger.warningPurgeControllerCount(needPurgeKey.size() + "", controllerCode);
		}
		// Reset even when nothing was purged, which starts the next interval.
		lastExePurgeTimeOutThread = System.currentTimeMillis();
	}

	public void printThreadExeInfo() {
		DSGCLogger.info("DSGC_PROCESS", null, "controllercode为" + controllerCode + "的执行子线程总数为" + threadPoolMap.size());
		Iterator<String> keyIter = threadPoolMap.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			ThreadObjBean tb = threadPoolMap.get(key);
			DSGCLogger.info("DSGC_PROCESS", null,
					"controllercode为" + controllerCode + "的子线程：" + tb.getThreadInfo());
		}
	}

	/**
	 * True only when no task is registered.
	 */
	public boolean getThreadAllFree() {
		if (threadPoolMap.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getCurrentRunningThreadCount() {
		return threadPoolMap.size();
	}

}
