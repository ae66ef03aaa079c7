/*
 * Picks a LoggingResolver implementation from the LOGGING_RESOLVER_MODE property and passes the
 * report message to one of four numbered factories to build it.
 */
package com.minedex.dsgc.logging.resolver;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.impl.LoggingResolverFactory0;
import com.minedex.dsgc.logging.resolver.impl1.LoggingResolverFactory1;
import com.minedex.dsgc.logging.resolver.impl2.LoggingResolverFactory2;
import com.minedex.dsgc.logging.resolver.impl3.LoggingResolverFactory3;

/**
 * LoggingResolver 工厂
 * <p>
 * 按LOGGING_RESOLVER_MODE选择解析日志的LoggingResolver
 * <p>
 */
public class LoggingResolverFactory {
	

    /**
     * Reads the mode on each call rather than caching it in this class.
     */
    public static LoggingResolver getLoggingResolverInstance(ReportMsgEntity rptMsg) {
        LoggingResolver lr = null;
        String loggingMode = FndPropertiesHelper.getPropertyValue(LoggingConstants.LOGGING_RESOLVER_MODE);
        // A missing property (null) is treated like mode "0"; as another case, mode "2" goes to
        // LoggingResolverFactory2.
        if(("0".equals(loggingMode)||loggingMode==null)) {
            lr= LoggingResolverFactory0.getLoggingResolverInstance(rptMsg);
        }else if("1".equals(loggingMode)) {
            lr= LoggingResolverFactory1.getLoggingResolverInstance(rptMsg);
        }else if("2".equals(loggingMode)) {
            lr= LoggingResolverFactory2.getLoggingResolverInstance(rptMsg);
        }else if("3".equals(loggingMode)) {
            lr= LoggingResolverFactory3.getLoggingResolverInstance(rptMsg);
        }
        
        // Any other mode, such as "4" or an empty string, leaves lr null, and null is returned to
        // the caller.
        return lr;
    }

}
