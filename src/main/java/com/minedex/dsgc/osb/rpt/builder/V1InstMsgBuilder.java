/*
 * Builds the first part of an INST report with logType V1_INST, using the same fields as
 * InstMsgBuilder but leaving out the closing esbLog tag. It stores the StringBuilder itself,
 * uncompressed, in the logINSTCktVar context variable. It returns null, so getCustomMsg returns
 * null for the INST selector.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

/**
 * V1_INST has no ("</esbLog>")
 * 
 */
public class V1InstMsgBuilder extends CustomMsgBuilderAbst {

    @Override
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {

        StringBuilder sbr = new StringBuilder();
        // No compression happens here, unlike the INST builder; the stored value is a
        // StringBuilder, not a String.
        sbr.append("<esbLog>")
                .append("<logType>").append("V1_INST").append("</logType>").append("<sn>")
                .append(getServNOValue(context)).append("</sn>")

                .append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>")

                // 毫秒
                .append("<logTime>").append(System.currentTimeMillis()).append("</logTime>")

                .append("<hn>").append(SystemEnvConstants.SERVER_NAME).append("</hn>").append("<srpv>")
                .append(getReportVar(context)).append("</srpv>")

                .append("<logIB>").append(getInboundTxt(context)).append("</logIB>")

                .append("<logHD>").append(getHeaderTxt(context)).append("</logHD>")

                .append("<logBD>").append(getBodyTxt(context)).append("</logBD>")

        ;

        // 未闭合的报文存入变量，由后续处理补全
        context.setVariableValue("logINSTCktVar", sbr);
        // Callers receive null instead of a report; the text is only reachable through
        // logINSTCktVar.
        return null;
    }
}
