/*
 * Treats the task as a string id and loads the matching ReportMsgEntity from the SOA infra
 * database. It then parses the message with a resolver chosen by LoggingResolverFactory, writing
 * into the logging database. On success the source message is purged and both connections commit.
 * On failure the logging writes are rolled back, the message is backed up into the logging
 * database and purged, and both connections commit.
 */
package com.minedex.dsgc.logging.runtime.handler;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;
import com.minedex.dsgc.logging.resolver.LoggingResolverFactory;

public class ParseLoggingHandler extends ThreadHandler {

	private ReportMsgEntity rptMsg = null;
	
	public ParseLoggingHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj,
			String threadUUID) {
		super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
	}

	@Override
	protected void initHander() {
		loggingConn = DSUtils.getDSGCDBConnect();
		soaInfraConn = DSUtils.getSoaInfraDBConnect();
		try {
			loggingConn.setAutoCommit(false);
			soaInfraConn.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The task object must be a String id; any other type throws ClassCastException here.
		String taskId = (String)taskObj;
		rptMsg = new ReportMsgEntity(taskId);
		rptMsg.loadReportMsgEntiry(soaInfraConn);
	}

	@Override
	protected void handerRun() {
		
		try {
			
			if(loggingConn!=null) {
				
				boolean parseRes = resolverReportMsg();
				
				if(parseRes) {
					rptMsg.purgeRptMsg(soaInfraConn);
					loggingConn.commit();
					soaInfraConn.commit();
				}else {
					// The partial parse writes are rolled back first, so only the backup row is
					// committed on the logging side.
					loggingConn.rollback();
					rptMsg.bakRptMsg(loggingConn);
					rptMsg.purgeRptMsg(soaInfraConn);
					loggingConn.commit();
					soaInfraConn.commit();
				}
				
			}
			
		} catch (Exception e) {
			// An exception in either branch rolls back whichever connections exist, so neither the
			// purge nor the backup is kept.
			try {
				if(loggingConn!=null)
				loggingConn.rollback();
				if(soaInfraConn!=null)
				soaInfraConn.rollback();
			} catch (Exception f) {
				f.printStackTrace();
			}
			
			e.printStackTrace();
		}
	}

	public boolean resolverReportMsg() {
		try {
			LoggingResolver instance = LoggingResolverFactory.getLoggingResolverInstance(rptMsg);
			// A message with no matching resolver counts as parsed, so it is purged without any
			// logging writes.
			if(instance==null) {
				return true;
			}else {
				return instance.startResolver(loggingConn);
			}
 		} catch (Exception e) {
 			// Resolver exceptions become false, which sends handerRun down the backup-and-purge
 			// path instead of its outer catch.
 			e.printStackTrace();
 			return false;
 		}
	}
	
	
}
