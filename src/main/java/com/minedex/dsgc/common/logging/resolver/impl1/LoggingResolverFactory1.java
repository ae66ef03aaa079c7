/*
 * Chooses the resolver for a report message by reading the logType node from its data value and
 * mapping each known type to a resolver subclass, which receives the type string. SOB and SOB_RES
 * reuse the OB and OB_RES resolvers under their own type names.
 */
package com.minedex.dsgc.common.logging.resolver.impl1;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.utils.DomXmlUtils;

public class LoggingResolverFactory1 {

  /**
   * Returns null when the data value is null or logType matches none of the eight names, so
   * callers must check the result before use.
   */
  public static LoggingResolver getLoggingResolverInstance(ReportMsgEntity rptMsg) {
    LoggingResolver lr = null;
    if (rptMsg.getDataValue() == null || rptMsg.getDataValue() == null) {
      return lr;
    }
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
    return lr;
  }
}
