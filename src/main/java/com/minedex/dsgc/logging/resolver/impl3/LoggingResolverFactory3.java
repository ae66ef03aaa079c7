/*
 * Maps the logType text in a report message's data value to the resolver that handles it, and
 * passes the type string on. SOB and SOB_RES reuse the OB and OB_RES resolvers with their own
 * logType. A null data value or an unlisted type yields null, so callers must check before calling
 * startResolver.
 */
package com.minedex.dsgc.logging.resolver.impl3;

import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;

public class LoggingResolverFactory3 {
    public static LoggingResolver getLoggingResolverInstance(ReportMsgEntity rptMsg) {
        LoggingResolver lr = null;
        if (rptMsg.getDataValue() == null || rptMsg.getDataValue() == null) {
            //日志内容为空
        } else {
            // Matching is exact and case-sensitive; for example, "inst" or "INST " falls through
            // and returns null.
            String logType = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logType");
            if ("INST".equals(logType)) {
                lr = new InstLoggingResolver(rptMsg, "INST");
            } else if ("INST_RES".equals(logType)) {
                lr = new InstResLoggingResolver(rptMsg, "INST_RES");
            } else if ("INST_OB".equals(logType)) {
                lr = new InstOBLoggingResolver(rptMsg, "INST_OB");
            } else if ("INST_OB_RES".equals(logType)) {
                lr = new InstOBResLoggingResolver(rptMsg, "INST_OB_RES");
            } else if ("OB".equals(logType)) {
                lr = new OBLoggingResolver(rptMsg, "OB");
            } else if ("OB_RES".equals(logType)) {
                lr = new OBResLoggingResolver(rptMsg, "OB_RES");
            } else if ("SOB".equals(logType)) {
                lr = new OBLoggingResolver(rptMsg, "SOB");
            } else if ("SOB_RES".equals(logType)) {
                lr = new OBResLoggingResolver(rptMsg, "SOB_RES");
            }
        }

        return lr;
    }
}
