/*
 * Runs one OBJobEntity job from taskObj on a logging connection opened with auto-commit off in
 * initHander; handerRun commits what exeUpdJob wrote when it returns true and rolls it back on
 * false, so its changes land together or not at all.
 */
package com.minedex.dsgc.common.logging.runtime.handler;

import com.minedex.dsgc.common.logging.entitys.OBJobEntity;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.SQLException;

public class UpdOBJobHandler extends ThreadHandler {

	public UpdOBJobHandler(String controllerCode, Object lock,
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
		OBJobEntity oe = (OBJobEntity) taskObj;
		try {
			boolean res = oe.exeUpdJob(loggingConn);
			if(res){
				loggingConn.commit();
			}else{
				loggingConn.rollback();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
