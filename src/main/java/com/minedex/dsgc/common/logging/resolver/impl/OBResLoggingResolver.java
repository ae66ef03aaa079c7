/*
 * Logs the response of an outbound call. It writes fault text as an error row, stores the body
 * payload, and decides whether the target system succeeded. It then writes through statement 20,
 * bound first with getLogOBid, and writes a job row through statement 21. A non-zero error id from
 * the first step forces a failed result in both writes. Unlike InstOBResLoggingResolver, it treats
 * the N/A service specially, queues no biz-key job, and tags the row with logType. Any exception
 * is logged and startResolver returns false.
 */
package com.minedex.dsgc.common.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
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

public class OBResLoggingResolver extends LoggingResolver{

	public OBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		boolean res = true;
		PreparedStatement errorPs =null;
		ResultSet errorRs =null;
		PreparedStatement bodyPs = null;
		PreparedStatement insertUpdOutboundJob = null;
		PreparedStatement jobPs = null;
		try {
			//处理时间
			long logTimeInMillis = getLogTimeInMillis();
			Timestamp logDate =null;
			// A zero log time falls back to the current time for every timestamp column.
			if(logTimeInMillis==0) {
				logDate = new Timestamp(System.currentTimeMillis());
			}else {
				logDate = new Timestamp(logTimeInMillis);
			}
			//msgID;
			String msgId = getMsgId();
			//处理error
			int errorId = 0;
			String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
			// Only logFault and logCustFault form the error text here; the generated key becomes
			// errorId and stays 0 if none comes back.
			if(null!=faultText&&faultText.length()>0) {
				StringBuilder errorbd = new StringBuilder();
				errorbd.append(faultText);
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logCustFault"));
				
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
			String servNo = getServNo();
			String plStoreType = "";
			String isNeedCompress = "";
			// The N/A service number uses DB storage with compression '1' instead of the cache
			// lookups.
			if("N/A".equals(servNo)) {
				plStoreType = "DB";
	            isNeedCompress = "1";
			}else {
				plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
	            isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
			}
			String resBodyId = UUID.randomUUID().toString();
			// No biz-key job is queued from this payload; saveId is used only for the payload id
			// columns.
			String saveId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, false,"BP");
			//判断请求结果
			String toSystem = getToSystemCode();
			String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
			String rtnCode = null;
			String rtnMsg = null;
			String systemResCode = "0";
			// DFT services read the code and message from fixed body nodes, with the ReturnCode
			// report variable as fallback for a null or empty code.
			if("DFT".equals(validResType)) {
				rtnCode =getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNCODE);
				rtnMsg =getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNMSG);
				if(rtnCode==null||rtnCode.length()==0) {
					rtnCode = getNodeValueFromReportVar("ReturnCode");
				}
				// A null code is success; a non-empty code succeeds when the code plus a comma
				// occurs in NODE_RESDFT_SUCCESS, and an empty code fails.
				if(rtnCode==null) {
					systemResCode = "1";
				}else {
					if(rtnCode.length()>0&&LoggingConstants.NODE_RESDFT_SUCCESS.indexOf(rtnCode+",")!=-1) {
						systemResCode = "1";
					}
				}
				
			}else {
				// Element 0 names the body node and element 1 the expected value: expected '00'
				// with node value '00' gives '1', while a missing node name leaves rtnCode null,
				// which succeeds only when no expected value is set.
				String[] validResExpr  = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
				if(validResExpr[0]!=null) {
					rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
				}
				if((validResExpr[1]==null&&rtnCode==null)||(validResExpr[1]!=null&&validResExpr[1].equals(rtnCode))) {
					systemResCode = "1";
				}
			}
			if(rtnMsg==null||rtnMsg.length()==0) {
				rtnMsg = getNodeValueFromReportVar("ReturnMsg");
			}
			// A recorded fault always overrides a success result.
			if(errorId!=0) {
				systemResCode = "0";
			}
			String obId = getLogOBid();
			insertUpdOutboundJob = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 20);
			insertUpdOutboundJob.setString(1, obId);
			insertUpdOutboundJob.setTimestamp(2, logDate);
			insertUpdOutboundJob.setString(3, systemResCode);
			insertUpdOutboundJob.setString(4,rtnCode);
			if(null!=rtnMsg) {
				byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8"); 
				// Keeps the first 497 bytes of a message longer than 500 UTF-8 bytes; this
				// shortened text is also bound in the job row.
				if(rtnMsgBArray.length>500) {
					byte[] subArray = new byte[497];
					for(int i = 0;i<497;i++) {
						subArray[i] = rtnMsgBArray[i];
					}
					rtnMsg = new String(subArray,"UTF-8");
				}				
			}
			insertUpdOutboundJob.setString(5,rtnMsg);
			// Store type NON binds the payload id as SQL NULL in both writes.
			if("NON".equals(plStoreType)) {
				insertUpdOutboundJob.setNull(6,Types.NULL);
			}else {
				insertUpdOutboundJob.setString(6,saveId);
			}
			insertUpdOutboundJob.setInt(7, errorId);
			insertUpdOutboundJob.setDouble(8,this.getMsgSizeInByte());
			insertUpdOutboundJob.setString(9, servNo);
			insertUpdOutboundJob.setString(10, msgId);
			insertUpdOutboundJob.executeUpdate();
			jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);
			jobPs.setString(1, msgId);
			jobPs.setInt(2, getRunTimes());
			if(errorId==0) {
				jobPs.setString(3, "1");
			}else {
				jobPs.setString(3, "0");
			}
			// Joins target system and result, for example 'SYS:0' when a fault was recorded.
			jobPs.setString(4, toSystem+":"+systemResCode);
			jobPs.setTimestamp(5, logDate);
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
			// Tags the row with this resolver's logType rather than a fixed value.
			jobPs.setString(12, logType);
			jobPs.setDouble(13, getMsgSizeInByte());
			jobPs.setString(14, getBizKey2());
			jobPs.setLong(15, getResMsgNum());			
			jobPs.executeUpdate();
			
		}catch(Exception e) {
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+logType );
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
