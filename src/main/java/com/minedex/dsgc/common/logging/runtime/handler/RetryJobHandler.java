/*
 * Executes one retry job from taskObj on a logging connection opened with auto-commit off in
 * initHander; handerRun commits the job's work when exeJob returns true and rolls it back when it
 * returns false.
 */
package com.minedex.dsgc.common.logging.runtime.handler;

import com.minedex.dsgc.common.logging.entitys.RetryJobEntity;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.SQLException;

public class RetryJobHandler extends ThreadHandler {

	public RetryJobHandler(String controllerCode, Object lock,
			ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
		super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
	}

	@Override
	protected void initHander() {
		
		this.loggingConn = DSUtils.getDSGCDBConnect();
		try {
			loggingConn.setAutoCommit(false);// 关闭自动提交事务
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void handerRun() {
		RetryJobEntity oe = (RetryJobEntity) taskObj;
		try {
			boolean res = oe.exeJob(loggingConn);
			if(res){
				loggingConn.commit();
			}else{
				loggingConn.rollback();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
	}

}
