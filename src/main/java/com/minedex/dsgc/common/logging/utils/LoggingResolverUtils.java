/*
 * Runs the resolver chosen for a report message against that message's logging connection. When
 * resolving fails, the raw message is backed up instead. One variant commits or rolls back the
 * transaction itself; the XA variant leaves that to the caller.
 */
package com.minedex.dsgc.common.logging.utils;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.logging.resolver.LoggingResolverFactory;

import java.sql.Connection;

public class LoggingResolverUtils {
	/**
	 * 解析报文
	 * @param rptMsg
	 * @return
	 */
	public static boolean resolverReportMsg(ReportMsgEntity rptMsg){
		//获取数据库连接
		Connection loggingConn = rptMsg.getLoggingConn();
		try {
			//根据不同的入口获取相应的报文解析器
			LoggingResolver instance = LoggingResolverFactory.getLoggingResolverInstance(rptMsg);
			//配置取消报文日志
			if(instance == null){
				// When no resolver is configured, the method returns true without committing.
				return true;
			}
			//开始解析报文
			boolean parseRes = false;
			try {
				parseRes = instance.startResolver(loggingConn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//如果解析不成功，将原始报文入到LOB表中
			if(!parseRes){
				// The rollback discards any partial resolver writes, so the commit that follows
				// only keeps the backup made by bakRptMsg.
				loggingConn.rollback();
				rptMsg.bakRptMsg();
			}
			//提交数据库
			loggingConn.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				loggingConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// false means a step outside the resolver itself threw.
			return false;
		}
	}
	
	/**
	 * 解析报文
	 * @param rptMsg
	 * @return
	 */
	public static boolean resolverReportMsgInXA(ReportMsgEntity rptMsg) throws Exception{
		//获取数据库连接
		Connection loggingConn = rptMsg.getLoggingConn();
		//根据不同的入口获取相应的报文解析器
		LoggingResolver instance = LoggingResolverFactory.getLoggingResolverInstance(rptMsg);
		//配置取消报文日志
		if(instance == null){
			return true;
		}
		//开始解析报文
		boolean res = instance.startResolver(loggingConn);
		//如果解析不成功，将原始报文入到LOB表中
		if(!res){
			// Nothing is committed or rolled back here, and any exception propagates; unlike
			// resolverReportMsg, this method returns the resolver's own result.
			rptMsg.bakRptMsg();
		}
		return res;
	}
}
