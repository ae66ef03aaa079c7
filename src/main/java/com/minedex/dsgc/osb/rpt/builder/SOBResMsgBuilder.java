/*
 * Builds an SOB_RES esbLog report for the response to an outbound request and returns it
 * compressed. It is like OBResMsgBuilder, except that logBD comes from a context variable named
 * after the first colon of the selector instead of from the message body. The outbound id is read
 * from obIdVar, not generated.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * SOB_RES,SOB_RES:inBodyVarName<br>
 * 与接入系统 交互 处理事件-出向消息报文记录 <br>
 * <esbLog><logType>SOB_RES</logType>
 * <sn></sn><logMsgId></logMsgId><logTime></logTime><logOBId></logOBId>
 * <logToSystem></logToSystem><hn></hn><srpv></srpv><logIB></logIB><logBD></logBD
 * ><logFault></logFault><logCustFault
 * ></logCustFault></esbLog>
 * 
 * 
 */
public class SOBResMsgBuilder extends CustomMsgBuilderAbst {
    private String selector = null;

    private String bodyDataVarName = null;

    /**
     * The selector is expected in the form "SOB_RES:varName". "SOB_RES:inBody" yields the variable
     * name "inBody", and "SOB_RES:" yields an empty name.
     */
    public SOBResMsgBuilder(String selector) {
        this.selector = selector;
        try {
            // With no colon, indexOf is -1, so substring(0) keeps the whole selector as the
            // variable name.
            this.bodyDataVarName = selector.substring(selector.indexOf(":") + 1);
        } catch (Exception e) {
            // Only a null selector lands here. The null name later makes getVariableStrValue
            // return an empty string for logBD.
            this.bodyDataVarName = null;
        }
    }

    @Override
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {

        StringBuilder sbr = new StringBuilder();

        // The body text comes from the named variable, while the fault and custFaultVar still come
        // from the context. logOBId is empty unless a request-side build stored obIdVar earlier.
        sbr.append("<esbLog>")
                .append("<logType>")
                .append("SOB_RES").append("</logType>").append("<sn>").append(getServNOValue(context)).append("</sn>")
                .append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>")
                .append("<logTime>")
                // 毫秒
                .append(System.currentTimeMillis()).append("</logTime>")

                // 出向请求时生成的obIdVar
                .append("<logOBId>").append(getOBIdentifyUUID(context)).append("</logOBId>")

                // 向哪个系统出
                .append("<logToSystem>").append(getToSystemVarValue(context)).append("</logToSystem>")

                .append("<hn>").append(SystemEnvConstants.SERVER_NAME).append("</hn>").append("<srpv>")
                .append(getReportVar(context)).append("</srpv>")

                .append("<logIB>").append(getInboundTxt(context)).append("</logIB>")

                .append("<logBD>").append(getVariableStrValue(context, this.bodyDataVarName)).append("</logBD>")

                .append("<logFault>").append(getFaultStr(context)).append("</logFault>").append("<logCustFault>")
                .append(getVariableStrValue(context, "custFaultVar")).append("</logCustFault>")

                .append("</esbLog>");

        // The compressed form of the closed document is the return value.
        return MsgCompressUtil.compress(sbr.toString());
    }
}
