/*
 * Builds an INST_OB esbLog report for an outbound request and returns it compressed. Besides the
 * INST fields, it adds a newly generated outbound id, the target system from toSystem, and the
 * outbound endpoint.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * (component)与接入系统 交互 处理事件-出向消息报文记录 <br>
 * <esbLog><logType>INST_OB</logType>
 * <sn></sn><logMsgId></logMsgId><logTime></logTime><logOBId></logOBId>
 * <logToSystem></logToSystem><hn></hn><srpv></srpv><logIB></logIB><logOB></logOB
 * ><logHD></logHD><logBD></logBD></esbLog>
 * 
 * 
 */
public class InstOBMsgBuilder extends CustomMsgBuilderAbst {
    @Override
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {

        StringBuilder sbr = new StringBuilder();

        // setOBIdentifyUUID runs while the string is being built and stores the new id in obIdVar
        // as a side effect. An INST_OB_RES report built later reads that id back, which pairs the
        // request with its response.
        sbr.append("<esbLog>")
                .append("<logType>").append("INST_OB").append("</logType>")
                .append("<sn>").append(getServNOValue(context)).append("</sn>")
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

                .append("<logBD>").append(getBodyTxt(context)).append("</logBD>").append("</esbLog>");

        // The compressed form of the whole closed document is the return value.
        return MsgCompressUtil.compress(sbr.toString());
    }
}
