/*
 * Resolver for audit log entries whose startResolver writes nothing to the connection and returns
 * false on every call.
 */
package com.minedex.dsgc.common.logging.resolver.impl2;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;

import java.sql.Connection;

public class AuditLoggingResolver extends LoggingResolver2 {

    public AuditLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        return false;
    }
}
