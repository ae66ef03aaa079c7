/*
 * Background loop that calls persistenMemQueue and waits up to 10 seconds on notifyPersistenLock
 * between rounds, until flagToClose is set.
 */
package com.minedex.dsgc.mq;

public class MemQueuePartionPersistent implements Runnable {

	public MemQueue queue;

	public MemQueuePartionPersistent(MemQueue queue) {
		this.queue = queue;
	}

	@Override
	public void run() {

		while (!queue.flagToClose) {
			try {
				queue.persistenMemQueue();
				synchronized (queue.notifyPersistenLock) {
					queue.notifyPersistenLock.wait(10000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
