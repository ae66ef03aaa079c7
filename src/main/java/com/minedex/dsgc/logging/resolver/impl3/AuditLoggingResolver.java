/*
 * Audit log resolver whose startResolver does no database work and always returns false to its
 * caller.
 */
package com.minedex.dsgc.logging.resolver.impl3;

import com.minedex.dsgc.logging.entitys.ReportMsgEntity;

import java.sql.Connection;

public class AuditLoggingResolver extends LoggingResolver3 {
	public AuditLoggingResolver(ReportMsgEntity rptMsg,String logType) {
		super(rptMsg,logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		return false;
	}

}
