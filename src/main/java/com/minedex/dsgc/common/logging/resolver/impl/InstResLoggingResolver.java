/*
 * Logs an instrumented response that needs no outbound update. It stores the body payload, writes
 * fault text as an error row, reads the return code and message, and writes one row through
 * statement 21. No target-system success rule is applied, so that row's result column is null. The
 * error id found first sets the row's success flag. Any exception is logged and makes
 * startResolver return false.
 */
package com.minedex.dsgc.common.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingConstants;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

public class InstResLoggingResolver extends LoggingResolver{
	public InstResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		boolean res = true;
		PreparedStatement errorPs = null;
		PreparedStatement bodyPs = null;
		ResultSet errorRs = null;
		PreparedStatement  jobPs = null;
		try { 
			//处理时间
			long logTimeInMillis = this.getLogTimeInMillis(); 
			Timestamp logDate =null;
			// A zero log time falls back to the current time for all timestamp columns.
			if(logTimeInMillis==0) {
				logDate = new Timestamp(System.currentTimeMillis());
			}else {
				logDate = new Timestamp(logTimeInMillis);
			}
			//msgID;
			String msgId = this.getMsgId(); 
			//处理error
			int errorId = 0;
			String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
			// The error text is logFault, then logCustFault, then logBD, written only when
			// logFault is non-empty; the generated key becomes errorId, which stays 0 if no key
			// comes back.
			if(null!=faultText&&faultText.length()>0) {
				StringBuilder errorbd = new StringBuilder();
				errorbd.append(faultText);
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logCustFault"));
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD"));
				errorPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 18);
				errorPs.setString(1, msgId);
				errorPs.setString(2, errorbd.toString());
				errorPs.setTimestamp(3, logDate);
				errorPs.executeUpdate();
				errorRs = errorPs.getGeneratedKeys();
				if(errorRs.next()) {
					errorId = errorRs.getInt(1);
				} 
				
			}
			//处理报文
			String servNo = this.getServNo();
			String plStoreType =  SvcInfoCacheHelper.getPayloadStoreType(servNo); 
			String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
			String resBodyId = UUID.randomUUID().toString();
			String saveId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true,"BP");
			// Queues a biz-key job only when a payload id came back and errorId is 0.
			if(saveId!=null&&saveId.length()>0) {
				if(errorId==0) {
					BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, saveId, "RES", bodyFormatType, plStoreType, isNeedCompress);
				}
			}

			// Body nodes come first; the ReturnCode and ReturnMsg report variables fill in when a
			// body value is null or empty.
			String rtnCode =getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNCODE);
			String rtnMsg =getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNMSG);
			if(rtnCode==null||rtnCode.length()==0) {
				rtnCode = getNodeValueFromReportVar("ReturnCode");
			}
			if(rtnMsg==null||rtnMsg.length()==0) {
				rtnMsg = getNodeValueFromReportVar("ReturnMsg");
			}
			if(rtnMsg!=null) {
				byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8"); 
				// A message over 500 UTF-8 bytes keeps only its first 497 bytes, so a 501-byte
				// message becomes 497 bytes.
				if(rtnMsgBArray.length>500) {
					byte[] subArray = new byte[497];
					for(int i = 0;i<497;i++) {
						subArray[i] = rtnMsgBArray[i];
					}
					rtnMsg = new String(subArray,"UTF-8");
				}				
			}
			jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);
			jobPs.setString(1, msgId);
			jobPs.setInt(2, this.getRunTimes());
			// Column 3 is '1' when no error key was obtained, '0' otherwise.
			if(errorId==0) {
				jobPs.setString(3, "1");
			}else {
				jobPs.setString(3, "0");
			}
			// No target-system result is derived in this resolver, so column 4 is null.
			jobPs.setString(4, null);
			jobPs.setTimestamp(5, logDate);
			// Store type NON binds the payload id as SQL NULL.
			if("NON".equals(plStoreType)) {
				jobPs.setNull(6, Types.NULL);
			}else {
				jobPs.setString(6, saveId);
			}
			jobPs.setString(7, rtnMsg);
			jobPs.setString(8, rtnCode);
			jobPs.setTimestamp(9, logDate);
			jobPs.setTimestamp(10, logDate);
			jobPs.setString(11, getMsgSizeInKB()+"");
			jobPs.setString(12, "INST_RES");
			jobPs.setDouble(13, getMsgSizeInByte());
			jobPs.setString(14, getBizKey2());
			jobPs.setLong(15, getResMsgNum());
			jobPs.executeUpdate();
		}catch(Exception e) {
			res = false; 
			DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+logType);
		}finally {
			DSUtils.close(errorRs);
			DSUtils.close(errorPs);
			DSUtils.close(bodyPs);
			DSUtils.close(jobPs);
		}
		return res;
	}
	
}
