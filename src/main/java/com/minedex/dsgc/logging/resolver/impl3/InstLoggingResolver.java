/*
 * Records the inbound request of a service instance, but only on the first run: one inst row, then
 * the request header and body payloads, then an optional biz-key parsing job. Service settings are
 * read from SvcInfoCacheHelper by service number: payload store type, compression flag, service
 * name and whether biz parsing is on. Request details come from inherited getters over rptMsg.
 * Payload writing goes through the inherited savePayload on the same connection. Any exception
 * makes startResolver return false after it is logged with logType, and later runs write nothing
 * and return true.
 */
package com.minedex.dsgc.logging.resolver.impl3;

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
 * 处理inst日志的handler
 */
public class InstLoggingResolver extends LoggingResolver3 {

    public InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        // A run count other than 1 skips every write and enqueue, and the method then returns
        // true.
        if (1 == this.getRunTimes()) {// 只需要在第一次执行时,记录inst ,instheader 和 instbody
            PreparedStatement instPs = null;
            PreparedStatement headerPs = null;
            PreparedStatement bodyPs = null;
            // One random id per call, stored in column 10 of the inst row; with the suffixes "RH"
            // and "RB" it also forms the ids passed to savePayload for header and body.
            String ibId = UUID.randomUUID().toString();
            String msgId = getMsgId();
            try {
                long logTimeInMillis = getLogTimeInMillis();
                // reqTime uses the raw log time even when it is 0, which gives the epoch; only
                // logDate below falls back to the current time.
                Timestamp reqTime = new Timestamp(logTimeInMillis);
                String servNo = getServNo();
                String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
                String token = getToken();
                String servName = SvcInfoCacheHelper.getServName(servNo);
                String reqFrom = this.getReqFrom();
                String clientIp = this.getClientIP();
                String serverName = this.getServerName();

                // 1. 先把inst数据插入到数据库中
                instPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INST_INSERT");

                // Indexes 1 to 29 must follow the placeholder order of the SQL_INST_INSERT
                // statement loaded by LoggingDBUtils; shifting one index misplaces every later
                // column.
                instPs.setString(1, msgId);
                instPs.setString(2, token);
                instPs.setString(3, servNo);
                instPs.setString(4, servName);
                instPs.setString(5, rptMsg.getInboundOperation());
                instPs.setString(6, reqFrom);
                instPs.setString(7, clientIp);
                instPs.setTimestamp(8, reqTime);
                instPs.setLong(9, logTimeInMillis);
                // With store type "NON" no payload reference is kept, so column 10 is bound as SQL
                // NULL (type code 0 is java.sql.Types.NULL); any other store type stores ibId.
                if ("NON".equals(plStoreType)) {
                    instPs.setNull(10, 0);
                } else {
                    instPs.setString(10, ibId);
                }
                instPs.setString(11, serverName);
                instPs.setString(12, isNeedCompress);
                instPs.setString(13, plStoreType);
                Timestamp logDate = null;
				// A log time of 0 is treated as missing: logDate, used for column 16 and for the
				// biz job's creation date, becomes the current time; any non-zero value is used as
				// is.
				if (logTimeInMillis == 0) {
					logDate = new Timestamp(System.currentTimeMillis());
				} else {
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
                // URL parameters pass through CommonUtils.splitSpecifyLengthStr with a limit of
                // 500 before binding.
                instPs.setString(22, CommonUtils.splitSpecifyLengthStr(this.getUrlParams(), 500));
                instPs.setString(23, rptMsg.getInboundServiceUri());
                instPs.setString(24, this.getBizType());
                instPs.setString(25, this.getExtraAttr1());
                instPs.setString(26, this.getExtraAttr2());
                instPs.setString(27, this.getExtraAttr3());
                instPs.setString(28, this.getOtherUserHeaders());
                instPs.setString(29, this.getSoapHeaderLogHeaders());
                // This insert runs before the payloads are saved, so an exception in a later step
                // still returns false after the inst statement has already executed.
                instPs.executeUpdate();

                // 2.插入InstHeader

                // Inst Payload header
                savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH", msgId, plStoreType, isNeedCompress, false, "HP");
                // 3.插入Inst bodys

                // Inst Payload body
                String hasSaveId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB", msgId, plStoreType, isNeedCompress, true, "BP");
                
				if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {//判断是否要进行biz解析
					// The job carries the id returned by the body savePayload call, the request
					// body text bodyStr and the flag "REQ", and is only queued here, not written
					// to the database.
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
					bj.setPayload(bodyStr);
					MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);// 存取biz解析任务的队列
				}

            } catch (Exception e) {
                // Failures are not rethrown: the caller only sees false, and the exception is
                // logged under DSGC_LOGGING together with logType.
                res = false;
                DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
            } finally {
                // Runs on success and on failure alike, so the inst statement is closed whichever
                // step threw.
                DSUtils.close(instPs);
                DSUtils.close(headerPs);
                DSUtils.close(bodyPs);
            }
        }
        return res;
    }


}
