/*
 * Holds one partition of a named in-memory queue and mirrors it to a serialized file under the
 * cache store directory. A partition starts online with an empty queue, or offline from a backup
 * file name whose creation time and sequence are parsed back out. setOnline reads that file into
 * memory; setOffLine writes the queue out and drops it. Writes are serialized by backupLock and
 * happen only while dataChanged is set.
 */
package com.minedex.dsgc.mq;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.logger.DSGCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

public class MemQueuePartion {

	/**
	 * Minimum gap in milliseconds between throttled writes; public and non-final, so changing it
	 * affects every partition.
	 */
	public static  long BACKUP_INTERVAL = 5000;

	/**
	 * Soft limit: offer still adds past it but returns -1 once the count exceeds it.
	 */
	public static  int MSG_MAX_LIMIT = 10000;

	public static final String FILE_NAME_PREFIX = "QDATA";

	public static final String FILE_NAME_SUB_CHAR = "P";

	public static final String FILE_NAME_SUFFIX = ".data";

	/**
	 * Null while the partition is offline and not yet recovered; poll, isEmpty and the write path
	 * check for null first.
	 */
	private ConcurrentLinkedQueue partionQ;

	private String queueName;

	private AtomicInteger msgCount = new AtomicInteger(0);

	private long lastBakupTime = System.currentTimeMillis();

	private String backupFileName = null;

	private boolean isOnline = false;

	private Object backupLock = new Object();

	private boolean isRecycled = false;

	/**
	 * Raised by offer and poll, cleared when a write starts, and raised again if that write fails.
	 */
	private  boolean dataChanged = false;

	private long partCreateTime = System.currentTimeMillis();

	private int pSeq = 0;

	public MemQueuePartion(String queueName, int pSeq) {
		this.queueName = queueName;
		this.pSeq = pSeq;
		this.partionQ = new ConcurrentLinkedQueue();
		this.isOnline = true;	
	}

	public MemQueuePartion(String queueName, String backupFileName) {
		this.queueName = queueName;
		this.backupFileName = backupFileName;
		this.setPartionSeqByBackupFileName(backupFileName);
		this.isOnline = false;
	}

	/**
	 * Parses names built by persistentToFileStore, e.g. QDATA1234P3.data: the text between QDATA
	 * and the next P gives create time 1234, and the text after that P up to .data gives pSeq 3.
	 * Parse errors are printed and leave the defaults.
	 */
	private void setPartionSeqByBackupFileName(String bFileName) {
		if (bFileName != null) {
			try {
				int s = bFileName.indexOf(FILE_NAME_SUB_CHAR, FILE_NAME_PREFIX.length());
				if (s != -1) {
					String ct = bFileName.substring(FILE_NAME_PREFIX.length(), s);
					if (ct != null && ct.length() > 0)
						this.partCreateTime = Long.parseLong(ct);
					int s1 = bFileName.indexOf(FILE_NAME_SUFFIX);
					String pseqStr = null;
					if (s1 != -1) {
						pseqStr = bFileName.substring(s + FILE_NAME_SUB_CHAR.length(), s1);
					} else {
						pseqStr = bFileName.substring(s + FILE_NAME_SUB_CHAR.length());
					}
					if (pseqStr != null && pseqStr.length() > 0) {
						this.pSeq = Integer.parseInt(pseqStr);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnline() {
		try {
			if (partionQ == null && backupFileName != null) {
				this.recoverFromFileStore();
			}
			this.isOnline = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOffLine() {
		try {
			this.persistentToFileStore();
			// A failed write leaves dataChanged true, so the queue stays in memory and online
			// rather than losing unsaved items.
			if (dataChanged && partionQ != null) {
				return;
			}
			partionQ = null;
			this.isOnline = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isOnline() {
		return isOnline;
	}

	/**
	 * The item is always added; -1 only signals the limit, e.g. the 10001st item with the default
	 * 10000.
	 */
	public int offer(Object o) {
		partionQ.offer(o);
		dataChanged = true;
		if (msgCount.incrementAndGet() > MSG_MAX_LIMIT) {
			return -1;
		} else {
			return 1;
		}

	}

	public Object poll() {
		if (!isOnline || partionQ == null)
			return null;
		Object o = partionQ.poll();
		// Marked changed even when nothing was polled, so the next write rewrites the file.
		dataChanged = true;
		if (o != null) {
			msgCount.decrementAndGet();
		}
		return o;
	}

	/**
	 * Throttled write: at most one write per BACKUP_INTERVAL ms, e.g. calls at 1s and 4s after the
	 * last write are skipped with 5000. force (the last write when the queue stops) skips the
	 * throttle, so messages written within the interval are not lost.
	 */
	public void persistent(boolean force) {
		if (force || System.currentTimeMillis() - lastBakupTime > BACKUP_INTERVAL) {
			persistentToFileStore();
			lastBakupTime = System.currentTimeMillis();
		}
	}

	private void recoverFromFileStore() {
		synchronized (backupLock) {
			FileInputStream fi = null;
			ObjectInputStream oi = null;
			try {

				File bakFile = this.getBackUpFile();
				// A missing file leaves partionQ null and msgCount unchanged; read errors are only
				// logged.
				if (bakFile.exists()) {
					fi = new FileInputStream(bakFile);
					oi = new ObjectInputStream(fi);
					Object cacheObj = oi.readObject();
					this.partionQ = (ConcurrentLinkedQueue) cacheObj;
					msgCount = new AtomicInteger(partionQ.size());
				}

			} catch (Exception e) {
				DSGCLogger.errorRecoveryQueueFromFile(e,this.queueName,this.backupFileName);
			} finally {
				close(oi);
				close(fi);
			}
		}
	}

	private void persistentToFileStore() {
		synchronized (backupLock) {
			// No write after close, when nothing changed, while offline, or with no queue.
			if (isRecycled || !dataChanged || !isOnline || partionQ == null) {
				return;
			}
			FileOutputStream fo = null;
			ObjectOutputStream oo = null;
			if (backupFileName == null) {
				// The name is fixed on the first write, e.g. QDATA1234P3.data, so later writes
				// overwrite the same file.
				backupFileName = FILE_NAME_PREFIX + partCreateTime + FILE_NAME_SUB_CHAR + pSeq + FILE_NAME_SUFFIX;
			}
			try {
				// Cleared before writing so that changes made during the write raise it again for
				// the next round.
				dataChanged = false;
				File bakFile = this.getBackUpFile();
				if (!bakFile.exists()) {
					FileUtils.writeStringToFile(bakFile, "");
				}
				fo = new FileOutputStream(bakFile);
				oo = new ObjectOutputStream(fo);
				oo.writeObject(this.partionQ);
			} catch (Exception e) {
				dataChanged = true;
				DSGCLogger.errorQueueFilePersistent(e,this.queueName);
			} finally {
				close(oo);
				close(fo);
			}
		}
	}

	public void close() {
		try {
			partionQ = null;
			// isRecycled is set under backupLock, so no write can begin after the file is deleted.
			synchronized (backupLock) {
				isRecycled = true;
				this.getBackUpFile().delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isEmpty() {
		// Offline partitions report not empty even though their data exists only on disk.
		if (!isOnline) {
			return false;
		}
		if (partionQ != null)
			return partionQ.isEmpty();
		return true;
	}

	private File getBackUpFile() {
		// Path is cache store dir / queueName / backupFileName, so backupFileName must already be
		// set.
		return new File(SystemEnvConstants.DSGC_CACHE_STORE_DIR,
				queueName + File.separator + backupFileName);
	}

	public static void close(OutputStream os) {
		try {
			if (os != null) {
				os.close();
				os = null;
			}
		} catch (Exception e) {
		}
	}

	public static void close(InputStream is) {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
		} catch (Exception e) {
		}
	}

	public String getBackupFileName() {
		return backupFileName;
	}

	public long getPartCreateTime() {
		return partCreateTime;
	}

	public int getpSeq() {
		return pSeq;
	}

}
