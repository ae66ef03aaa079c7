/*
 * Copies everything from one input stream to one output stream in 128-byte chunks, for use on its
 * own thread; it neither flushes nor closes either stream.
 */
package com.minedex.dsgc.svcgen.bd.impl.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流操作
 */
public class ExecStreamPump implements Runnable {

	/**
	 * 数据输入流对象
	 */
	private InputStream _is;

	/**
	 * 数据输出流对象
	 */
	private OutputStream _os;

	/**
	 * 构造函数
	 *
	 * @param is
	 * @param os
	 */
	public ExecStreamPump(InputStream is, OutputStream os) {
		_is = is;
		_os = os;
	}

	/**
	 * 多线程执行
	 */
	@Override
	public void run() {
		byte[] buf = new byte[128];
		try {
			int length = 0;
			// read returns -1 at end of stream, which stops the loop; an IOException also ends
			// copying without any report.
			while ((length = _is.read(buf)) > 0) {
				_os.write(buf, 0, length);
			}
		} catch (IOException ignore) {
		}
	}

}
