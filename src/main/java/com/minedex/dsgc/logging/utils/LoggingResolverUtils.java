/*
 * Runs the resolver that LoggingResolverFactory picks for a report message and, if resolving
 * fails, backs the message up with bakRptMsg. resolverReportMsg runs its own transaction on a DSGC
 * connection, while resolverReportMsgInXA works on an XA connection.
 */
package com.minedex.dsgc.logging.utils;

import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;
import com.minedex.dsgc.logging.resolver.LoggingResolverFactory;

import java.sql.Connection;

public class LoggingResolverUtils {

	public static boolean resolverReportMsg(ReportMsgEntity rptMsg) {
		Connection loggingConn=null;
		try {
			loggingConn=DSUtils.getDSGCDBConnect();
			if (loggingConn == null) {
				return false;
			}
			// Turning auto-commit off lets a failed resolve be rolled back before the backup is
			// written, with both settled by one commit.
			if (loggingConn.getAutoCommit()) {
				loggingConn.setAutoCommit(false);
			}
			LoggingResolver instance = LoggingResolverFactory.getLoggingResolverInstance(rptMsg);
			if (instance == null) {	
				return true;
			}
			boolean parseRes=false;
			try {
				parseRes = instance.startResolver(loggingConn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!parseRes) {
				loggingConn.rollback();
				rptMsg.bakRptMsg(loggingConn);
			}
			loggingConn.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				loggingConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}    
			return false;
		} finally {
			DSUtils.close(loggingConn);
		}
		return true;
	}
	/**
	 * No commit or rollback happens here; exceptions propagate, and the resolver's result is
	 * returned even after a backup.
	 */
	public static boolean resolverReportMsgInXA(ReportMsgEntity rptMsg) throws Exception {

		Connection loggingConn=null;
		try {
			loggingConn=DSUtils.getDSGCDBConnectXA();
			LoggingResolver instance = LoggingResolverFactory.getLoggingResolverInstance(rptMsg);
			if (instance == null) {						
				return true;
			}
			boolean res = instance.startResolver(loggingConn);
			if (!res) {
				rptMsg.bakRptMsg(loggingConn);
			}
			return res;
		} finally {
			DSUtils.close(loggingConn);
		}
	}
}
