/*
 * Audit-log resolver whose startResolver does no work with the given connection and always returns
 * false.
 */
package com.minedex.dsgc.logging.resolver.impl2;

import com.minedex.dsgc.logging.entitys.ReportMsgEntity;

import java.sql.Connection;

/**
 * 审计日志解析器
 *
 */
public class AuditLoggingResolver extends LoggingResolver2 {

    public AuditLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        return false;
    }
}
