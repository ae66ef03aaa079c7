/*
 * Placeholder resolver for this log type that writes nothing: startResolver ignores the connection
 * and always returns false.
 */
package com.minedex.dsgc.logging.resolver.impl1;

import com.minedex.dsgc.logging.entitys.ReportMsgEntity;

import java.sql.Connection;

public class AuditLoggingResolver extends LoggingResolver1{
	public AuditLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		return false;
	}
	
}
