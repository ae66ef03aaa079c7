/*
 * Records the response to an outbound call. It optionally inserts a fault row, saves the response
 * body, derives a success flag from the return code, updates the outbound record and inserts a job
 * row. The generated key of the fault row feeds both the outbound update and the job status, and a
 * nonzero fault id forces the success flag to 0. Any exception is logged and returns false, and
 * statements and the result set are closed in finally.
 */
package com.minedex.dsgc.common.logging.resolver.impl3;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

public class OBResLoggingResolver extends LoggingResolver3{

	public OBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		boolean res = true;
		PreparedStatement errorPs = null;
		ResultSet errorRs = null;
		PreparedStatement bodyPs = null;
		PreparedStatement insertUpdOutboundJob = null;
		PreparedStatement jobPs = null;
		try {
			long logTimeInMillis = this.getLogTimeInMillis();//日志里记录的时间戳
			java.sql.Timestamp logDate = null;
			// A zero log time falls back to the current clock; this single logDate is reused by
			// the fault insert, the outbound update and three job columns.
			if(logTimeInMillis == 0) {
				logDate =new Timestamp (System.currentTimeMillis());
			}else {
				logDate =new Timestamp (logTimeInMillis);
			}
			//错误信息
			String msgId = this.getMsgId();
			int errorId = 0;
			String faultText  = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logFault");
			// A fault row is written only when the logFault text is non-empty; the stored text is
			// logFault directly followed by logCustFault.
			if(faultText!=null&&faultText.length()>0) {
				StringBuilder errorbd = new StringBuilder();
				errorbd.append(faultText).append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logCustFault"));
				errorPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 18);	
				errorPs.setString(1,msgId);
				errorPs.setString(2, errorbd.toString());
				errorPs.setTimestamp(3, logDate);
				errorPs.executeUpdate();
				// The key generated by statement 18 becomes errorId; if no key comes back it stays
				// 0 and the response is treated as fault-free below.
				errorRs = errorPs.getGeneratedKeys();
				if(errorRs.next()) {
					
					errorId = errorRs.getInt(1);
				}
				
			}

			

			String servNo = this.getServNo();
			String plStoreType = "";
			String isNeedCompress = "";
			if("N/A".equals(servNo)) {
				plStoreType = "DB";
				isNeedCompress = "1";
			}else {
				plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
				isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
			}		

			// 正文
			String resBodyId = UUID.randomUUID().toString();

			String saveId = this.savePayload(loggingConn,servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, false,"BP");
			String toSystem = this.getToSystemCode();
			// The validation rule is looked up per service and target system: DFT reads returnCode
			// and returnMsg from the body and then from report variables, while any other value
			// reads a configured body node.
			String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
			String rtnCode = null;
			String rtnMsg = null;
			String systemResCode = "0";
			if("DFT".equals(validResType)) {
				rtnCode = this.getNodeValueFromBodyStr("returnCode");
				if(rtnCode == null || rtnCode.length() == 0) {
					rtnCode = this.getNodeValueFromReportVar("returnCode");
				}
				
				rtnMsg = this.getNodeValueFromBodyStr("returnMsg");
				if(rtnMsg == null || rtnMsg.length() == 0) {
					rtnMsg = this.getNodeValueFromReportVar("returnMsg");
				}
				
				// Under DFT, any code other than E or U counts as success, so a missing code also
				// gives flag 1.
				if(!"E".equals(rtnCode) && !"U".equals(rtnCode)) {
					systemResCode = "1";
				}
				
			}else {
				// Element 0 names the body node to read and element 1 the expected value; success
				// means both are null or both are equal. Example: expected 0000 with body code
				// 0000 gives 1, with a null code gives 0. On this path rtnMsg stays null.
				String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
				if(validResExpr[0] != null) {
					rtnCode = this.getNodeValueFromBodyStr(validResExpr[0]);
				}
				
				if((validResExpr[1] == null && rtnCode == null) ||(validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
					systemResCode = "1";
				}
			}
			
			// A recorded fault overrides either validation result.
			if(errorId != 0) {
				systemResCode = "0";
			}
			String obId = this.getLogOBid();
			
			//更新out bound记录
			insertUpdOutboundJob = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 20);
			insertUpdOutboundJob.setString(1, obId);
			insertUpdOutboundJob.setTimestamp(2, logDate);
			insertUpdOutboundJob.setString(3, systemResCode);
			insertUpdOutboundJob.setString(4, rtnCode);
			// Messages longer than 500 UTF-8 bytes are cut to their first 497 bytes and decoded
			// again; the job row later stores this shortened text too.
			if(rtnMsg!=null) {
				byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
				if(rtnMsgBArray.length>500) {
					byte[] subArray = new byte[497];
					for(int i =0;i<497; i++) {
						subArray[i] = rtnMsgBArray[i];
					}
					rtnMsg = new String(subArray,"UTF-8");
				}
			}
			insertUpdOutboundJob.setString(5, rtnMsg);
			// Store type NON writes SQL NULL for the payload id, here and in the job row.
			if("NON".equals(plStoreType)) {
				insertUpdOutboundJob.setNull(6, java.sql.Types.NULL);
			}else {
				insertUpdOutboundJob.setString(6, saveId);
			}
			insertUpdOutboundJob.setInt(7, errorId);
			insertUpdOutboundJob.setDouble(8, this.getMsgSizeInByte());
			insertUpdOutboundJob.setString(9, servNo);
			insertUpdOutboundJob.setString(10, msgId);
			
			insertUpdOutboundJob.executeUpdate();
			

			jobPs =  LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);	
			jobPs.setString(1, msgId);
			jobPs.setInt(2, this.getRunTimes());
			// Job column 3 depends only on whether a fault row was written. The validation flag
			// goes into column 4 as target colon flag, so target X with flag 1 gives X:1.
			if(errorId == 0) {
				jobPs.setString(3, "1");
			}else {
				jobPs.setString(3, "0");
			}
			jobPs.setString(4, toSystem + ":" + systemResCode);
			jobPs.setTimestamp(5, logDate);
			if("NON".equals(plStoreType)) {
				jobPs.setNull(6,  java.sql.Types.NULL);
			}else {
				jobPs.setString(6,saveId);
			}
			jobPs.setString(7,rtnMsg);
			jobPs.setString(8, rtnCode);
			jobPs.setTimestamp(9, logDate);
			jobPs.setTimestamp(10, logDate);
			jobPs.setString(11, this.getMsgSizeInKB()+"");
			jobPs.setString(12, this.logType);
			jobPs.setDouble(13, this.getMsgSizeInByte());
			// Column 14 takes the BusinessKey1 value via getBizKey2.
			jobPs.setString(14, this.getBizKey2());
			jobPs.setLong(15,this.getResMsgNum());
			jobPs.executeUpdate();
			
			
		}catch(Exception e) {
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+this.logType);
		}finally {
			DSUtils.close(errorRs);
			DSUtils.close(errorPs);
			DSUtils.close(insertUpdOutboundJob);
			DSUtils.close(bodyPs);
			DSUtils.close(jobPs);
		}
		return res;
	}

	
}
