/*
 * Records one outbound call of a message. On the first run it also writes the request instance
 * row, with the same 29 bindings as the inbound resolver, and queues a business-key job. On every
 * run it saves the header and body payloads and inserts an outbound row that links to them through
 * the ids savePayload returns. Service settings come from SvcInfoCacheHelper keyed by the service
 * number. An exception at any step skips the rest, is logged with the log type and yields false,
 * and all statements are closed in finally.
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

public class InstOBLoggingResolver extends LoggingResolver1 {
	
	public InstOBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}

	@Override
	public boolean startResolver(Connection loggingConn) {
		boolean res = true;
		// runTimes is read once and drives three things: whether the instance row is written,
		// whether a business-key job is queued, and the run number stored in the outbound row.
		int runTimes = this.getRunTimes();
		PreparedStatement instPs = null;
		PreparedStatement headerPs = null;
		PreparedStatement bodyPs = null;
		PreparedStatement insertOBPs = null;
		// A new ibId is generated on every run, so each run's header and body payloads get
		// distinct ids.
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
			Timestamp logDate = null;
			// A log time of 0 falls back to the current clock for logDate, which is used for
			// instance column 16, outbound column 14 and the job date; the request time columns
			// keep the raw value.
			if(logTimeInMillis==0) {
				logDate = new Timestamp(System.currentTimeMillis());
			}else {
				logDate = new Timestamp(logTimeInMillis);
			}
			// Only the first run inserts the instance row; later runs of the same msgId add
			// outbound rows only.
			if(1 == runTimes) {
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
				// Column 10 links the instance row to ibId unless the store type is "NON", in
				// which case it is null.
				if("NON".equals(plStoreType)) {
					instPs.setNull(10, Types.NULL);
				}else {
					instPs.setString(10, ibId);
				}
					
				instPs.setString(11, serverName);
				instPs.setString(12, isNeedCompress);
				instPs.setString(13, plStoreType);
				instPs.setLong(14, this.getReqMsgNum());
				instPs.setDouble(15, this.getMsgSizeInKB());
				instPs.setTimestamp(16, logDate);
				instPs.setDouble(17, this.getMsgSizeInByte());
				instPs.setString(18, this.getBizKey1());
				instPs.setString(19, this.getContentType());
				instPs.setString(20, this.getAccessUser());
				instPs.setString(21, this.getHttpOperation());
				instPs.setString(22, CommonUtils.splitSpecifyLengthStr(getUrlParams(), 500));
				instPs.setString(23, rptMsg.getInboundServiceUri());
				instPs.setString(24, this.getBizType());
				instPs.setString(25, this.getExtraAttr1());
				instPs.setString(26, this.getExtraAttr2());
				instPs.setString(27, this.getExtraAttr3());
				instPs.setString(28, this.getOtherUserHeaders());
				instPs.setString(29, this.getSoapHeaderLogHeaders());
				instPs.executeUpdate();
			}
			// Payloads are saved on every run, unlike the instance insert. The returned ids are
			// what the outbound row and the business-key job link to.
			String rhId = savePayload(loggingConn, servNo, logTimeInMillis, ibId+"RH", msgId, plStoreType, isNeedCompress,false,"HP");
			String rbId = savePayload(loggingConn, servNo, logTimeInMillis, ibId+"RB", msgId, plStoreType, isNeedCompress,true,"BP");
			//服务如果配置了，解析业务键
			if(1 == runTimes && SvcInfoCacheHelper.getIsBizResolve(servNo)) {
					BizKeyJobEntity bj = new BizKeyJobEntity();
					bj.setJobId(UUID.randomUUID().toString());
					bj.setCreationDate(logDate);
					bj.setPlDataType(this.bodyFormatType);
					bj.setPlId(rbId);
					bj.setServNo(servNo);
					bj.setStoreType(plStoreType);
					bj.setTrackId(msgId);
					bj.setIsCompress(isNeedCompress);
					bj.setPlFlag("REQ");
					bj.setPayload(this.bodyStr);
					// 添加到业务键处理队列
					MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);
			}
			// The outbound row is inserted for every run, keyed by msgId and runTimes, and uses
			// the outbound token and request source rather than the inbound ones.
			insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn,"SQL_INSERT_OUTBOUND");
			//track id
			insertOBPs.setString(1, msgId);
			//RUN_TIMES
			insertOBPs.setInt(2, runTimes);
			//Token
			insertOBPs.setString(3, getOBToken());
			//server name
			insertOBPs.setString(4, serverName);
			//SERV_NO
			insertOBPs.setString(5, servNo);
			//servName
			insertOBPs.setString(6, servName);
			insertOBPs.setString(7, this.getOBReqFrom());
			insertOBPs.setString(8, this.getToSystemCode());
			//REQ_TIME
			insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
			// With store type "NON" both payload links are null, even though savePayload was still
			// called above.
			if("NON".equals(plStoreType)) {
				insertOBPs.setNull(10, Types.NULL);//REQ_BODY_LOB
				insertOBPs.setNull(11, Types.NULL);//REQ_HEADER_LOB
			}else {
				insertOBPs.setString(10, rbId);
				insertOBPs.setString(11, rhId);
			}
			//IS_COMPRESS
			insertOBPs.setString(12, isNeedCompress);
			//payload 存储类型
			insertOBPs.setString(13, plStoreType);
			insertOBPs.setTimestamp(14, logDate);
			//OB唯一标识
			insertOBPs.setString(15, this.getLogOBid());
			insertOBPs.setString(16, this.getOBOperation());
			insertOBPs.setDouble(17, this.getMsgSizeInByte());
			insertOBPs.executeUpdate();
		} catch (Exception e) {
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+this.logType);
		} finally {
			DSUtils.close(instPs);
			DSUtils.close(headerPs);
			DSUtils.close(bodyPs);
			DSUtils.close(insertOBPs);
		}
		return res;
	}
	
}
