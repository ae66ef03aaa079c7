/*
 * Writes the inbound-request log record for a message, but only when the run count is 1; any other
 * run does nothing and reports success. On that first run it fills the 29 parameters of the
 * statement LoggingDBUtils returns for key 9, using the base resolver's getters and the
 * per-service settings from SvcInfoCacheHelper. It executes that statement, then stores the
 * request header and body through savePayload under ids built from one fresh UUID. It queues a REQ
 * business-key job when the body save returned an id. Any exception is logged under DSGC_LOGGING
 * and makes the result false, and the statements are closed in finally.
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

public class InstLoggingResolver extends LoggingResolver2 {

    public InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        // Run number 1 is the only case that touches the database; for any other value the method
        // returns true without writing.
        if (1 == getRunTimes()) {

            PreparedStatement instPs = null;
            PreparedStatement headerPs = null;
            PreparedStatement bodyPs = null;

            // One UUID per call ties the row to its payloads: the row stores it in parameter 10,
            // and the header and body are saved under it plus RH and RB, so an id X yields XRH and
            // XRB.
            String ibId = UUID.randomUUID().toString();
            String msgId = this.getMsgId();
            try {

                //步骤1：保存记录信息
                long logTimeInMillis = this.getLogTimeInMillis();
                Timestamp reqTime = new Timestamp(logTimeInMillis);
                String servNo = this.getServNo();
                // The storage type and compression flag are looked up once per service number and
                // passed unchanged to both the row and savePayload, so the two agree.
                String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
                String token = this.getToken();
                String servName = SvcInfoCacheHelper.getServName(servNo);
                String reqFrom = this.getReqFrom();
                String clientIp = this.getClientIP();
                String serverName = this.getServerName();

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
                // With storage type NON no payload id is recorded, so parameter 10 is bound as SQL
                // NULL instead of the UUID.
                if ("NON".equals(plStoreType)) {
                    instPs.setNull(10, Types.NULL);
                } else {
                    instPs.setString(10, ibId);
                }
                instPs.setString(11, serverName);
                instPs.setString(12, isNeedCompress);
                instPs.setString(13, plStoreType);
                Timestamp logDate = null;
                // A log time of zero gets the current clock for logDate only; reqTime and
                // parameter 9 are still built from the raw zero.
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
                // URL parameters go through CommonUtils.splitSpecifyLengthStr with length 500
                // before binding.
                instPs.setString(22, CommonUtils.splitSpecifyLengthStr(this.getUrlParams(), 500));
                instPs.setString(23, super.rptMsg.getInboundServiceUri());
                instPs.setString(24, this.getBizType());
                instPs.setString(25, this.getExtraAttr1());
                instPs.setString(26, this.getExtraAttr2());
                instPs.setString(27, this.getExtraAttr3());
                instPs.setString(28, this.getOtherUserHeaders());
                instPs.setString(29, this.getSoapHeaderLogHeaders());

                // The row is executed before the payloads are saved, so an exception thrown by
                // savePayload comes after this insert has already run; the method then only
                // reports false.
                instPs.executeUpdate();

                //保存请求Header和Body
                this.savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH", msgId, plStoreType, isNeedCompress, false, "HP");
                // Only the body save's returned id is kept; the header save's result is discarded.
                String hasSaveId = this.savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB", msgId, plStoreType, isNeedCompress, true, "BP");

                //保存必要的业务类型
                if (hasSaveId != null && hasSaveId.length() > 0) {
                    BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, hasSaveId, "REQ", bodyFormatType, plStoreType, isNeedCompress);
                }
            } catch (Exception e) {
                res = false;
                // The exception is not rethrown, so the caller sees only the false result.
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
