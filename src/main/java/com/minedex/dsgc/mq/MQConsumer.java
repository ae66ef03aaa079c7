/*
 * Base class for MQ consumers that runs one message-handling call at a time and closes the
 * consumer safely around it. onMessage sets isHanding under lockObj before calling onMessageImpl;
 * relaseConsumer either closes at once when idle or sets flagToClose so the finally block of the
 * running onMessage closes it.
 */
package com.minedex.dsgc.mq;

import java.util.UUID;

/**
 * DSGC消息消费者
 * 
 * 继承此类，实现消费者
 * 具体实现需重写onMessageImpl方法
 * 
 */
public abstract class MQConsumer{
	
	 public boolean flagToClose = false;
	 public boolean isHanding = false;
	 public boolean isSubscributed = false;
	 public Object lockObj = new Object();
	 
	 /**
	  * The constructor always replaces this random value with a name built from consumerId.
	  */
	 public String clientId = UUID.randomUUID().toString();
	 public String ctlrCode = null;
	
	
	public MQConsumer(String consumerId, String ctlrCode){
		clientId = "DSGC-CONSUMER-" + consumerId;
		this.ctlrCode = ctlrCode;
		
	}
	
	
	public final boolean onMessage()throws Exception{
		
		synchronized(lockObj){
			// A call made while another is in progress, or after release, returns true without
			// handling anything.
			if(this.isHanding || flagToClose ){
				return true;
			}else {
				this.isHanding = true;
			}
		}
		
		try{
			return onMessageImpl();
		}finally{
			synchronized(lockObj){
				// A release requested during handling is carried out here, after onMessageImpl
				// returns or throws.
				if(this.flagToClose){
					closeConsumer();
				}
				this.isHanding = false;
			}
		}
	}
	
	protected abstract boolean onMessageImpl()throws Exception;
	
	
	public final void relaseConsumer(){
		synchronized(lockObj){
			// Both branches set flagToClose, so later onMessage calls return early; only an idle
			// consumer is closed immediately.
			if( isHanding == true ){
				this.flagToClose = true;
			}else{
				this.flagToClose = true;
				try {
					closeConsumer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	protected abstract void closeConsumer();
	
	
}
