/*
 * Runs one InstanceJobEntity on a dedicated logging connection with autocommit off. The work is
 * committed when exeInstanceJob returns true and rolled back when it returns false.
 */
package com.minedex.dsgc.logging.runtime.handler;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;

public class UpdInstanceJobHandler extends ThreadHandler {

	public UpdInstanceJobHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj,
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

		InstanceJobEntity oe = (InstanceJobEntity)taskObj;
		
		try {
			boolean res = oe.exeInstanceJob(loggingConn);
			if(res) loggingConn.commit();else loggingConn.rollback();
		} catch (Exception e) {
			// An exception from the job or the commit is only printed; no rollback is issued in
			// this method.
			e.printStackTrace();
		}
		
		// 取得实例任务，处理实例任务
	}
}
