/*
 * Builds the request half of a V1_OB log record. It opens the esbLog root and writes the service
 * sequence, message ID, time, a random OB ID, target system, host name, report variable, inbound
 * and outbound request, header and body. The unfinished StringBuilder is stored under logOBCktVar.
 * The response builders V1OBResMsgBuilder and V1InstOBResMsgBuilder read it there, append the
 * response part and close the root.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

import java.util.UUID;

/**
 * @description OSB V1 OB日志设置类
 *  
 */
public class V1OBMsgBuilder extends CustomMsgBuilderAbst {

	@Override
	public Object msgBuild(MessageContext context, PipelineContext pipelineContext) throws Exception {
		StringBuilder sbr = new StringBuilder();
		//---------------------------------日志主要头部分-------------------------------------------
		sbr.append("<esbLog><logType>V1_OB</logType><sn>");
		sbr.append(getServNOValue(context));		//输出服务序列值
		sbr.append("</sn><logMsgId>");
		sbr.append(context.getMessageId());		//输出消息ID
		sbr.append("</logMsgId><logTime>");
		sbr.append(System.currentTimeMillis());	//输出当前时间
		sbr.append("</logTime><logOBId>");
		// A new random UUID is made for each call, so every outbound record has its own ID apart
		// from the message ID.
		sbr.append(UUID.randomUUID().toString());
		sbr.append("</logOBId><logToSystem>");
		sbr.append(getToSystemVarValue(context));	
		sbr.append("</logToSystem><hn>");
		sbr.append(SystemEnvConstants.SERVER_NAME);
		sbr.append("</hn><srpv>");
		sbr.append(getReportVar(context));
		sbr.append("</srpv><logIB>");
		sbr.append(getInboundTxt(context));		//输出客户端请求
		sbr.append("</logIB><logOB>");
		sbr.append(getOutboundTxt(context));	//输出发向后端请求
		sbr.append("</logOB><logHD>");
		sbr.append(getHeaderTxt(context));		//输出消息头
		sbr.append("</logHD><logBD>");
		sbr.append(getBodyTxt(context));		//输出消息体
		sbr.append("</logBD>");
		//---------------------------------日志主要内容-------------------------------------------
		
		//将生成内容暂存在临时变量，由响应方向补全
		context.setVariableValue("logOBCktVar",sbr);
		
		// Nothing is emitted here; the compressed record is returned only by the response-side
		// builder.
		return null;
	}

}
