/*
 * Builds an INST_RES esbLog report for a response and returns it compressed. It has the INST
 * fields minus the header, plus the context fault and the custFaultVar variable, and no outbound
 * id, target system or outbound endpoint.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * <esbLog><logType>INST_RES</logType> <br>
 * 
 * <sn></sn><logMsgId></logMsgId>
 * <logTime></logTime><hn></hn><srpv></srpv> <logIB></logIB><logBD></logBD>
 * <logFault></logFault><logCustFault>
 * </logCustFault></esbLog>
 * 
 *
 */
public class InstResMsgBuilder extends CustomMsgBuilderAbst {
	@Override
	public Object msgBuild(MessageContext context,PipelineContext pipelineContext) throws Exception {

		StringBuilder sbr = new StringBuilder();
		
		// The body, fault and custom fault all come from the current context, so the report shows
		// the response state at the time this runs.
		sbr.append("<esbLog>")
			.append("<logType>").append("INST_RES").append("</logType>")
			.append("<sn>").append(getServNOValue(context)).append("</sn>")
			.append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>")
			.append("<logTime>")
							//毫秒
				.append(System.currentTimeMillis()).append("</logTime>")
			.append("<hn>").append(SystemEnvConstants.SERVER_NAME).append("</hn>")
			.append("<srpv>").append(getReportVar(context)).append("</srpv>")
		
			.append("<logIB>").append(getInboundTxt(context)).append("</logIB>")
			.append("<logBD>").append(getBodyTxt(context)).append("</logBD>")
			.append("<logFault>").append(getFaultStr(context)).append("</logFault>")
			.append("<logCustFault>").append(getVariableStrValue(context, "custFaultVar")).append("</logCustFault>")	
			
			.append("</esbLog>");
		return MsgCompressUtil.compress(sbr.toString());
	}

}
