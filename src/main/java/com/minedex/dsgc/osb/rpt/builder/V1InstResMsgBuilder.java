/*
 * Finishes a log record in the response direction from the StringBuilder stored under
 * logINSTCktVar. It appends the response time, report variable, response body, fault and custom
 * fault, closes the esbLog root and returns the compressed text.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * @description 内部调用响应报文建立类
 *  
 */
public class V1InstResMsgBuilder extends CustomMsgBuilderAbst{
	
	@Override
	public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {
		java.lang.Object sbrObj = context.getVariableValue("logINSTCktVar");
		// A missing or non-StringBuilder value means no request half was stored, so null is
		// returned and nothing is logged.
		if(sbrObj != null && sbrObj instanceof StringBuilder){
			StringBuilder sbr = (StringBuilder)sbrObj;
			sbr.append("<logResTime>");
			sbr.append(System.currentTimeMillis());
			sbr.append("</logResTime><resSrpv>");
			sbr.append(getReportVar(context));
			sbr.append("</resSrpv><logResBD>");
			sbr.append(getBodyTxt(context));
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
