/*
 * Logs an inbound call once per message instance, and only on its first run. That run inserts one
 * instance row via SQL_INST_INSERT and saves header and body payloads through savePayload. If the
 * service enables business-key resolution, it queues a BizKeyJobEntity for BizKeyResolver. Any
 * exception is logged with the log type and turns the result to false; statements are closed in
 * finally.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * @description: instance logging resolver
 */
public class InstLoggingResolver extends LoggingResolver0 {

	public InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);

	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		boolean res = true;

		// Runs after the first do nothing and report true.
		if (1 == getRunTimes()) {
			PreparedStatement instPs = null;
			PreparedStatement headerPs = null;
			PreparedStatement bodyPs = null;
			
			// Base for both payload ids, suffixed "RH" for header and "RB" for body; column 10
			// stores it unsuffixed.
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
				
				// Start DB Operation
				instPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INST_INSERT");
				instPs.setString(1, msgId);
				instPs.setString(2, token);
				instPs.setString(3, servNo);
				instPs.setString(4, servName);
				instPs.setString(5, rptMsg.getInboundOperation());
				instPs.setString(6, reqFrom);
				instPs.setString(7, clientIp);
				instPs.setTimestamp(8, reqTime);
				instPs.setLong(9, logTimeInMillis);
				// Store type NON keeps no payload reference, so column 10 is null.
				if("NON".equals(plStoreType))
					instPs.setNull(10, 0);
				else
					instPs.setString(10, ibId);
				instPs.setString(11, serverName);
				instPs.setString(12, isNeedCompress);
				instPs.setString(13, plStoreType);
				Timestamp logDate = null;
				// A missing log time (0) stamps logDate with the current time, while reqTime and
				// column 9 keep 0, i.e. the epoch.
				if (logTimeInMillis == 0){
					logDate = new Timestamp(System.currentTimeMillis());
				}else{
					logDate = new Timestamp(logTimeInMillis);
				}
				instPs.setLong(14, getReqMsgNum());
				instPs.setDouble(15, getMsgSizeInKB());
				instPs.setTimestamp(16, logDate);
				instPs.setDouble(17, getMsgSizeInByte());
				
				instPs.setString(18, getBizKey1());
				instPs.setString(19, getContentType());
				instPs.setString(20, getAccessUser());
				instPs.setString(21, getHttpOperation());
				// URL parameters pass through splitSpecifyLengthStr with a length of 500 before
				// binding.
				instPs.setString(22, CommonUtils.splitSpecifyLengthStr(getUrlParams(), 500));
				
				instPs.setString(23, rptMsg.getInboundServiceUri());
				instPs.setString(24, getBizType());
				instPs.setString(25, getExtraAttr1());
				instPs.setString(26, getExtraAttr2());
				instPs.setString(27, getExtraAttr3());
				
				instPs.setString(28, getOtherUserHeaders());
				instPs.setString(29, getSoapHeaderLogHeaders());
				instPs.executeUpdate();
				
				savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH", msgId, plStoreType, isNeedCompress,
						false,"HP");
				// Only the body payload's returned id is passed to the job; the header save's
				// result is not kept.
				String hasSaveId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB", msgId, plStoreType, isNeedCompress,
						true,"BP");
				
				if (SvcInfoCacheHelper.getIsBizResolve(servNo)){
					BizKeyJobEntity bj = new BizKeyJobEntity();
					bj.setJobId(UUID.randomUUID().toString());
					bj.setCreationDate(logDate);
					bj.setPlDataType(bodyFormatType);
					bj.setPlId(hasSaveId);
					bj.setServNo(servNo);
					bj.setStoreType(plStoreType);
					bj.setTrackId(msgId);
					bj.setIsCompress(isNeedCompress);
					bj.setPlFlag("REQ");
					// The raw body travels with the job, so BizKeyResolver uses it directly and
					// skips both the database lookup and decompression.
					bj.setPayload(bodyStr);
					MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);
				}
			} catch (Exception e) {
				res = false;
				DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
			} finally {
				DSUtils.close(instPs);
				DSUtils.close(headerPs);
				DSUtils.close(bodyPs);
			}
		}
		
		return res;
	}

}
