/*
 * Runs one RetryJobEntity on a dedicated logging connection with autocommit off. The work is
 * committed when exeJob returns true and rolled back when it returns false.
 */
package com.minedex.dsgc.logging.runtime.handler;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.RetryJobEntity;

public class RetryJobHandler extends ThreadHandler {

	public RetryJobHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj,
			String threadUUID) {
		super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
	}

	@Override
	protected void initHander() {
		loggingConn = DSUtils.getDSGCDBConnect();
		try {
			loggingConn.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void handerRun() {

		RetryJobEntity oe = (RetryJobEntity)taskObj;
		
		try {
			boolean res = oe.exeJob(loggingConn);
			if(res) loggingConn.commit();else loggingConn.rollback();
		} catch (Exception e) {
			// If exeJob or the commit throws, the exception is only printed; this method does not
			// roll the connection back.
			e.printStackTrace();
		}
	}
}
