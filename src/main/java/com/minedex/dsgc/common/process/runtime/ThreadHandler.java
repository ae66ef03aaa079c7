/*
 * Base class for a child task. run calls initHander, then handerRun. Whatever happens, exitHandler
 * closes both connections, then under the parent's lock removes this thread from the shared
 * ThreadLimitUtils and notifies the parent. Any exception from either step is logged and recorded
 * as a failure, not rethrown.
 */
package com.minedex.dsgc.common.process.runtime;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;

/**
 *  子线程处理类，执行任务直至完成或报错后退出。
 */

public abstract class ThreadHandler implements Runnable {

	protected Connection loggingConn = null;
	protected Connection soaInfraConn = null;
	/**
	 * Must be the same object the parent ThreadController waits on, or the notify will not wake
	 * it.
	 */
	protected final Object lock;
	protected ThreadLimitUtils curThreadLimit = null;
	protected Object taskObj = null;
	protected String controllerCode = null;
	protected String threadUUID = null;

	public ThreadHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
		this.controllerCode = controllerCode;
		this.lock = lock;
		this.curThreadLimit = curThreadLimit;
		this.taskObj = taskObj;
		this.threadUUID = threadUUID;
	}

	/**
	 * 子线程处理taskObj前的初始化操作。实现该方法时注意数据库Commit/close/Rollback等状态。
	 */
	protected abstract void initHander();


	@Override
	public void run() {

		boolean isSuccess = true;
		try {
			/*
			 *
			 * 运行env相关的初始化方法
			 */
			initHander();
			handerRun();
		} catch (Exception e) {
			isSuccess = false;
			//抓取到了子线程中抛出的任何异常
			//后台进程运行过程中出现异常
			DSGCLogger.error("DSGC_PROCESS",e,"The process " + controllerCode + " which handler run failed");
		} finally {
			exitHandler(isSuccess);
		}
	}

	/**
	 * 子线程处理具体逻辑。
	 */
	protected abstract void handerRun() throws Exception;

	private void exitHandler(boolean isSuccess) {
		try {
			//资源释放
			DSUtils.close(loggingConn);

			DSUtils.close(soaInfraConn);

		} catch (Exception e) {
			//关闭子线程资源失败
			DSGCLogger.error("DSGC_PROCESS",e,"raise error in exit handler : " + controllerCode);
			//此处没有抛出任何异常


		} finally {
            /*
             * 减少当前线程计数并通知父线程
             */

			synchronized (lock) {
				// The decrement and notify share one synchronized block with the parent's
				// registration, so the parent cannot miss the wakeup.
				curThreadLimit.reduceOneThread(getThreadUUID(),isSuccess);
				lock.notify();
			}
		}
	}

	public String getThreadUUID() {
		return threadUUID;
	}
}
