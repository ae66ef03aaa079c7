/*
 * Chooses the resolver subclass from the logType node in the report data and passes the type
 * string to it for use in failure logs. A null report, null data, or any unlisted type yields
 * null.
 */
package com.minedex.dsgc.logging.resolver.impl2;

import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;

public class LoggingResolverFactory2 {


	public static LoggingResolver getLoggingResolverInstance(ReportMsgEntity rptMsg){
		LoggingResolver lr = null;
		if (null != rptMsg && null != rptMsg.getDataValue()){
			String logType = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logType");
			// Matching is exact and case-sensitive, so "inst" falls through and returns null.
			if ("INST".equals(logType)){
				lr = new InstLoggingResolver(rptMsg,"INST");
			}else if ("INST_RES".equals(logType)){
				lr = new InstResLoggingResolver(rptMsg, "INST_RES");
			}else if ("INST_OB".equals(logType)){
				lr = new InstOBLoggingResolver(rptMsg, "INST_OB");
			}else if ("INST_OB_RES".equals(logType)){
				lr = new InstOBResLoggingResolver(rptMsg, "INST_OB_RES");
			}else if ("OB".equals(logType)){
				lr = new OBLoggingResolver(rptMsg, "OB");
			}else if ("OB_RES".equals(logType)){
				lr = new OBResLoggingResolver(rptMsg, "OB_RES");
			}else if ("SOB".equals(logType)){
				// SOB and SOB_RES reuse the outbound classes; only the logType string they carry
				// differs.
				lr = new OBLoggingResolver(rptMsg, "SOB");
			}else if ("SOB_RES".equals(logType)){
				lr = new OBResLoggingResolver(rptMsg, "SOB_RES");
			}
		}
		// Callers must handle null, because nothing here throws for an unknown type.
		return lr; 
	}
}
