/*
 * Buffers messages in memory as a chain of partitions, backs them up to files, and reloads older
 * backups when the queue starts. enqueue writes to curInPartion and, when that partition reports
 * it is over its limit, puts it in partionsTmp and starts a new one. dequeue reads from
 * curOutPartion, and loadPartion picks the next partition from a ring of MAX_PARTITION slots, then
 * from recovered files, then from partionsTmp, and finally from the input partition itself. run
 * starts three helper threads that share this object's queues, lock objects and flags; stopQueue
 * sets the close flag and then calls persistenMemQueue.
 */
package com.minedex.dsgc.mq;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.logger.DSGCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * 分区内存队列，分区可备份到文件并在启动时恢复
 */
public class MemQueue extends Thread{
	
	private String queueName;
	
	public static final int MAX_PARTITION = 10;
	public static final String MSG_FILE_DIR = "aysn_messages";
	
	/**
	 * Partitions recovered from backup files or moved here by persistenMemQueue;
	 * getPartionFromQueue takes from this queue before partionsTmp, so older data is read first.
	 */
	public ConcurrentLinkedQueue<MemQueuePartion> partionsInFileStore = new ConcurrentLinkedQueue<MemQueuePartion>();
	/**
	 * Full input partitions waiting for the loader to put them in the ring.
	 */
	public ConcurrentLinkedQueue<MemQueuePartion> partionsTmp = new ConcurrentLinkedQueue<MemQueuePartion>();
	/**
	 * Partitions that loadPartion moves out of partionsTmp; persistenMemQueue marks them offline
	 * and moves them to partionsInFileStore.
	 */
	public ConcurrentLinkedQueue<MemQueuePartion> beforeToPartionInFileStore = new ConcurrentLinkedQueue<MemQueuePartion>();
	/**
	 * Ring of loaded partitions; curPartionIdx is the slot of curOutPartion, and loadPartion scans
	 * forward from it, wrapping modulo MAX_PARTITION.
	 */
	public MemQueuePartion[] partionsInMem = new MemQueuePartion[MAX_PARTITION];
	
	private MemQueuePartion curOutPartion = null;
	private MemQueuePartion curInPartion = null;
	public Object loadPartionLock = new Object(); 
	/**
	 * Used both as the monitor that is notified to wake the loader and to guard swaps of
	 * curInPartion and curOutPartion between enqueue, dequeue and loadPartion.
	 */
	public Object notifyLoaderLock =  new Object();
	/**
	 * Ensures that only one enqueue thread replaces a given full input partition.
	 */
	private Object  inPartionChangeLock = new Object();
	public Object queueAccessLock =  new Object();
	public Object notifyPersistenLock = new Object();
	
	public int curPartionIdx = 0;
	
	public boolean flagToClose = false;
	/**
	 * Cutoff for recovery: only backup partitions created before this moment are treated as left
	 * over from an earlier run.
	 */
	public final long queueStartCkt = System.currentTimeMillis();
	/**
	 * Partition sequence counter; the constructor's first partition gets 1, and the sequence
	 * breaks ties when sorting recovered partitions.
	 */
	public AtomicInteger P_SEQ = new AtomicInteger(0);
	public boolean recoverd = false;
	
	
	private Thread persisten;
	private Thread loader;
	private Thread recover;
	
	public MemQueue(String queueName) {
		this.queueName = queueName;
		// The queue always has an input partition, so enqueue never sees a null curInPartion.
		this.curInPartion = new MemQueuePartion(this.queueName,this.P_SEQ.incrementAndGet());
	}

	public void run(){
		startQueue();
	}
	
	/**
	 * The three helper runnables receive this queue, and all three threads start in this call.
	 */
	private void startQueue(){
		flagToClose = false;
		this.persisten = new Thread(new MemQueuePartionPersistent(this));
		this.loader = new Thread(new MemQueuePartionLoader(this));
		this.recover = new Thread(new MemQueuePartionRecover(this));
		this.persisten.start();
		this.loader.start();
		this.recover.start();
		System.out.println("======DSGC=====>started MemQueue:" +queueName );
	}
	
	public void stopQueue() {
		this.flagToClose = true;
		// No other code notifies this private monitor, so the wait acts as a pause of up to 2
		// seconds before persisting.
		Object wait = new Object();
		try {
			
			System.out.println("======DSGC=====>starting to stop MemQueue:" +queueName +"......" );
			System.out.println("======DSGC=====>backuping MemQueue:" + queueName + "......" );
			synchronized(wait) {wait.wait(2000);}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		persistenMemQueue();
		System.out.println("======DSGC=====>stoped MemQueue:" +queueName + " successfully!" );
	}
	

	/**
	 * Returns null both when no message is ready and when no output partition is loaded, so
	 * callers must poll again; a closed queue throws instead.
	 */
	public Object dequeue()throws MemQueueClosedException {
		if( this.flagToClose ){throw new MemQueueClosedException(this.getQueueName());}
		if(null == curOutPartion){
			// With no output partition yet, this only wakes the loader and returns nothing.
			synchronized(notifyLoaderLock){notifyLoaderLock.notify();}
			return null;
		}
		try {
			Object res = curOutPartion.poll();
			if(res == null ){
				
				if( null != curOutPartion &&  curOutPartion.isEmpty() ){
					
					synchronized(notifyLoaderLock){
						// The output partition is dropped only when it is not also the input
						// partition, because the input partition can still receive messages.
						if( null != curOutPartion && curInPartion != curOutPartion ){
							curOutPartion = null;
							notifyLoaderLock.notify();
						}
					}
				}else if( null != curOutPartion && !curOutPartion.isOnline() ){
					
					// A partition that is not empty but gives null and is offline has its data
					// elsewhere, so the persistence thread is woken.
					synchronized(notifyPersistenLock){notifyPersistenLock.notify();}
				}
				
			}
			return res;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public void enqueue(Object o)throws MemQueueClosedException{
		// Null messages are ignored silently, before the close check, so enqueue(null) never
		// throws.
		if( null == o ){ return;}
		if( this.flagToClose ){throw new MemQueueClosedException(this.getQueueName());}
		
		MemQueuePartion tmp = curInPartion ;
		int res = tmp.offer( o );
		// Offer returns -1 once the input partition is over its limit; the message is still stored.
		if( res == -1 ){
			
			synchronized(inPartionChangeLock){
				// The check repeats under the lock because several threads can get -1 from the
				// same partition; only the first replaces it, and later threads find curInPartion
				// changed and skip.
				if( tmp == this.curInPartion){
					synchronized(notifyLoaderLock){
						// When consumers already read straight from the input partition, it is not
						// queued in partionsTmp a second time.
						if( curInPartion != curOutPartion ){
							partionsTmp.offer(curInPartion);
							notifyLoaderLock.notify();
						}
						curInPartion = new MemQueuePartion(queueName,this.P_SEQ.incrementAndGet());
					}
				}
			}
			
		}

		tmp = null;
	}
	
	
	/**
	 * The recovery flag is set only on success; an exception, including a null directory listing,
	 * leaves it false so the next loadPartion call tries again.
	 */
	private void recoverQPFromBackFile(){
		if( recoverd ){return ;}
		try{
			File bakupDir = new File(SystemEnvConstants.DSGC_CACHE_STORE_DIR, this.queueName );
			if( !bakupDir.exists() || !bakupDir.isDirectory() ){recoverd = true; return ;}
			File[] files = bakupDir.listFiles();
			if( files.length > 0 ){
				
				Set<String> fileNameSet = new HashSet<String>();
				
				for(File file : files){
					// listFiles is not recursive, so files under the aysn_messages subfolder are
					// not read as partitions.
					if(file.isFile() && file.getName().endsWith(".data")){
						fileNameSet.add( file.getName() );
					}
				}
				
				if( !fileNameSet.isEmpty() ){
					
					MemQueuePartion[] mpArray = new MemQueuePartion[fileNameSet.size()];
					int i = 0;
					for(String fname : fileNameSet){
						MemQueuePartion mp = new MemQueuePartion(queueName, fname);
						mpArray[i] = mp;
						i ++;
					}
					
					// Sorts by creation time, then by sequence; for example (time 5, seq 2), (5,
					// 1), (3, 4) becomes (3, 4), (5, 1), (5, 2).
					for(int j = 0; j < mpArray.length - 1; j++) {
        				for(int k = 0; k < mpArray.length - j -1; k++){
        					if((mpArray[k].getPartCreateTime() > mpArray[k+1].getPartCreateTime() )
        							||(mpArray[k].getPartCreateTime() == mpArray[k+1].getPartCreateTime()
        							  && mpArray[k].getpSeq() > mpArray[k+1].getpSeq())){
        						MemQueuePartion tmp=mpArray[k+1];
        						mpArray[k+1]=mpArray[k];
        						mpArray[k]=tmp;
        					} 
						}
					}
					
					for(MemQueuePartion mp : mpArray){
						// Partitions created during this run are skipped, since their data still
						// belongs to live partitions.
						if( mp.getPartCreateTime() < queueStartCkt ){
							this.partionsInFileStore.offer( mp );
							System.out.println("======DSGC=====>The MemQueue: " 
												   + this.queueName 
												   + " has been loaded a MemQueue Partion from the file："
												   + mp.getBackupFileName());
						}
					}
					
				}
			}
			
			recoverd = true;
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Every step runs under loadPartionLock, so concurrent calls do not choose or fill ring slots
	 * at the same time.
	 */
	public void loadPartion(){
		
		try {
			
			this.recoverQPFromBackFile();
			
			synchronized(loadPartionLock){
				
				if( curOutPartion == null ){
					// The scan starts at k = 1, so the current slot is never chosen again; for
					// example with curPartionIdx 9 it checks slots 0 through 8.
					for(int k = 1; k < MemQueue.MAX_PARTITION; k++){
						int idx = (curPartionIdx + k) % MAX_PARTITION;
						if( partionsInMem[idx] != null && !partionsInMem[idx].isEmpty() ){
							curPartionIdx = idx;
							curOutPartion = partionsInMem[curPartionIdx];
							break;
						}
						
					}
					
					if( curOutPartion == null){
						int nexPartionIdx = (curPartionIdx+1) % MAX_PARTITION;
						
						if( partionsInMem[nexPartionIdx] != null && !partionsInMem[nexPartionIdx].isEmpty() ){
							
							curPartionIdx = nexPartionIdx;
							this.curOutPartion = partionsInMem[curPartionIdx];
							
						}else {
							
							MemQueuePartion fp = getPartionFromQueue();
							
							if(null != fp){
								partionsInMem[nexPartionIdx] = fp;
								this.curOutPartion = fp;
								this.curPartionIdx = nexPartionIdx;
							}else {
								// With nothing else to read, consumers read the input partition
								// directly; this swap is done under notifyLoaderLock so enqueue
								// sees a consistent pair.
								synchronized(notifyLoaderLock){
									partionsInMem[nexPartionIdx] = this.curInPartion;
									this.curOutPartion = this.curInPartion;
									this.curPartionIdx = nexPartionIdx;
								}
							}
						}
					}
					
					if( null != this.curOutPartion && this.curOutPartion.isOnline() == false ){
						synchronized(notifyPersistenLock){notifyPersistenLock.notify();}
					}
				}
				
				// Every slot other than the current one that is empty is closed and, if possible,
				// refilled from the file store first and then from partionsTmp.
				for(int i = 1; i < MemQueue.MAX_PARTITION; i++){
					int nextIdx = (curPartionIdx + i) % MAX_PARTITION;
					
					if(partionsInMem[nextIdx] != null && !partionsInMem[nextIdx].isEmpty() ){
						continue;
					}else{
						
						if(partionsInMem[nextIdx] != null ){
							partionsInMem[nextIdx].close();
							partionsInMem[nextIdx] = null;
						}
						
						MemQueuePartion fp = getPartionFromQueue();
						if(null != fp){
							partionsInMem[nextIdx] = fp;
						}
					}
					
				}
				
				int nnidx = (curPartionIdx+1) % MAX_PARTITION;
				if(partionsInMem[nnidx] != null && !partionsInMem[nnidx].isEmpty() ){
					synchronized(notifyLoaderLock){
						// If consumers are still on the input partition but the next slot now has
						// data, they move to that slot so queued older data is read before newer
						// input.
						if( curOutPartion == curInPartion ){
							partionsInMem[curPartionIdx] = null;
							curOutPartion = partionsInMem[nnidx];
							curPartionIdx = nnidx;
						}
					}
				}
				
				// Partitions still in partionsTmp after the ring is full are handed on for
				// persistence.
				for(MemQueuePartion tmpP = this.partionsTmp.poll(); null != tmpP ; tmpP = this.partionsTmp.poll()){
					this.beforeToPartionInFileStore.offer( tmpP );
				}
				
				synchronized(this.notifyPersistenLock){notifyPersistenLock.notify();}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Takes from recovered files first, then from full input partitions; returns null when both
	 * are empty.
	 */
	private MemQueuePartion getPartionFromQueue(){
		MemQueuePartion fp = null; 
		fp = this.partionsInFileStore.poll();
		if(null == fp ){
			fp=this.partionsTmp.poll();
		}
		return fp;
	}
	
	/**
	 * Persists, in order, pending partitions, the output partition, the input partition and every
	 * ring slot, passing flagToClose to each persistent call. setCurOutPartionOnline is called
	 * after each step so the partition consumers read from stays online.
	 */
	public void persistenMemQueue(){
		this.setCurOutPartionOnline();
		for(MemQueuePartion tmpP = this.beforeToPartionInFileStore.poll(); null != tmpP ; tmpP = this.beforeToPartionInFileStore.poll()){
			tmpP.setOffLine();
			this.partionsInFileStore.offer( tmpP );
			this.setCurOutPartionOnline();
		}
		
		MemQueuePartion tmpOut = this.curOutPartion;
		if( null != tmpOut ){
			tmpOut.persistent(flagToClose);
			tmpOut = null;
		}
		setCurOutPartionOnline();
		
		MemQueuePartion tmpIn = this.curInPartion;
		if( null != tmpIn ){
			tmpIn.persistent(flagToClose);
			tmpIn = null;
		}
		setCurOutPartionOnline();
		
		for(int i = 0; i < MemQueue.MAX_PARTITION; i++){
			if(partionsInMem[i] != null){
				try {
					partionsInMem[i].persistent(flagToClose);
					// Ring partitions are set back online after being written, so they stay
					// readable.
					if(!partionsInMem[i].isOnline()){
						partionsInMem[i].setOnline();
					}
					setCurOutPartionOnline();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
		}
	}


	private void setCurOutPartionOnline() {
		MemQueuePartion curOut = this.curOutPartion;
		if(curOut != null){
			if(!curOut.isOnline()){
				curOut.setOnline();
			}
		}
		curOut = null;
	}
	
	/**
	 * After close, a message is not lost but written to its own file, which loadMsgToQueue can
	 * enqueue later.
	 */
	public void forceEnqueue( Object o )throws Exception{
		try{
			this.enqueue(o);
		}catch(MemQueueClosedException e){
			enqueueToFileStore(o);
		}
	}

	/**
	 * The object is written with Java serialization, so a message that is not Serializable makes
	 * writeObject throw to the caller.
	 */
	private void enqueueToFileStore(Object o) throws Exception {
		String fileName = "msg_" + UUID.randomUUID().toString() + ".data";
		File filePath = this.getMessageFilePath(fileName);
		FileOutputStream fo = null;
		ObjectOutputStream oo = null;
		try{
			if(!filePath.exists()){
				// commons-io creates missing parent folders here, which FileOutputStream alone
				// would not do.
				FileUtils.writeStringToFile(filePath, "");
			}
			fo = new FileOutputStream(filePath);
			oo = new ObjectOutputStream(fo);
			oo.writeObject(o);
		} finally {
			MemQueuePartion.close(oo);
			MemQueuePartion.close(fo);
		}
	}


	/**
	 * A null or empty name is ignored, and a missing file is skipped without an error.
	 */
	public void loadMsgToQueue( String fileName ){
		if(null != fileName && fileName.length() != 0){
			FileInputStream fi = null;
			ObjectInputStream oi = null;
			try{
				File msgFile = this.getMessageFilePath(fileName);
				if(msgFile.exists()){
					fi = new FileInputStream(msgFile);
					oi = new ObjectInputStream(fi);
					Object o = oi.readObject();
					if(null != o){
						this.enqueue(o);
						// The file is deleted only after a non-null object was enqueued; if any
						// step fails, the error is logged and the file is kept.
						msgFile.delete();
					}
				}
			}catch (Exception e) {
				DSGCLogger.errorloadObjectFromFile(e,this.queueName,fileName);
			}finally{
				MemQueuePartion.close(oi);
				MemQueuePartion.close(fi);
			}
		}
	}
	
	
	/**
	 * Resolves to the store folder, then the queue name, then aysn_messages, then the file name.
	 */
	private File getMessageFilePath(String fileName) {
		return new File(SystemEnvConstants.DSGC_CACHE_STORE_DIR,  
				this.queueName + File.separator + MemQueue.MSG_FILE_DIR + File.separator + fileName);
	}

	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}


	public MemQueuePartion getCurInPartion() {
		return curInPartion;
	}


	public void setCurInPartion(MemQueuePartion curInPartion) {
		this.curInPartion = curInPartion;
	}
	
	
}
