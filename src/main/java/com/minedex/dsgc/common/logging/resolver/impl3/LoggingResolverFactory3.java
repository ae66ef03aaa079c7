/*
 * Chooses a resolver subclass from the logType text found in the report data and returns it,
 * constructed with that type string. SOB and SOB_RES reuse the OB and OB_RES resolvers and differ
 * only in the logType they carry.
 */
package com.minedex.dsgc.common.logging.resolver.impl3;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.utils.DomXmlUtils;

public class LoggingResolverFactory3 {
	public static LoggingResolver getLoggingResolverInstance(ReportMsgEntity rptMsg) {
		LoggingResolver lr = null;
		if(rptMsg.getDataValue() == null || rptMsg.getDataValue() ==null) {
			return null;
		}
		// Example: logType SOB gives an OBLoggingResolver whose logType is SOB, so its failure log
		// names SOB.
		String logType = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logType");
		
		if("INST".equals(logType)) {
			lr =  new InstLoggingResolver(rptMsg, "INST");
		}else if("INST_RES".equals(logType)) {
			lr =  new InstResLoggingResolver(rptMsg, "INST_RES");
		}else if("INST_OB".equals(logType)) {
			lr =  new InstOBLoggingResolver(rptMsg, "INST_OB");
		}else if("INST_OB_RES".equals(logType)) {
			lr =  new InstOBResLoggingResolver(rptMsg, "INST_OB_RES");
		}else if("OB".equals(logType)) {
			lr =  new OBLoggingResolver(rptMsg, "OB");
		}else if("OB_RES".equals(logType)) {
			lr =  new OBResLoggingResolver(rptMsg, "OB_RES");
		}else if("SOB".equals(logType)) {
			lr =  new OBLoggingResolver(rptMsg, "SOB");
		}else if("SOB_RES".equals(logType)) {
			lr =  new OBResLoggingResolver(rptMsg, "SOB_RES");
		}
		return lr;
	}
}
