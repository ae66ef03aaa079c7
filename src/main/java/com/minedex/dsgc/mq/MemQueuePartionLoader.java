/*
 * Background loop that calls the queue's loadPartion, then waits up to 10 seconds on
 * notifyLoaderLock, until flagToClose is set.
 */
package com.minedex.dsgc.mq;

public class MemQueuePartionLoader implements Runnable {

	public MemQueue queue;

	public MemQueuePartionLoader(MemQueue queue) {
		this.queue = queue;
	}

	@Override
	public void run() {

		while (!queue.flagToClose) {

			queue.loadPartion();

			try {
				synchronized (queue.notifyLoaderLock) {
					queue.notifyLoaderLock.wait(10000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
