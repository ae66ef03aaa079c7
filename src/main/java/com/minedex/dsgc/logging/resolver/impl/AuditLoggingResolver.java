/*
 * Audit-type logging resolver built from a report message and a log type; its startResolver does
 * no work with the connection and returns false.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.logging.entitys.ReportMsgEntity;

import java.sql.Connection;

/**
 * @className: AuditLoggingResolver
 * @Description: audit logging resolver
 */
public class AuditLoggingResolver extends LoggingResolver0 {

	public AuditLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		return false;
	}


}
