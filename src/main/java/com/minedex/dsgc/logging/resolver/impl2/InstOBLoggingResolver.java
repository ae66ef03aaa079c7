/*
 * Records an outbound call for a reported message. On the first run (getRunTimes() == 1) it also
 * inserts the instance row, with the same 29 columns as InstLoggingResolver, and may queue a REQ
 * business-key job. On every run it saves the header and body payloads and then inserts an
 * outbound row, keyed by msgId and run count, that points to those payloads. Failures are logged
 * and returned as false.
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
 * 实例出站日志解析器
 *
 */
public class InstOBLoggingResolver extends LoggingResolver2 {

    public InstOBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        // Read once: it gates the first-run-only steps and is stored in the outbound row.
        int runTimes = getRunTimes();
        PreparedStatement instPs = null;
        PreparedStatement headerPs = null;
        PreparedStatement bodyPs = null;
        PreparedStatement insertOBPs = null;
        // A fresh UUID on every call, so each run's payloads get new ids; e.g. a second run stores
        // its header and body under a different ibId+"RH" and ibId+"RB".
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
            // Computed before the first-run branch because both the instance row and the outbound
            // row use it; a zero log time falls back to now.
            Timestamp logDate = null;
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }

            // 实例
            if (1 == runTimes) {
                // The instance row is written once, on the first run; later runs add only payloads
                // and an outbound row.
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
                // Column 10 holds the ibId prefix itself, not either saved payload id.
                if ("NON".equals(plStoreType)) {
                    instPs.setNull(10, 0);
                } else {
                    instPs.setString(10, ibId);
                }
                instPs.setString(11, serverName);
                instPs.setString(12, isNeedCompress);
                instPs.setString(13, plStoreType);
                instPs.setLong(14, getReqMsgNum());
                instPs.setDouble(15, getMsgSizeInKB());
                instPs.setTimestamp(16, logDate);
                instPs.setDouble(17, getMsgSizeInByte());
                instPs.setString(18, getBizKey1());
                instPs.setString(19, getContentType());
                instPs.setString(20, getAccessUser());
                instPs.setString(21, getHttpOperation());
                instPs.setString(22, CommonUtils.splitSpecifyLengthStr(getUrlParams(), 500));
                instPs.setString(23, rptMsg.getInboundServiceUri());
                instPs.setString(24, getBizType());
                instPs.setString(25, getExtraAttr1());
                instPs.setString(26, getExtraAttr2());
                instPs.setString(27, getExtraAttr3());
                instPs.setString(28, getOtherUserHeaders());
                instPs.setString(29, getSoapHeaderLogHeaders());
                instPs.executeUpdate();
            }

            // Both returned ids are kept because the outbound row references the header (rhId) and
            // body (rbId) payloads.
            String rhId = savePayload(loggingConn, servNo, logTimeInMillis,
                    ibId+"RH", msgId, plStoreType, isNeedCompress, false, "HP");
            String rbId=savePayload(loggingConn, servNo, logTimeInMillis,
                    ibId+"RB", msgId,  plStoreType, isNeedCompress, true, "BP");
            // The business-key job is queued only for the first run's body, flagged REQ.
            if (1 == runTimes) {
                if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {
                    BizKeyJobEntity bj = new BizKeyJobEntity();
                    bj.setJobId(UUID.randomUUID().toString());
                    bj.setCreationDate(logDate);
                    bj.setPlDataType(bodyFormatType);
                    bj.setPlId(rbId);
                    bj.setServNo(servNo);
                    bj.setStoreType(plStoreType);
                    bj.setTrackId(msgId);
                    bj.setIsCompress(isNeedCompress);
                    bj.setPlFlag("REQ");
                    bj.setPayload(bodyStr);
                    MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);
                }
            }
            // Runs on every run and after the payload saves, so the ids it binds are already
            // known.
            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INSERT_OUTBOUND");
            insertOBPs.setString(1, msgId);
            // The run count separates the outbound rows written for the same msgId.
            insertOBPs.setInt(2, runTimes);
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, getToSystemCode());
            // Column 9 uses the raw log time (the epoch when zero), while column 14 uses logDate
            // with its fallback to now.
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
            // Column 10 takes the body id and column 11 the header id; with "NON" both are null.
            if ("NON".equals(plStoreType)) {
                insertOBPs.setNull(10, 0);
                insertOBPs.setNull(11, 0);
            } else {
                insertOBPs.setString(10, rbId);
                insertOBPs.setString(11, rhId);
            }
            insertOBPs.setString(12, isNeedCompress);
            insertOBPs.setString(13, plStoreType);
            insertOBPs.setTimestamp(14, logDate);
            insertOBPs.setString(15, getLogOBid());
            insertOBPs.setString(16, getOBOperation());
            insertOBPs.setDouble(17, getMsgSizeInByte());
            insertOBPs.executeUpdate();
        } catch (Exception e) {
            // Any failure is logged and returned as false; statements after the failing one do not
            // run, so a failed payload save leaves the outbound row unwritten.
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
        } finally {
            DSUtils.close(instPs);
            DSUtils.close(headerPs);
            DSUtils.close(bodyPs);
            DSUtils.close(insertOBPs);
        }
        return res;
    }

}
