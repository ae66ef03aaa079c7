/*
 * Chooses which LoggingResolver handles a report message. The LOGGING_RESOLVER_MODE property
 * selects the scheme: unset or "0" chooses by the message's logType section here, while "1", "2"
 * and "3" delegate to the matching factory in the impl1, impl2 and impl3 packages. Any other mode,
 * a null data value or an unknown log type returns null, so callers must check the result before
 * calling startResolver.
 */
package com.minedex.dsgc.common.logging.resolver;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.impl.InstLoggingResolver;
import com.minedex.dsgc.common.logging.resolver.impl.InstOBLoggingResolver;
import com.minedex.dsgc.common.logging.resolver.impl.InstOBResLoggingResolver;
import com.minedex.dsgc.common.logging.resolver.impl.InstResLoggingResolver;
import com.minedex.dsgc.common.logging.resolver.impl.OBLoggingResolver;
import com.minedex.dsgc.common.logging.resolver.impl.OBResLoggingResolver;
import com.minedex.dsgc.common.logging.resolver.impl1.LoggingResolverFactory1;
import com.minedex.dsgc.common.logging.resolver.impl2.LoggingResolverFactory2;
import com.minedex.dsgc.common.logging.resolver.impl3.LoggingResolverFactory3;
import com.minedex.dsgc.common.utils.DomXmlUtils;

public class LoggingResolverFactory {
    /**
     * The mode property is read on every call, not once for the class.
     */
    public static LoggingResolver getLoggingResolverInstance(ReportMsgEntity rptMsg) {
        LoggingResolver lr = null;
        String loggingMode = FndPropertiesHelper.getPropertyValue("LOGGING_RESOLVER_MODE");
        
        // A null mode is treated the same as "0".
        if("0".equals(loggingMode) || loggingMode == null){
            if (rptMsg.getDataValue() != null && rptMsg.getDataValue() != null) {
                // Service-bus types "SOB" and "SOB_RES" reuse the OB and OB_RES resolvers and
                // differ only in the log type passed. That log type makes the base constructor
                // wrap a bare body in a SOAP Body element.
                String logType = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logType");
                // service proxy 客户端方式
                if ("INST".equals(logType)) {
                    // impl/InstLoggingResolver.java
                    lr = new InstLoggingResolver(rptMsg, "INST");
                } else if ("INST_RES".equals(logType)) {
                    // impl/InstResLoggingResolver.java
                    lr = new InstResLoggingResolver(rptMsg, "INST_RES");
                } else if ("INST_OB".equals(logType)) {
                    // impl/InstOBLoggingResolver.java
                    lr = new InstOBLoggingResolver(rptMsg, "INST_OB");
                } else if ("INST_OB_RES".equals(logType)) {
                    // impl/InstOBResLoggingResolver.java
                    lr = new InstOBResLoggingResolver(rptMsg, "INST_OB_RES");
                }
                // service proxy 服务端方式
                else if ("OB".equals(logType)) {
                    // impl/OBLoggingResolver.java
                    lr = new OBLoggingResolver(rptMsg, "OB");
                } else if ("OB_RES".equals(logType)) {
                    // impl/OBResLoggingResolver.java
                    lr = new OBResLoggingResolver(rptMsg, "OB_RES");
                }
                // service bus 方式
                else if ("SOB".equals(logType)) {
                    // impl/OBLoggingResolver.java
                    lr = new OBLoggingResolver(rptMsg, "SOB");
                } else if ("SOB_RES".equals(logType)) {
                    // impl/OBResLoggingResolver.java
                    lr = new OBResLoggingResolver(rptMsg, "SOB_RES");
                }
            }
        }
        else if ("1".equals(loggingMode)) {
            // Delegated modes receive the message unchanged and return whatever that factory
            // builds, possibly null.
            lr = LoggingResolverFactory1.getLoggingResolverInstance(rptMsg);
        } else if ("2".equals(loggingMode)) {
            lr = LoggingResolverFactory2.getLoggingResolverInstance(rptMsg);
        } else if ("3".equals(loggingMode)) {
            lr = LoggingResolverFactory3.getLoggingResolverInstance(rptMsg);
        }
        
        return lr;
    }
}
