/*
 * Builds an SOB esbLog report for an outbound request and returns it compressed. Its fields are
 * the same as OBMsgBuilder, except that logBD comes from a context variable named by the selector
 * instead of from the message body. The constructor parses the variable name once, and msgBuild
 * looks it up on each call. Like OB, it stores a fresh outbound id in obIdVar.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * SOB,SOB:outBodyVarName <br>
 * <esbLog><logType>SOB</logType>
 * <sn></sn><logMsgId></logMsgId><logTime></logTime><logOBId></logOBId>
 * <logToSystem></logToSystem><hn></hn><srpv></srpv><logIB></logIB><logOB></logOB
 * ><logHD></logHD><logBD></logBD></esbLog>
 * 
 * 
 */
public class SOBMsgBuilder extends CustomMsgBuilderAbst {
    private String selector = null;

    private String bodyDataVarName = null;

    /**
     * 
     * SOB:outBodyVarName
     * 
     * @param selector
     */
    public SOBMsgBuilder(String selector) {
        this.selector = selector;
        try {
            // Everything after the first colon becomes the variable name: "SOB:outBody" gives
            // "outBody" and "SOB:" gives an empty name. A selector with no colon gives the whole
            // string, because indexOf returns -1 and substring(0) is taken.
            this.bodyDataVarName = selector.substring(selector.indexOf(":") + 1);
        } catch (Exception e) {
            // A null selector throws here and leaves the name null. getVariableStrValue then
            // returns an empty string, so logBD is written empty.
            this.bodyDataVarName = null;
        }
    }

    @Override
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {

        StringBuilder sbr = new StringBuilder();

        // logBD is filled from the named variable through getVariableStrValue. A missing, blank or
        // null-named variable gives an empty element rather than an error.
        sbr.append("<esbLog>")
                .append("<logType>")
                .append("SOB").append("</logType>").append("<sn>").append(getServNOValue(context)).append("</sn>")
                .append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>")
                // 毫秒
                .append("<logTime>").append(System.currentTimeMillis()).append("</logTime>")

                // UUID --obIdVar为动态生成
                .append("<logOBId>").append(setOBIdentifyUUID(context)).append("</logOBId>")

                // 向哪个系统出
                .append("<logToSystem>").append(getToSystemVarValue(context)).append("</logToSystem>")

                .append("<hn>").append(SystemEnvConstants.SERVER_NAME).append("</hn>").append("<srpv>")
                .append(getReportVar(context)).append("</srpv>")

                .append("<logIB>").append(getInboundTxt(context)).append("</logIB>")

                .append("<logOB>").append(getOutboundTxt(context)).append("</logOB>")

                .append("<logHD>").append(getHeaderTxt(context)).append("</logHD>")

                .append("<logBD>").append(getVariableStrValue(context, this.bodyDataVarName)).append("</logBD>")

                .append("</esbLog>");

        // The compressed form of the closed document is the return value.
        return MsgCompressUtil.compress(sbr.toString());
    }
}
