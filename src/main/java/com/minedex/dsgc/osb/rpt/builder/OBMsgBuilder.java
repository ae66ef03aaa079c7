/*
 * Builds an OB esbLog report for an outbound request and returns it compressed. It has the same
 * fields and order as InstOBMsgBuilder, but logType is OB.
 */
package com.minedex.dsgc.osb.rpt.builder;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

/**
 * <esbLog><logType>OB</logType> <br>
 * <sn></sn><logMsgId></logMsgId><logTime></logTime><logOBId></logOBId>
 * <logToSystem></logToSystem><hn></hn><srpv></srpv><logIB></logIB><logOB></logOB
 * ><logHD></logHD><logBD></logBD></esbLog>
 * 
 * 
 */
public class OBMsgBuilder extends CustomMsgBuilderAbst {
	@Override
	public Object msgBuild(MessageContext context,PipelineContext pipelineContext) throws Exception {

		StringBuilder sbr = new StringBuilder();
		
		
		// Each build overwrites obIdVar with a new UUID. The OB_RES report for the same call reads
		// that value, so another outbound-request build in between changes the id the response
		// carries.
		sbr.append("<esbLog>")
			.append("<logType>").append("OB").append("</logType>")
			.append("<sn>").append(getServNOValue(context)).append("</sn>")
			.append("<logMsgId>").append(context.getMessageId()).append("</logMsgId>")
								// 毫秒
			.append("<logTime>").append(System.currentTimeMillis()).append("</logTime>")
						
				//UUID --obIdVar为动态生成
			.append("<logOBId>").append(setOBIdentifyUUID(context)).append("</logOBId>")		
						
						//向哪个系统出
			.append("<logToSystem>").append(getToSystemVarValue(context)).append("</logToSystem>")
		
		
			.append("<hn>").append(SystemEnvConstants.SERVER_NAME).append("</hn>")
			.append("<srpv>").append(getReportVar(context)).append("</srpv>")
			
			.append("<logIB>").append(getInboundTxt(context)).append("</logIB>")
					
			.append("<logOB>").append(getOutboundTxt(context)).append("</logOB>")
			
			.append("<logHD>").append(getHeaderTxt(context)).append("</logHD>")
			
			.append("<logBD>").append(getBodyTxt(context)).append("</logBD>")
			
			.append("</esbLog>");

		return MsgCompressUtil.compress(sbr.toString());
	}

}
