/*
 * Logs one outbound call made for an inbound request. On run 1 it also writes the inbound record
 * row through statement key 9, with the same 29 parameters as the inbound-only resolver, and
 * queues the REQ business-key job. On every run it saves a header and body payload and inserts an
 * outbound row through statement key 17, identified by message id and run number. Payload ids
 * start from a fresh UUID with RH and RB suffixes, and the ids that savePayload returns are linked
 * into the outbound row. Failures are logged under DSGC_LOGGING and reported as false.
 */
package com.minedex.dsgc.common.logging.resolver.impl2;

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
import java.sql.Types;
import java.util.UUID;

public class InstOBLoggingResolver extends LoggingResolver2 {

    public InstOBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {

        boolean res = true;
        // The run count decides which steps happen: only 1 writes the inbound row and the biz-key
        // job, every run writes the outbound row, and the count itself is stored as parameter 2 of
        // that row.
        int runTimes = this.getRunTimes();
        PreparedStatement instPs = null;
        PreparedStatement headerPs = null;
        PreparedStatement bodyPs = null;
        PreparedStatement insertOBPs = null;

        // A new UUID on each call gives each run's payloads distinct ids even when the message id
        // repeats.
        String ibId = UUID.randomUUID().toString();
        String msgId = this.getMsgId();
        try {

            //步骤1：保存记录信息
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
            // A zero log time gets the current clock for logDate only; parameters bound straight
            // from logTimeInMillis, such as 8, 9 and the outbound parameter 9, still use zero.
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }

            //只在第一次执行时保存入站请求记录
            if (1 == runTimes) {
                instPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 9);
                instPs.setString(1, msgId);
                instPs.setString(2, token);
                instPs.setString(3, servNo);
                instPs.setString(4, servName);
                instPs.setString(5, super.rptMsg.getInboundOperation());
                instPs.setString(6, reqFrom);
                instPs.setString(7, clientIp);
                instPs.setTimestamp(8, reqTime);
                instPs.setLong(9, logTimeInMillis);
                // With NON storage no payload id is recorded for the inbound row.
                if ("NON".equals(plStoreType)) {
                    instPs.setNull(10, Types.NULL);
                } else {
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
                instPs.setString(22, CommonUtils.splitSpecifyLengthStr(this.getUrlParams(), 500));
                instPs.setString(23, super.rptMsg.getInboundServiceUri());
                instPs.setString(24, this.getBizType());
                instPs.setString(25, this.getExtraAttr1());
                instPs.setString(26, this.getExtraAttr2());
                instPs.setString(27, this.getExtraAttr3());
                instPs.setString(28, this.getOtherUserHeaders());
                instPs.setString(29, this.getSoapHeaderLogHeaders());

                instPs.executeUpdate();
            }


            //保存请求Header和Body
            String rhId = this.savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH", msgId, plStoreType, isNeedCompress, false, "HP");
            String rbId = this.savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB", msgId, plStoreType, isNeedCompress, true, "BP");

            //保存bizKey
            if (1 == runTimes) {
                if (rbId != null && rbId.length() > 0) {
                    BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, rbId, "REQ", bodyFormatType, plStoreType, isNeedCompress);
                }
            }

            // The outbound row is written on every run and is told apart by message id plus run
            // number in parameters 1 and 2.
            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 17);
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, runTimes);
            insertOBPs.setString(3, this.getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, this.getOBReqFrom());
            insertOBPs.setString(8, this.getToSystemCode());
            // Parameter 9 uses the raw log time, while parameter 14 uses the clock-adjusted
            // logDate.
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
            // With NON storage neither payload id is stored; otherwise parameter 10 takes the body
            // id and parameter 11 the header id, the reverse of the order they were saved in.
            if ("NON".equals(plStoreType)) {
                insertOBPs.setNull(10, Types.NULL);
                insertOBPs.setNull(11, Types.NULL);
            } else {
                insertOBPs.setString(10, rbId);
                insertOBPs.setString(11, rhId);
            }
            insertOBPs.setString(12, isNeedCompress);
            insertOBPs.setString(13, plStoreType);
            insertOBPs.setTimestamp(14, logDate);
            // The same getLogOBid value is what InstOBResLoggingResolver binds as the first
            // parameter of statement key 20.
            insertOBPs.setString(15, this.getLogOBid());
            insertOBPs.setString(16, this.getOBOperation());
            insertOBPs.setDouble(17, this.getMsgSizeInByte());

            insertOBPs.executeUpdate();


        } catch (Exception e) {
            // Any failure, including one after the inbound row was already executed, is logged and
            // turns the result false without rethrowing.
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
