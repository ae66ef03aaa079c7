/*
 * Records the first arrival of a request. On run one it writes one row through prepared statement
 * 9, filled from the inherited getters and the service cache. It then saves the header and body
 * payloads through the inherited savePayload and, when the body save yields an id, adds a job
 * payload row. Later runs write nothing and return true. Any exception is logged under
 * DSGC_LOGGING and makes the method return false, and the statements are closed in finally.
 */
package com.minedex.dsgc.common.logging.resolver.impl3;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

public class InstLoggingResolver extends LoggingResolver3{

	public InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}	

	//没有重新发起的概念
	@Override
	public boolean startResolver(Connection loggingConn) { 
		boolean res = true ;
		// Only the first run writes; re-runs skip everything and return with res still true.
		if(1==getRunTimes()) {
			PreparedStatement instPs = null;
			PreparedStatement headerPs = null;
			PreparedStatement bodyPs = null;
			// ibId is the payload key stem: parameter 10 stores it, and the header and body
			// payloads use it with the suffixes RH and RB, e.g. "<uuid>RH".
			String ibId = UUID.randomUUID().toString();
			String msgId = getMsgId();
			try {
				long logTimeInMillis = getLogTimeInMillis();
				Timestamp reqTime = new Timestamp(logTimeInMillis);
				
				String servNo = getServNo();
				String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
				String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
				String token = getToken();
				String servName = SvcInfoCacheHelper.getServName(servNo);
				String reqFrom = getReqFrom();
				String clientIp = getClientIP();
				String serverName = getServerName();
				
				instPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 9);
				instPs.setString(1, msgId);
				instPs.setString(2, token);				
				instPs.setString(3, servNo);
				instPs.setString(4, servName);
				instPs.setString(5, rptMsg.getInboundOperation());
				instPs.setString(6, reqFrom);
				instPs.setString(7, clientIp);
				instPs.setTimestamp(8, reqTime);
				instPs.setLong(9, logTimeInMillis); // orderId等于req_dsgc_date
				
				// When the service's payload store type is NON no payload key is stored, so
				// parameter 10 is set to SQL NULL.
				if("NON".equals(plStoreType)) instPs.setNull(10, 0);
				else instPs.setString(10, ibId);
				
				instPs.setString(11, serverName);
				instPs.setString(12, isNeedCompress);
				instPs.setString(13, plStoreType);
				Timestamp logDate = null;
				// A log time of 0 falls back to the current clock for logDate only; reqTime at
				// parameter 8 and the value at parameter 9 still carry 0, the epoch.
				if(logTimeInMillis == 0) logDate = new Timestamp(System.currentTimeMillis());
				else logDate = new Timestamp(logTimeInMillis);
				instPs.setLong(14,getReqMsgNum());
				instPs.setDouble(15, getMsgSizeInKB());
				instPs.setTimestamp(16, logDate);
				instPs.setDouble(17, getMsgSizeInByte());
				instPs.setString(18, getBizKey1());
				instPs.setString(19, getContentType());
				instPs.setString(20, getAccessUser());
				instPs.setString(21, getHttpOperation());
				instPs.setString(22, CommonUtils.splitSpecifyLengthStr(getUrlParams(),500));
				instPs.setString(23, rptMsg.getInboundServiceUri());
				instPs.setString(24, getBizType());
				instPs.setString(25, getExtraAttr1());
				instPs.setString(26, getExtraAttr2());
				instPs.setString(27, getExtraAttr3());
				instPs.setString(28, getOtherUserHeaders());
				instPs.setString(29, getSoapHeaderLogHeaders());				
				instPs.executeUpdate();
				
				// header
				savePayload(loggingConn, servNo, logTimeInMillis, ibId+"RH", msgId, plStoreType, isNeedCompress, false ,"HP");

				// body
				String hasSaveId = savePayload(loggingConn, servNo, logTimeInMillis, ibId+"RB", msgId, plStoreType, isNeedCompress, true ,"BP");
				//JobPayload表插入数据
				if(hasSaveId!=null && hasSaveId.length()>0 ){
					// The job payload row is written only when the body save returned a non-empty
					// id, tagged REQ with the inherited bodyFormatType; the header save result is
					// not checked.
					BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, hasSaveId, "REQ", bodyFormatType,plStoreType, isNeedCompress);
				}
				
			} catch (Exception e) {
				// Failure is reported through the return value only; rows written before the
				// exception are not undone here.
				res = false;
				DSGCLogger.error("DSGC_LOGGING", e,"failed to resolve : "+logType);
			}finally {
				DSUtils.close(instPs);
				DSUtils.close(headerPs);
				DSUtils.close(bodyPs);
			}
		}
		return res;

	}

}
