/*
 * Records an outbound service request. It resolves the storage settings for the service, saves the
 * body and header payloads, and runs one insert through the statement looked up as
 * SQL_INSERT_OUTBOUND. A service number of "N/A" gets fixed defaults instead of a cache lookup.
 * The insert's 17 parameters are filled in order, and the payload references are set to SQL null
 * when the store type is NON.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

public class OBLoggingResolver extends LoggingResolver0 {
    public OBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        //声明语句
        PreparedStatement insertOBPs = null;
        PreparedStatement insertBodyPs = null;
        PreparedStatement insertHeaderPs = null;
        try {
            String msgId = getMsgId();
            String servNo = getServNo();
            String uuid = UUID.randomUUID().toString();
            String plStoreType = "";
            String isNeedCompress = "";
            // "N/A" skips the cache and uses store type DB with compression flag "1".
            if ("N/A".equals(servNo)) {
                //获取不到ServNo 则储存方式为默认
                plStoreType = "DB";
                isNeedCompress = "1";
            } else {
                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }
            // The service name is looked up even for "N/A", so the cache must answer for that key.
            String servName = SvcInfoCacheHelper.getServName(servNo);
            String serverName = getServerName();
            long logTimeInMillis = getLogTimeInMillis();
            //1 保存报文
            String savedOBId = savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OB", msgId, plStoreType, isNeedCompress, false, "BP");
            String savedOHId = savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OH", msgId, plStoreType, isNeedCompress, false, "HP");
            //2 写出站service作业
            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INSERT_OUTBOUND");
            //log批号
            insertOBPs.setString(1, msgId);
            //重发次数
            insertOBPs.setInt(2, this.getRunTimes());
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, getToSystemCode());

            // logDate falls back to the current time when the report carried no log time, and is
            // used for parameter 14.
            Timestamp logDate = null;
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
            // Type code 0 is java.sql.Types.NULL, so both payload reference columns are written as
            // SQL null.
            if ("NON".equals(plStoreType)) {
                insertOBPs.setNull(10, 0);
                insertOBPs.setNull(11, 0);
            } else {
                insertOBPs.setString(10, savedOBId);
                insertOBPs.setString(11, savedOHId);
            }
            insertOBPs.setString(12, isNeedCompress);
            insertOBPs.setString(13, plStoreType);
            insertOBPs.setTimestamp(14, logDate);
            //log标识
            insertOBPs.setString(15, getLogOBid());
            //作业服务操作名
            insertOBPs.setString(16, getOBOperation());
            //报文大小
            insertOBPs.setDouble(17, getMsgSizeInByte());

            // Payloads are saved before this insert, so a failing insert leaves them saved and
            // makes the method return false.
            insertOBPs.executeUpdate();
        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
        } finally {
            DSUtils.close(insertOBPs);
            DSUtils.close(insertHeaderPs);
            DSUtils.close(insertBodyPs);
        }
        return res;
    }
}
