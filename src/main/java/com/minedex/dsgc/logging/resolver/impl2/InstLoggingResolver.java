/*
 * Writes the request-side instance row for a reported message, then saves its header and body
 * payloads and, for services set up for business-key resolution, queues a job carrying the body.
 * Message fields come from getters inherited from LoggingResolver2, and per-service settings come
 * from SvcInfoCacheHelper. Rows go through the caller's connection. Work happens only on the first
 * run, and failures become a false return instead of an exception.
 */
package com.minedex.dsgc.logging.resolver.impl2;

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
 * 实例日志解析
 */
public class InstLoggingResolver extends LoggingResolver2 {

    public InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        // Only the first run writes anything; for any other run count the method skips all work
        // and returns true.
        if (1 == getRunTimes()) {
            PreparedStatement instPs = null;
            PreparedStatement headerPs = null;
            PreparedStatement bodyPs = null;
            // Random id shared by this call's payloads: the instance row stores it in column 10,
            // and the header and body payloads are saved as ibId+"RH" and ibId+"RB".
            String ibId = UUID.randomUUID().toString();
            String msgId = getMsgId();
            try {
                long logTimeInMillis = getLogTimeInMillis();
                // Built straight from the log time, so a zero log time gives the epoch here,
                // whereas logDate below falls back to the current time.
                Timestamp reqTime = new Timestamp(logTimeInMillis);
                String servNo = getServNo();
                String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
                String token = getToken();
                String servName = SvcInfoCacheHelper.getServName(servNo);
                String reqFrom = getReqFrom();
                String clientIp = getClientIP();
                String serverName = getServerName();
                // Parameter indices 1 to 29 below must stay in step with the placeholders of the
                // statement registered under this key.
                instPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INST_INSERT");// 实例
                instPs.setString(1, msgId);
                instPs.setString(2, token);
                instPs.setString(3, servNo);
                instPs.setString(4, servName);
                instPs.setString(5, rptMsg.getInboundOperation());
                instPs.setString(6, reqFrom);
                instPs.setString(7, clientIp);
                instPs.setTimestamp(8, reqTime);
                instPs.setLong(9, logTimeInMillis);
                // With store type "NON" no payload id is recorded; setNull with type 0 is
                // java.sql.Types.NULL.
                if ("NON".equals(plStoreType)) {
                    instPs.setNull(10, 0);
                } else {
                    instPs.setString(10, ibId);
                }
                instPs.setString(11, serverName);
                instPs.setString(12, isNeedCompress);
                instPs.setString(13, plStoreType);
                Timestamp logDate = null;
                if (logTimeInMillis == 0) {
                    logDate = new Timestamp(System.currentTimeMillis());
                } else {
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
                // URL parameters go through splitSpecifyLengthStr with a length of 500 before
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

                // Header payload (flag false, kind "HP"); its returned id is not needed here,
                // unlike the body's.
                savePayload(loggingConn, servNo, logTimeInMillis,
                        ibId + "RH", msgId, plStoreType, isNeedCompress, false, "HP");

                String hasSaveId = savePayload(loggingConn, servNo, logTimeInMillis,
                        ibId + "RB", msgId, plStoreType, isNeedCompress, true, "BP");
                // When the service is flagged for business-key resolution, a REQ job carrying the
                // raw body and the saved body id is queued on BIZ_KEY_QUEUE.
                if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {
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
                    bj.setPayload(bodyStr);
                    MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);
                }
            } catch (Exception e) {
                // Any exception, from the insert, the payload saves or the enqueue, is logged with
                // the log type and reported as false instead of thrown; steps after the failing
                // one do not run.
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
