/*
 * Records the response to an outbound call. It first stores any fault text from the report data as
 * an error row and keeps the generated key. It then saves the body payload and decides whether the
 * target system's return counts as a valid result. Finally it updates the outbound job through
 * statement 20 and adds a statement 21 job log row. errorId links these steps: when it is non-zero
 * there is no RES job payload row, the validity flag is forced to 0 and the log row is marked
 * failed. Exceptions are logged under DSGC_LOGGING and return false.
 */
package com.minedex.dsgc.common.logging.resolver.impl3;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

public class InstOBResLoggingResolver extends LoggingResolver3{

	public InstOBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		boolean res = true;		
		PreparedStatement errorPs = null;
		PreparedStatement bodyPs = null;	
		ResultSet errorRs = null;	
		PreparedStatement jobPs = null;
		PreparedStatement insertUpdOutboundJob = null;
		try {
			long logTimeInMillis = getLogTimeInMillis();
			Timestamp logDate = null;
			if(logTimeInMillis == 0) logDate = new Timestamp(System.currentTimeMillis());
			else logDate = new Timestamp(logTimeInMillis);
			String msgId = getMsgId();
			// Stays 0 when there is no fault text or the insert yields no generated key; 0 is read
			// as "no error" by every later step.
			int errorId = 0;
			//首先处理错误表
			String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
			// Only a non-empty logFault triggers an error row; its text is logFault, logCustFault
			// and logBD appended in that order.
			if(faultText != null && faultText.length() > 0) {
				StringBuilder errorbd = new StringBuilder();
				errorbd.append(faultText);
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD"));
				
				errorPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 18);
				errorPs.setString(1, msgId);
				errorPs.setString(2, errorbd.toString());
				errorPs.setTimestamp(3, logDate);
				errorPs.executeUpdate();
				errorRs = errorPs.getGeneratedKeys();
				if(errorRs.next()) errorId = errorRs.getInt(1);			
			}
			
			String servNo = getServNo();
			String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
			String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);

			// body

			String resBodyId = UUID.randomUUID().toString();			
				
			String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");
			/**
			 * 当存在异常的时候，不需要插入
			 * */
			if(savedId!=null && savedId.length()>0 && errorId==0 ){
				//JobPayload表插入数据
				 BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, savedId, "RES", bodyFormatType,plStoreType, isNeedCompress);
			}
			
			String toSystem = getToSystemCode();
			String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
			String rtnCode = null;
			String rtnMsg = null;
			String systemResCode = "0"; // 是否重要值，默认不是
			// DFT services read returnCode and returnMsg from the body and fall back to the report
			// variables when either is empty. Any code other than E or U, null included, counts as
			// valid: "S" gives 1 and "E" gives 0.
			if("DFT".equals(validResType)) {
				// 默认类型，先从body中取，为空则取report里的返回码
				rtnCode = getNodeValueFromBodyStr("returnCode");
				if(rtnCode == null || rtnCode.length() == 0) 
					rtnCode = getNodeValueFromReportVar("returnCode");
				rtnMsg = getNodeValueFromBodyStr("returnMsg");
				if(rtnMsg == null || rtnMsg.length() == 0){
					rtnMsg = getNodeValueFromReportVar("returnMsg");
				} 
				if(!("E".equals(rtnCode) || "U".equals(rtnCode))) systemResCode = "1";
				
			}else {
				// 自定义类型,根据表达式计算出是重要值还是非重要值
				String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
				// Custom services: element 0 names the body node that holds the code and element 1
				// is the value that means valid. The result is valid when both that value and the
				// code are null, or when the code equals it. For example, expected "00" with code
				// "00" gives 1, and code "01" gives 0. rtnMsg stays null on this path.
				if(validResExpr[0] != null){
					rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
				} 
				if((validResExpr[1] == null && rtnCode == null) || (validResExpr[1] != null && validResExpr[1].equals(rtnCode))){
					systemResCode = "1";
				} 
			}
			
			// A recorded error overrides either rule, so the flag is 0.
			if(errorId != 0) systemResCode = "0";
			
			String obId = getLogOBid();			
			//OutboundJob表
			insertUpdOutboundJob = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 20);  //更新响应为最新的
			insertUpdOutboundJob.setString(1,obId);
			insertUpdOutboundJob.setTimestamp(2, logDate);
			insertUpdOutboundJob.setString(3, systemResCode);
			insertUpdOutboundJob.setString(4, rtnCode);
			// An rtnMsg over 500 UTF-8 bytes is cut to its first 497 bytes and decoded again, e.g.
			// 600 bytes become 497. The cut counts bytes, not characters. The shortened text is
			// used by both statement 20 and statement 21.
			if( rtnMsg != null){
				byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
				if(rtnMsgBArray.length>500){
					byte[] subArray = new byte[497];
					for(int i=0;i<497;i++){
						subArray[i] = rtnMsgBArray[i];
					}
					rtnMsg = new String(subArray,"UTF-8");
				}
			}
			insertUpdOutboundJob.setString(5, rtnMsg);
			// Store type NON keeps no payload reference; otherwise savedId is stored as returned
			// by savePayload.
			if("NON".equals(plStoreType)) insertUpdOutboundJob.setNull(6, 0);
			else insertUpdOutboundJob.setString(6, savedId);
			insertUpdOutboundJob.setInt(7, errorId);
			insertUpdOutboundJob.setDouble(8,getMsgSizeInByte());
			insertUpdOutboundJob.setString(9, servNo);
			insertUpdOutboundJob.setString(10, msgId);
			insertUpdOutboundJob.executeUpdate();
			
			//JobLog表
			jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);
			jobPs.setString(1, msgId);
			jobPs.setInt(2, getRunTimes());
			// Parameter 3 is 1 without an error row and 0 with one.
			if(errorId == 0)  jobPs.setString(3, "1");
			else jobPs.setString(3, "0");
			// For example, target system code SYS with flag 1 gives "SYS:1".
			jobPs.setString(4, toSystem+":"+systemResCode);  //提示信息字段，用来表示对接方返回结果是否重要值标记
			jobPs.setTimestamp(5, logDate);
			if("NON".equals(plStoreType)) jobPs.setNull(6, 0);
			else jobPs.setString(6, savedId);
			jobPs.setString(7, rtnMsg);
			jobPs.setString(8, rtnCode);
			jobPs.setTimestamp(9, logDate);
			jobPs.setTimestamp(10, logDate);
			jobPs.setString(11, getMsgSizeInKB()+""); //RES_MSG_SIZE
			jobPs.setString(12, "INST_OB_RES");  //STATUS
			jobPs.setDouble(13, getMsgSizeInByte());  //RES_MSG_SIZE_IN_BYTE
			jobPs.setString(14, getBizKey2());
			jobPs.setLong(15, getResMsgNum());
			jobPs.executeUpdate();
			
		} catch (Exception e) {
			// Whatever ran before the exception, such as the error row or the outbound job update,
			// is not undone here.
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e,"failed to resolve : "+logType);
		}finally {
			DSUtils.close(errorRs);
			DSUtils.close(errorPs);
			DSUtils.close(bodyPs);
			DSUtils.close(jobPs);
			DSUtils.close(insertUpdOutboundJob);
		}
		return res;
	}

}
