/*
 * Processes one BizKeyJobEntity task on its own logging connection. A BizKeyResolver handles the
 * task, then the entity deletes the executed job using the resolver's result. Both changes are
 * committed together.
 */
package com.minedex.dsgc.logging.runtime.handler;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.resolver.impl.BizKeyResolver;

public class BizKeyJobHandler extends ThreadHandler {

	public BizKeyJobHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj,
			String threadUUID) {
		super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
	}

	@Override
	protected void initHander() {
		loggingConn = DSUtils.getDSGCDBConnect();
		try {
			// Autocommit is off so the resolver's writes and the deletion share a single
			// transaction.
			loggingConn.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	protected void handerRun() {
		BizKeyJobEntity bke = (BizKeyJobEntity)taskObj;
			
		BizKeyResolver resolver = new BizKeyResolver(bke);
		
		try {
			RtnMsgBean res = resolver.startResolver(loggingConn);
			bke.deleteExecutedBizKeyJob(loggingConn, res);
			loggingConn.commit();
		} catch (Exception e) {
			// Any failure in resolving, deleting or committing rolls back both steps together.
			DSUtils.rollback(loggingConn);
			e.printStackTrace();
		}	
	}
}
