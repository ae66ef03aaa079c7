/*
 * Builds the first part of an INST_OB report with logType V1_INST_OB, using the same fields as
 * InstOBMsgBuilder but leaving out the closing esbLog tag. It stores the uncompressed
 * StringBuilder in the logOBCktVar context variable and returns null.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

import java.util.UUID;

/**
 * V1_INST_OB has no ("</esbLog>")
 * 
 * 
 */
public class V1InstOBMsgBuilder extends CustomMsgBuilderAbst {

    @Override
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {

        StringBuilder sbr = new StringBuilder();

        // Because this id is never written to obIdVar, a later response builder's
        // getOBIdentifyUUID returns whatever obIdVar held before, not this value.
        sbr.append("<esbLog>")
                .append("<logType>").append("V1_INST_OB").append("</logType>").append("<sn>")
                .append(getServNOValue(context)).append("</sn>")

                .append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>")

                // 毫秒
                .append("<logTime>").append(System.currentTimeMillis()).append("</logTime>")

                // 随机生成的UUID，不写入obIdVar
                .append("<logOBId>").append(UUID.randomUUID().toString()).append("</logOBId>")

                // 向哪个系统出
                .append("<logToSystem>").append(getToSystemVarValue(context)).append("</logToSystem>")

                .append("<hn>").append(SystemEnvConstants.SERVER_NAME).append("</hn>").append("<srpv>")
                .append(getReportVar(context)).append("</srpv>")

                .append("<logIB>").append(getInboundTxt(context)).append("</logIB>")

                .append("<logOB>").append(getOutboundTxt(context)).append("</logOB>")

                .append("<logHD>").append(getHeaderTxt(context)).append("</logHD>")

                .append("<logBD>").append(getBodyTxt(context)).append("</logBD>")

        ;

        // 未闭合的报文存入变量，由后续处理补全
        context.setVariableValue("logOBCktVar", sbr);
        // Null is returned, so getCustomMsg yields null for the INST_OB selector, and the text is
        // only in logOBCktVar.
        return null;
    }

}
