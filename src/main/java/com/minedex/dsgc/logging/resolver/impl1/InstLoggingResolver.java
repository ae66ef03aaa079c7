/*
 * On a message's first run only, writes the request instance row to the logging database, saves
 * the header and body payloads through savePayload, and queues a business-key job when the service
 * is configured for one. Service settings (payload store type, compression flag, service name,
 * business-key flag) are looked up in SvcInfoCacheHelper by service number. Per-message values
 * come from inherited getters over the report message. Any exception is logged with the log type
 * and turns the result to false, and the statement is closed in finally either way.
 */
package com.minedex.dsgc.logging.resolver.impl1;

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
import java.sql.Types;
import java.util.UUID;

public class InstLoggingResolver extends LoggingResolver1 {
	public InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		boolean res = true;
		// Any run count other than 1 skips all work and still returns true, so the instance row
		// and its payloads are written once per message.
		if(1 == getRunTimes()) {
			PreparedStatement instPs = null;
			PreparedStatement headerPs = null;
			PreparedStatement bodyPs = null;
			// ibId is generated fresh per call; the header and body payloads are saved under
			// ibId+"RH" and ibId+"RB", and the instance row links to ibId itself.
			String ibId = UUID.randomUUID().toString();
			String msgId = this.getMsgId();
			try {
				long logTimeInMillis = this.getLogTimeInMillis();
				Timestamp reqTime = new Timestamp(logTimeInMillis);
				String servNo = this.getServNo();
				String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
				String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
				String token = this.getToken();
				String servName = SvcInfoCacheHelper.getServName(servNo);
				String reqFrom = this.getReqFrom();
				String clientIp = this.getClientIP();
				String serverName = this.getServerName();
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
				// With store type "NON" the payload link column 10 is bound to null; for any other
				// type it holds ibId.
				if("NON".equals(plStoreType)) {
					instPs.setNull(10, Types.NULL);
				}else {
					instPs.setString(10, ibId);
				}
				instPs.setString(11, serverName);
				instPs.setString(12, isNeedCompress);
				instPs.setString(13, plStoreType);
				Timestamp logDate = null;
				// A log time of 0 falls back to the current clock for the log date (column 16) and
				// the job creation date, while reqTime in column 8 keeps the raw value, i.e. epoch
				// 0.
				if(logTimeInMillis==0) {
					logDate = new Timestamp(System.currentTimeMillis());
				}else {
					logDate = new Timestamp(logTimeInMillis);
				}
				instPs.setLong(14, this.getReqMsgNum());
				instPs.setDouble(15, this.getMsgSizeInKB());
				instPs.setTimestamp(16, logDate);
				instPs.setDouble(17, this.getMsgSizeInByte());
				instPs.setString(18, this.getBizKey1());
				instPs.setString(19, this.getContentType());
				instPs.setString(20, this.getAccessUser());
				instPs.setString(21, this.getHttpOperation());
				// The URL parameters are passed through CommonUtils.splitSpecifyLengthStr with a
				// limit of 500 before binding.
				instPs.setString(22, CommonUtils.splitSpecifyLengthStr(getUrlParams(), 500));
				instPs.setString(23, rptMsg.getInboundServiceUri());
				instPs.setString(24, this.getBizType());
				instPs.setString(25, this.getExtraAttr1());
				instPs.setString(26, this.getExtraAttr2());
				instPs.setString(27, this.getExtraAttr3());
				instPs.setString(28, this.getOtherUserHeaders());
				instPs.setString(29, this.getSoapHeaderLogHeaders());
				instPs.executeUpdate();
				// The header is saved before the body, and only the body call's returned id is
				// kept, becoming the business-key job's payload id.
				savePayload(loggingConn, servNo, logTimeInMillis, ibId+"RH", msgId, plStoreType, isNeedCompress,false,"HP");
				String hasSaveId = savePayload(loggingConn, servNo, logTimeInMillis,  ibId+"RB", msgId, plStoreType, isNeedCompress,true,"BP");
				// The job carries the body text, its format and the store settings so the consumer
				// of "BIZ_KEY_QUEUE" can resolve business keys later; "REQ" marks it as a request
				// payload.
				if(SvcInfoCacheHelper.getIsBizResolve(servNo)) {
					BizKeyJobEntity bj = new BizKeyJobEntity();
					bj.setJobId(UUID.randomUUID().toString());
					bj.setCreationDate(logDate);
					bj.setPlDataType(this.bodyFormatType);
					bj.setPlId(hasSaveId);
					bj.setServNo(servNo);
					bj.setStoreType(plStoreType);
					bj.setTrackId(msgId);
					bj.setIsCompress(isNeedCompress);
					bj.setPlFlag("REQ");
					bj.setPayload(this.bodyStr);
					// 添加到业务键处理队列
					MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);
				}
			} catch (Exception e) {
				// Failures never propagate: the caller only sees false, and the cause is in the
				// DSGC_LOGGING log.
				res = false;
				DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+this.logType);
			} finally {
				DSUtils.close(instPs);
				DSUtils.close(headerPs);
				DSUtils.close(bodyPs);
			}
		}
		return res;
	}

}
