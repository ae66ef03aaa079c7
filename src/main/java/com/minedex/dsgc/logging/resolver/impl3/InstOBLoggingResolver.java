/*
 * Records one outbound call made while handling a service instance. On the first run it also
 * inserts the inst row and may enqueue a biz-key job, in the same way as the inbound resolver. On
 * every run it saves fresh header and body payloads and inserts an outbound row keyed by message
 * id and run count. The payload ids returned by savePayload link that outbound row to its stored
 * header and body. Service settings come from SvcInfoCacheHelper by service number, and any
 * exception is logged and turns the result false.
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
 * 处理inst outbound日志的handler
 */
public class InstOBLoggingResolver extends LoggingResolver3 {

    public InstOBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        // Read once and used both to gate the first-run work and as column 2 of the outbound row,
        // so the run count tells repeated outbound calls for one msgId apart.
        int runTimes = this.getRunTimes();
        /****************** 数据库相关定义   Start ***********************/
        PreparedStatement instPs = null;
        PreparedStatement headerPs = null;
        PreparedStatement bodyPs = null;
        PreparedStatement insertOBPs = null;
        // A new UUID on each call, so every run gets distinct payload ids (ibId plus "RH" or
        // "RB"); on run 1 it is also the inst row's payload reference.
        String ibId = UUID.randomUUID().toString();
        /****************** 数据库相关定义   End ***********************/
        String msgId = getMsgId();
        try {
            long logTimeInMillis = getLogTimeInMillis();
            Timestamp reqTime = new Timestamp(logTimeInMillis);
            String servNo = getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            String token = getToken();
            String servName = SvcInfoCacheHelper.getServName(servNo);
            String reqFrom = this.getReqFrom();
            String clientIp = this.getClientIP();
            String serverName = this.getServerName();
            Timestamp logDate = null;
            // logDate falls back to the current time when the log time is 0, while reqTime and
            // outbound column 9 keep the raw value.
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            // 1.先插入主数据
            if (1 == runTimes) {
                // Only the first run inserts the inst row; its 29 parameters use the same order as
                // in InstLoggingResolver, and column 10 is NULL for store type "NON".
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
                if ("NON".equals(plStoreType)) {
                    instPs.setNull(10, 0);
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
                instPs.setString(23, rptMsg.getInboundServiceUri());
                instPs.setString(24, this.getBizType());
                instPs.setString(25, this.getExtraAttr1());
                instPs.setString(26, this.getExtraAttr2());
                instPs.setString(27, this.getExtraAttr3());
                instPs.setString(28, this.getOtherUserHeaders());
                instPs.setString(29, this.getSoapHeaderLogHeaders());
                instPs.executeUpdate();
            }


            // Inst Payload header
            String rhId = savePayload(
                    loggingConn, servNo, logTimeInMillis, ibId + "RH"
                    , msgId, plStoreType, isNeedCompress, false, "HP");
            // Inst Payload body
            String rbId = savePayload(
                    loggingConn, servNo, logTimeInMillis, ibId + "RB"
                    , msgId, plStoreType, isNeedCompress, true, "BP");



            // Biz-key parsing is requested once per message, on run 1, with the body id just saved
            // and the flag "REQ"; later runs save payloads but enqueue no job.
            if (1 == runTimes && SvcInfoCacheHelper.getIsBizResolve(servNo)) {//判断是否要进行biz解析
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
                bj.setPayload(bodyStr);
                MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE",bj);// 存取biz解析任务的队列
            }

            // 构造outbound对象，构造outbound服务临时数据表
            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INSERT_OUTBOUND");
            // Indexes 1 to 17 must follow the placeholder order of SQL_INSERT_OUTBOUND; msgId
            // together with runTimes identifies this outbound call.
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, runTimes);
            insertOBPs.setString(3, getOBToken()); // Context里如果设置了OB的Token，就从context中获取，否则就不记录
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, this.getOBReqFrom());
            insertOBPs.setString(8, this.getToSystemCode());
            // Column 9 takes the raw log time, so a log time of 0 is stored as the epoch, whereas
            // column 14 takes logDate.
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
            // With store type "NON" both payload references are NULL; otherwise column 10 takes
            // the body id and column 11 the header id, in that order.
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
            // The outbound id from getLogOBid is stored here; the response resolver addresses its
            // queued outbound update with the same getter.
            insertOBPs.setString(15, this.getLogOBid());
            insertOBPs.setString(16, this.getOBOperation());
            insertOBPs.setDouble(17,this.getMsgSizeInByte());
            insertOBPs.executeUpdate();
        } catch (Exception e) {
            // Any failure yields false, even one that happens after the inst row was written on
            // run 1; the statements are closed in finally.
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
