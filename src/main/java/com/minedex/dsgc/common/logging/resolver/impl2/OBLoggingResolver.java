/*
 * Records an outbound call. It saves the body and header payloads, then inserts one outbound row
 * through prepared statement 17 that links the message id, service, token, source and target
 * systems, timestamps and payload ids. Field values come from the LoggingResolver2 lookups.
 * Payload storage settings come from the service cache unless the service number is N/A. Any
 * exception turns into a false return.
 */
package com.minedex.dsgc.common.logging.resolver.impl2;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

public class OBLoggingResolver extends LoggingResolver2 {
    public OBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    /**
     * The caller owns loggingConn. Only statements opened here are closed, and this method does no
     * commit or rollback.
     */
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        PreparedStatement insertOBPs = null;
        PreparedStatement insertBodyPs = null;
        PreparedStatement insertHeaderPs = null;
        try {

            String msgId = getMsgId();
            String servNo = getServNo();
            String uuid = UUID.randomUUID().toString();
            String plStoreType = "";
            String isNeedCompress = "";
            // For servNo N/A the cache is bypassed and storage defaults to DB with compression
            // flag 1.
            if ("N/A".equals(servNo)) {
                plStoreType = "DB";
                isNeedCompress = "1";
            } else {
                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }
            String servName = SvcInfoCacheHelper.getServName(servNo);
            String serverName = getServerName();
            long logTimeInMillis = getLogTimeInMillis();
            // Both payloads share one random UUID; the OB and OH suffixes and the BP and HP kinds
            // tell them apart.
            String savedOBId = savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OB", msgId, plStoreType, isNeedCompress, false,
                    "BP");
            String savedOHId = savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OH", msgId, plStoreType, isNeedCompress, false,
                    "HP");

            //插入数据到OB表
            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(
                loggingConn, 17);
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, getRunTimes());
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, getToSystemCode());
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
            // With store type NON the payload ids are left out of the row, even though savePayload
            // was still called above.
            if ("NON".equals(plStoreType)) {
                insertOBPs.setNull(10, 0);
                insertOBPs.setNull(11, 0);
            } else {
                insertOBPs.setString(10, savedOBId);
                insertOBPs.setString(11, savedOHId);
            }
            insertOBPs.setString(12, isNeedCompress);
            insertOBPs.setString(13, plStoreType);
            Timestamp logDate = null;
            // Column 9 takes the raw log time, so a zero there becomes the 1970 epoch, while
            // column 14 substitutes the current time for zero.
            if (logTimeInMillis == 0L) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            insertOBPs.setTimestamp(14, logDate);
            insertOBPs.setString(15, getLogOBid());
            insertOBPs.setString(16, getOBOperation());
            insertOBPs.setDouble(17, getMsgSizeInByte());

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
