/*
 * Copies a process's standard output into a given stream on a background thread. start must run
 * before stop, which waits a bounded time for copying to finish and then flushes the target.
 */
package com.minedex.dsgc.svcgen.bd.impl.exec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 进程输出处理：在单独线程中将进程输出流写入指定输出流
 */
public class ExecStreamHandler {

	/**
	 * 等待输出线程结束的最长时间（毫秒）
	 */
	private static final long STOP_TIMEOUT = 10000;

	private Process _process;

	private OutputStream _os;

	private Thread _pumpThread;

	public ExecStreamHandler(Process process, OutputStream os) {
		_process = process;
		_os = os;
	}

	/**
	 * 启动输出线程
	 */
	public void start() {
		_pumpThread = new Thread(new ExecStreamPump(_process.getInputStream(), _os));
		// A daemon thread, so a stuck copy cannot keep the JVM alive.
		_pumpThread.setDaemon(true);
		_pumpThread.start();
	}

	/**
	 * 等待输出线程结束，并刷新输出流
	 */
	public void stop() {
		try {
			// Waits at most 10 s; if the copy is still running, stop goes on and the thread keeps
			// copying.
			_pumpThread.join(STOP_TIMEOUT);
		} catch (InterruptedException ignore) {
			// Restores the interrupt flag so that callers still see it.
			Thread.currentThread().interrupt();
		}
		try {
			_os.flush();
		} catch (IOException ignore) {
		}
	}
}
