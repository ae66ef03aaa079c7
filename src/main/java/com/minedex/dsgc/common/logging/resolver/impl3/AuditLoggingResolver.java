/*
 * Audit report messages are not handled: startResolver writes nothing to the logging connection
 * and always returns false.
 */
package com.minedex.dsgc.common.logging.resolver.impl3;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;

import java.sql.Connection;

public class AuditLoggingResolver extends LoggingResolver3{

	public AuditLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	// 审计消息不做处理
	@Override
	public boolean startResolver(Connection loggingConn) {
		return false;
	}

}
