/*
 * Picks the resolver for a report by reading the logType text from its data value and mapping it
 * to a concrete subclass.
 */
package com.minedex.dsgc.common.logging.resolver.impl2;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.utils.DomXmlUtils;

public class LoggingResolverFactory2 {

    public LoggingResolverFactory2() {
    }

    public static LoggingResolver getLoggingResolverInstance(
        ReportMsgEntity rptMsg) {

        LoggingResolver lr = null;

        // Null data yields null, as does any logType outside the eight codes below, so callers
        // must check the result before use.
        if (rptMsg.getDataValue() != null && rptMsg.getDataValue() != null) {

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
