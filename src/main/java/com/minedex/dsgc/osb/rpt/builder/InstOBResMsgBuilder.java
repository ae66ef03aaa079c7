/*
 * Builds an INST_OB_RES esbLog report for the response to an outbound call and returns it
 * compressed. It has no header or outbound endpoint elements. It adds the context fault and the
 * custFaultVar variable, and reuses the outbound id stored at request time.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * <esbLog><logType>INST_OB_RES</logType> <br>
 * 
 * <sn></sn><logMsgId></logMsgId>
 * <logTime></logTime><logOBId></logOBId><logToSystem></logToSystem>
 * <hn></hn><srpv></srpv><logIB></logIB><logBD></logBD>
 * <logFault></logFault><logCustFault
 * ></logCustFault></esbLog>
 * 
 *
 */
public class InstOBResMsgBuilder extends CustomMsgBuilderAbst {
	@Override
	public Object msgBuild(MessageContext context,PipelineContext pipelineContext) throws Exception {

		StringBuilder sbr = new StringBuilder();
		
		
		// getOBIdentifyUUID only reads obIdVar; if no request-side build stored an id, logOBId is
		// empty. logFault and logCustFault are empty when there is no fault and no custFaultVar.
		sbr.append("<esbLog>")
			.append("<logType>").append("INST_OB_RES").append("</logType>").append("<sn>")
				.append(getServNOValue(context)).append("</sn>")
			.append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>").append("<logTime>")
				//毫秒
				.append(System.currentTimeMillis()).append("</logTime>")
		
		  	.append("<logOBId>").append(getOBIdentifyUUID(context)).append("</logOBId>")
			.append("<logToSystem>").append(getToSystemVarValue(context)).append("</logToSystem>")
		  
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
