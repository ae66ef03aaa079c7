/*
 * Abstract intermediate base between LoggingResolver and the concrete resolvers here; it only
 * forwards the report message and log type.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;

/**
 * LoggingResolver中间类。
 **/
public abstract class LoggingResolver0 extends LoggingResolver {
    public LoggingResolver0(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

}
