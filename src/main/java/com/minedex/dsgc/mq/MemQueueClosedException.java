/*
 * Thrown by MemQueue enqueue and dequeue once stopQueue has set the close flag.
 */
package com.minedex.dsgc.mq;

public class MemQueueClosedException extends Exception{

	public MemQueueClosedException() {
		super("The MemQueue has been closed!");
	}
	
	public MemQueueClosedException(String queueName){
		super("The " + queueName + " MemQueue has been closed!");
	}
	
}
