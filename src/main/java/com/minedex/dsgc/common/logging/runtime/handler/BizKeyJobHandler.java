/*
 * Runs one biz-key job taken from taskObj on a worker thread: initHander opens a logging
 * connection with auto-commit off, then handerRun resolves the job, deletes it using the
 * resolver's result and commits. initHander must run first, because handerRun uses the connection
 * it sets.
 */
package com.minedex.dsgc.common.logging.runtime.handler;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.common.logging.resolver.impl.BizKeyResolver;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.SQLException;

public class BizKeyJobHandler  extends ThreadHandler {

	public BizKeyJobHandler(String controllerCode, Object lock,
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
		BizKeyJobEntity bke = (BizKeyJobEntity) taskObj;
		BizKeyResolver resolver = new BizKeyResolver(bke);
		// Whatever the resolver writes through loggingConn stays uncommitted until the commit
		// below, together with the job deletion.
		RtnMsgBean res = resolver.startResolver(loggingConn);
		try {
			bke.deleteExecutedBizKeyJob(loggingConn,res);
			loggingConn.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
