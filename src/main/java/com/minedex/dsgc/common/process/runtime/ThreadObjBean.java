/*
 * Holds one tracked task's caller description and a start time taken at construction, and reports
 * whether the task has run longer than a given limit.
 */
package com.minedex.dsgc.common.process.runtime;

public class ThreadObjBean {

	private long startTimeInMillis = System.currentTimeMillis();
	private String threadInfo;

	public ThreadObjBean(String threadInfo) {
		this.threadInfo = threadInfo;
	}

	public long getStartTimeInMillis() {
		return startTimeInMillis;
	}

	public void setStartTimeInMillis(long startTimeInMillis) {
		this.startTimeInMillis = startTimeInMillis;
	}

	public boolean isExeTimeOut(Long limitTime) {
		// Strictly greater: with a limit of 1000, exactly 1000 ms elapsed is not a timeout.
		if (System.currentTimeMillis() - startTimeInMillis > limitTime) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The elapsed time in the text is measured at the moment of this call.
	 */
	public String getThreadInfo() {
		return "线程信息：" + threadInfo + "，已执行时间："
				+ (System.currentTimeMillis() - startTimeInMillis) + "ms;";
	}

}
