/*
 * Finishes the V1_SOB log record. It takes the StringBuilder stored under logSOBCktVar by
 * V1SOBMsgBuilder and appends the response time, report variable, the selector-named variable as
 * the response body, the fault and the custom fault. It then closes the esbLog root and returns
 * the compressed text.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * 保存调用外部服务返回信息
 */
public class V1SOBResMsgBuilder extends CustomMsgBuilderAbst {

    private String selector = null;
    private String bodyDataVarName = null;
    
    /**
     * Derives the body variable name the same way V1SOBMsgBuilder does: the text after the first
     * colon, the whole selector if there is no colon, or null if the selector is null.
     */
    public V1SOBResMsgBuilder(String selector) {
        super();
        this.selector = selector;
        try {
            //取选择器中冒号之后的部分作为消息体变量名
            this.bodyDataVarName = selector.substring(selector.indexOf(":")+1);
        } catch (Exception e) {
            this.bodyDataVarName = null;
        }
    }

    @Override
    public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {
        java.lang.Object sbrObj = context.getVariableValue("logSOBCktVar");
        // Without a stored StringBuilder, null is returned and nothing is logged.
        if(sbrObj != null && sbrObj instanceof StringBuilder){
            StringBuilder sbr = (StringBuilder)sbrObj;
            sbr.append("<logResTime>");
            sbr.append(System.currentTimeMillis());
            sbr.append("</logResTime><resSrpv>");
            sbr.append(getReportVar(context));
            sbr.append("</resSrpv><logResBD>");
            sbr.append(getVariableStrValue(context,bodyDataVarName));
            sbr.append("</logResBD><logFault>");
            sbr.append(getFaultStr(context));
            sbr.append("</logFault><logCustFault>");
            sbr.append(getVariableStrValue(context, "custFaultVar"));
            sbr.append("</logCustFault></esbLog>");
            //返回压缩编码后的日志内容
            return MsgCompressUtil.compress(sbr.toString());
        }else{
            return null;
        }
    }

}
