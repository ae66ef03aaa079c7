/*
 * Resolver for the audit log type: the constructor passes the report message and log type to
 * LoggingResolver, and startResolver writes nothing and always returns false.
 */
package com.minedex.dsgc.common.logging.resolver.impl;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;

import java.sql.Connection;

public class AuditLoggingResolver extends LoggingResolver{


    public AuditLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        return false;
    }

}
