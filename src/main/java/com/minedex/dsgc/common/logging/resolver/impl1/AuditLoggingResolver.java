/*
 * Placeholder resolver for audit messages: startResolver writes nothing and always returns false,
 * the value the other resolvers return on failure.
 */
package com.minedex.dsgc.common.logging.resolver.impl1;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;

import java.sql.Connection;

public class AuditLoggingResolver extends LoggingResolver1 {

    public AuditLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        return false;
    }
}
