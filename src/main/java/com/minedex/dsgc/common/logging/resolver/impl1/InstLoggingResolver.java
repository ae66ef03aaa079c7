/*
 * Writes the request log for a message on its first run only. It reads message fields through the
 * LoggingResolver1 getters and service settings from SvcInfoCacheHelper, then inserts one row
 * through prepared statement 9. After that it saves the header and body payloads and, when the
 * body save returns an id, queues a biz-key job. A single random id links the row to both
 * payloads. Any exception is logged under the log type and makes the result false, and the
 * statements are closed in finally either way.
 */
package com.minedex.dsgc.common.logging.resolver.impl1;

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

public class InstLoggingResolver extends LoggingResolver1 {

    public InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }


    @Override
    public boolean startResolver(Connection loggingConn) {

        // Stays true when runTimes is not 1, so later runs report success without touching the
        // database.
        boolean res = true;
        if (1 == getRunTimes()) {//非重发消息才记录
            PreparedStatement instPs = null;
            PreparedStatement headerPs = null;
            PreparedStatement bodyPs = null;
            String ibId, msgId;
            // One random UUID per call: it is bound as parameter 10 and, with the suffixes RH and
            // RB, becomes the id handed to savePayload for the header and for the body.
            ibId = UUID.randomUUID().toString();
            msgId = getMsgId();
            try {
                long logTimeInMillis = getLogTimeInMillis();
                Timestamp reqTime = new Timestamp(logTimeInMillis);
                String servNo = getServNo();
                // Store type and compression flag come from the service cache keyed by service
                // number, and are passed unchanged to the row and to both savePayload calls.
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


                // Parameter 8 takes the raw log time, so a zero time is stored as the epoch;
                // parameter 16 instead falls back to the current clock below.
                instPs.setTimestamp(8, reqTime);
                instPs.setLong(9, logTimeInMillis);

                // With store type "NON" no payload id is recorded in the row.
                if ("NON".equals(plStoreType)) {
                    instPs.setNull(10, 0);
                } else {
                    instPs.setString(10, ibId);
                }


                instPs.setString(11, serverName);
                instPs.setString(12, isNeedCompress);
                instPs.setString(13, plStoreType);

                Timestamp logDate = null;
                // Zero means no log time was reported, so the current clock stands in for the log
                // date.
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
                // URL parameters pass through CommonUtils.splitSpecifyLengthStr with a limit of
                // 500 before binding.
                instPs.setString(22, CommonUtils.splitSpecifyLengthStr(getUrlParams(), 500));
                instPs.setString(23, rptMsg.getInboundServiceUri());
                instPs.setString(24, getBizType());

                instPs.setString(25, getExtraAttr1());
                instPs.setString(26, getExtraAttr2());
                instPs.setString(27, getExtraAttr3());
                instPs.setString(28, getOtherUserHeaders());
                instPs.setString(29, getSoapHeaderLogHeaders());
                instPs.executeUpdate();


                // The header is saved first, with flag false and type HP, and its return value is
                // not used; the body follows with flag true and type BP.
                savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH", msgId, plStoreType, isNeedCompress, false, "HP");
                String hasSaveId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB", msgId, plStoreType, isNeedCompress, true, "BP");


                // A null or empty return from the body save queues no biz-key job; otherwise the
                // job is tagged REQ and carries the body format type.
                if (hasSaveId != null && hasSaveId.length() > 0) {
                    BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, hasSaveId, "REQ", bodyFormatType, plStoreType, isNeedCompress);
                }


            } catch (Exception e) {
                // Any failure in binding, saving or inserting lands here: it is logged under
                // DSGC_LOGGING with the log type and the method returns false, and rows written
                // earlier in the call are not undone here.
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
