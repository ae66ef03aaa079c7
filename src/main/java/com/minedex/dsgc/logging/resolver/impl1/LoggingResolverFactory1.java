/*
 * Chooses the resolver for one report message from the text of its logType node. Eight type
 * strings are recognised. SOB and SOB_RES reuse the outbound resolvers but pass their own type
 * name, which those resolvers use in their error logs. A null data value or an unknown or missing
 * type yields null, so callers must check the result before calling startResolver.
 */
package com.minedex.dsgc.logging.resolver.impl1;

import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;

public class LoggingResolverFactory1 {
    
    public static LoggingResolver getLoggingResolverInstance(ReportMsgEntity rptMsg){
        LoggingResolver lr = null;
        if(rptMsg.getDataValue() == null)
            return lr;
        if(rptMsg.getDataValue() == null)
            return lr;
        String logType = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logType");

        if("INST".equals(logType)){
            lr = new InstLoggingResolver(rptMsg,"INST");
        } else if ("INST_RES".equals(logType)){
            lr = new InstResLoggingResolver(rptMsg,"INST_RES");
        } else if ("INST_OB".equals(logType)){
            lr = new InstOBLoggingResolver(rptMsg,"INST_OB");
        } else if ("INST_OB_RES".equals(logType)){
            lr = new InstOBResLoggingResolver(rptMsg,"INST_OB_RES");
        } else if ("OB".equals(logType)){
            lr = new OBLoggingResolver(rptMsg,"OB");
        } else if ("OB_RES".equals(logType)){
            lr = new OBResLoggingResolver(rptMsg,"OB_RES");
        } else if ("SOB".equals(logType)){
            lr = new OBLoggingResolver(rptMsg,"SOB");
        } else if ("SOB_RES".equals(logType)){
            lr = new OBResLoggingResolver(rptMsg,"SOB_RES");
        }


        return lr;
    }

}
