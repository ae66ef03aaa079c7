/*
 * Logs the request of an outbound call. On the first run it also writes the same 29-parameter row
 * through statement 9 that InstLoggingResolver writes, and queues the biz-key job. On every run it
 * saves the header and body payloads and inserts an outbound row through statement 17 that carries
 * the run count. The ids returned by savePayload link that outbound row to the stored payloads.
 * Failures are logged and make the result false, and all statements are closed in finally.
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

public class InstOBLoggingResolver extends LoggingResolver1 {

    public InstOBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {

        boolean res = true;

        // Read once, so both run checks and parameter 2 of the outbound row see the same value.
        int runTimes = getRunTimes();
        PreparedStatement instPs = null;
        PreparedStatement headerPs = null;
        PreparedStatement bodyPs = null;
        PreparedStatement insertOBPs = null;

        String ibId, msgId;
        // A fresh UUID is made on every run, including repeat runs, so each run saves its payloads
        // under new RH and RB ids.
        ibId = UUID.randomUUID().toString();
        msgId = getMsgId();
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

            Timestamp logDate = null;
            // A zero log time falls back to the current clock for the log date only; reqTime and
            // parameter 9 of the outbound row still use the raw value, which is then the epoch.
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }

            if (1 == runTimes) {//重发时不再记录入站日志
                instPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 9);
                instPs.setString(1, msgId);
                instPs.setString(2, token);
                instPs.setString(3, servNo);
                instPs.setString(4, servName);
                instPs.setString(5, rptMsg.getInboundOperation());
                instPs.setString(6, reqFrom);
                instPs.setString(7, clientIp);

                instPs.setTimestamp(8, reqTime);
                instPs.setLong(9, logTimeInMillis);

                // With store type "NON" the inbound row gets no payload id.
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


            // Both payloads are saved on every run, unlike the inbound row. The returned ids are
            // kept because the outbound row binds them.
            String rhId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH", msgId, plStoreType, isNeedCompress, false, "HP");
            String rbId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB", msgId, plStoreType, isNeedCompress, true, "BP");

            // Only a non-empty body id queues the job, tagged REQ.
            if (1 == runTimes) {//重发不记录业务键任务
                if (rbId != null && rbId.length() > 0) {
                    BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, rbId, "REQ", bodyFormatType, plStoreType, isNeedCompress);
                }
            }

            // The outbound row binds the run count, the outbound token, the request source and the
            // target system code from the outbound getters, plus the id from getLogOBid in
            // parameter 15.
            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 17);
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, runTimes);
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, getToSystemCode());
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));

            // With store type "NON" both payload ids are null; otherwise parameter 10 gets the
            // body id and parameter 11 the header id, the reverse of the save order.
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
            // Unlike the inbound row, only the byte size is bound here, not the KB size.
            insertOBPs.setDouble(17, getMsgSizeInByte());

            insertOBPs.executeUpdate();


        } catch (Exception e) {
            // Any failure lands here: it is logged with the log type and the method returns false,
            // and earlier inserts in this call are not undone here.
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
