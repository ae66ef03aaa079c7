/*
 * Builds a complete INST esbLog report and returns it compressed by MsgCompressUtil. The report
 * holds the service number, message id, current time in milliseconds, server name, report
 * variable, inbound endpoint, header and body. Context values that are missing leave their
 * elements empty.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * <esbLog><logType>INST</logType> <br>
 * <sn></sn><logMsgId></logMsgId><logTime></logTime><hn></hn><srpv></srpv>
 * <logIB></logIB><logHD></logHD><logBD></logBD></esbLog>
 * 
 * 
 */
public class InstMsgBuilder extends CustomMsgBuilderAbst {
    @Override
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {

        StringBuilder sbr = new StringBuilder();
        // logType is fixed to INST here, whatever selector led to this builder. Helper text is
        // appended as it is returned.
        sbr.append("<esbLog>")
                .append("<logType>").append("INST").append("</logType>").append("<sn>").append(getServNOValue(context))
                .append("</sn>")

                .append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>")

                // 毫秒
                .append("<logTime>").append(System.currentTimeMillis()).append("</logTime>").append("<hn>")
                .append(SystemEnvConstants.SERVER_NAME).append("</hn>").append("<srpv>")
                .append(getReportVar(context)).append("</srpv>")

                .append("<logIB>").append(getInboundTxt(context)).append("</logIB>")

                .append("<logHD>").append(getHeaderTxt(context)).append("</logHD>")

                .append("<logBD>").append(getBodyTxt(context)).append("</logBD>").append("</esbLog>");

        // Only the fully closed document is compressed; the plain string is not returned.
        return MsgCompressUtil.compress(sbr.toString());
    }

}
