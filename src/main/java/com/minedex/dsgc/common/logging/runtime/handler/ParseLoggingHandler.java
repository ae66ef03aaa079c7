/*
 * Parses one reported log message, named by a String task id in taskObj, across the logging and
 * SOA infra databases. initHander opens both connections with auto-commit off and loads the
 * message; handerRun resolves it, then purges it on success or backs it up and purges it on
 * failure, committing both connections. Any exception rolls back both.
 */
package com.minedex.dsgc.common.logging.runtime.handler;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.logging.resolver.LoggingResolverFactory;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.SQLException;

public class ParseLoggingHandler extends ThreadHandler {

	/**
	 * Set in initHander and read by handerRun and resolverReportMsg, so initHander must run first.
	 */
	private ReportMsgEntity rptMsg = null;
	
	public ParseLoggingHandler(String controllerCode, Object lock,
			ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
		super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
	}

	@Override
	protected void initHander() {
		 this.loggingConn = DSUtils.getDSGCDBConnect();
		 this.soaInfraConn = DSUtils.getSoaInfraDBConnect();
		 try {
			loggingConn.setAutoCommit(false);// 关闭自动提交事务
			soaInfraConn.setAutoCommit(false);// 关闭自动提交事务
		 } catch (SQLException e) {
			e.printStackTrace();
		 } 
		 String taskId = (String) taskObj;
		 rptMsg = new ReportMsgEntity(loggingConn, soaInfraConn, taskId);
		 rptMsg.loadReportMsgEntiry();
	}

	@Override
	protected void handerRun() {
		try {
			if(this.loggingConn!=null){
				boolean  parseRes = resolverReportMsg();
				if(parseRes){
					rptMsg.purgeRptMsg();
					loggingConn.commit();
					soaInfraConn.commit();
				}else{
					// This drops the resolver's partial writes to the logging database, so only
					// the backup and purge get committed for a failed parse.
					loggingConn.rollback();
					rptMsg.bakRptMsg();
					rptMsg.purgeRptMsg();
					loggingConn.commit();
					soaInfraConn.commit();
				}
			}
		} catch (Exception e) {
			try {
				if(this.loggingConn!=null)
					loggingConn.rollback();
				if(this.soaInfraConn!=null)
					soaInfraConn.rollback();
			} catch (Exception f) {
				f.printStackTrace();
			}
			e.printStackTrace();
		}

	}

	public boolean resolverReportMsg(){
		try {
			LoggingResolver instance = LoggingResolverFactory.getLoggingResolverInstance(rptMsg);
			// A message with no matching resolver counts as parsed, so it is purged without
			// parsing.
			if(instance==null)return true;
			return instance.startResolver(loggingConn);
		} catch (Exception e) {
			e.printStackTrace();
			// Any resolver exception becomes false, which sends handerRun down the backup path.
			return false;
		}
		
	}
	
}
