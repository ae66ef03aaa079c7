/*
 * One-shot task that scans the queue's aysn_messages folder under the cache store directory and
 * passes each .data file name to loadMsgToQueue.
 */
package com.minedex.dsgc.mq;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

import java.io.File;

public class MemQueuePartionRecover implements Runnable {

	public MemQueue queue;

	public MemQueuePartionRecover(MemQueue queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		try {
			File msgDir = new File(SystemEnvConstants.DSGC_CACHE_STORE_DIR,
					queue.getQueueName() + File.separator + "aysn_messages");
			if (msgDir.exists() && msgDir.isDirectory()) {
				File[] files = msgDir.listFiles();
				for (File p : files) {
					// Subfolders and other files are skipped; after flagToClose is set the loop
					// keeps iterating but loads nothing.
					if (!queue.flagToClose && p.isFile() && p.getName().endsWith(".data")) {
						queue.loadMsgToQueue(p.getName());
						System.out.println("======DSGC=====>The MemQueue: "+queue.getQueueName()+" has been loaded a message from the file："+p.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
