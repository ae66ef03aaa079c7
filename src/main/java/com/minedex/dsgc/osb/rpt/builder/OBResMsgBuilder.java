/*
 * Builds an OB_RES esbLog report for the response to an outbound request and returns it
 * compressed. It reads back the outbound id and target system, and records the body, the context
 * fault and the custFaultVar variable. It has no header or outbound endpoint elements.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * <esbLog><logType>OB_RES</logType> <br>
 * <sn></sn><logMsgId></logMsgId><logTime></logTime><logOBId></logOBId>
 * <logToSystem></logToSystem><hn></hn><srpv></srpv><logIB></logIB><logBD></logBD
 * ><logFault></logFault><logCustFault> </logCustFault></esbLog>
 * 
 * 
 */
public class OBResMsgBuilder extends CustomMsgBuilderAbst {
    @Override
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {

        StringBuilder sbr = new StringBuilder();

        // logOBId comes from obIdVar without generating a new value. It is empty if no OB, INST_OB
        // or SOB build stored an id in this context, and for OB_RES it holds the id stored by the
        // latest such build.
        sbr.append("<esbLog>")
                .append("<logType>").append("OB_RES").append("</logType>").append("<sn>").append(getServNOValue(context))
                .append("</sn>").append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>")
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

                .append("<logBD>").append(getBodyTxt(context)).append("</logBD>").append("<logFault>")
                .append(getFaultStr(context)).append("</logFault>").append("<logCustFault>")
                .append(getVariableStrValue(context, "custFaultVar")).append("</logCustFault>")

                .append("</esbLog>");

        // The compressed form of the closed document is the return value.
        return MsgCompressUtil.compress(sbr.toString());
    }

}
