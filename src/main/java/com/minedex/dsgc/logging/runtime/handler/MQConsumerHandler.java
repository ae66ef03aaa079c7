/*
 * Runs an MQConsumer task on a handler thread by calling its onMessage. No database connection is
 * opened, so initHander does nothing.
 */
package com.minedex.dsgc.logging.runtime.handler;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.mq.MQConsumer;

public class MQConsumerHandler extends ThreadHandler {

	public MQConsumerHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj,
			String threadUUID) {
		super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
	}

	@Override
	protected void initHander() {
	}

	@Override
	protected void handerRun() throws Exception {
		
		// A null task or one of any other type is skipped silently. Exceptions from onMessage are
		// not caught here and propagate out of handerRun.
		if(taskObj!=null && taskObj instanceof MQConsumer) {
			MQConsumer consumer = (MQConsumer) taskObj;
			consumer.onMessage();
		}
			
	}

}
