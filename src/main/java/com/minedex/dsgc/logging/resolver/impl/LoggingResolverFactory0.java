/*
 * Maps the logType node of a report message to the resolver that handles it, returning null when
 * the message has no data value or the type is unmatched. The chosen string is also passed on as
 * the resolver's logType, which the resolvers use in their failure log text. Every V1 type passes
 * "INST", while SOB and SOB_RES reuse the OB resolvers under their own type names.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;

public class LoggingResolverFactory0 {
    public static LoggingResolver getLoggingResolverInstance(ReportMsgEntity rptMsg) {
        LoggingResolver lr = null;
        // Without a data value there is no logType node to read, so no resolver is built.
        if (rptMsg.getDataValue() == null || rptMsg.getDataValue() == null) {
            return lr;
        }
        // Matching is exact and case-sensitive; any other value, including null, leaves lr null.
        String logType = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logType");
        if ("V1_INST".equals(logType)) {
            lr = new V1InstLoggingResolver(rptMsg, "INST");
        } else if ("V1_INST_OB".equals(logType)) {
            lr = new V1InstOBLoggingResolver(rptMsg, "INST");
        } else if ("V1_OB".equals(logType)) {
            lr = new V1OBLoggingResolver(rptMsg, "INST");
        } else if ("V1_SOB".equals(logType)) {
            lr = new V1OBLoggingResolver(rptMsg, "INST");
        } else if ("INST".equals(logType)) {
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
        return lr;
    }
}
