/*
 * Records an outbound request: it saves the body and header payloads, then inserts one outbound
 * row directly through the logging connection in the same call rather than queueing it. Store type
 * and compression come from the service cache, except for the unresolved service number "N/A",
 * which forces DB storage with compression flag "1". Failures are logged and turned into a false
 * return.
 */
package com.minedex.dsgc.logging.resolver.impl1;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

public class OBLoggingResolver extends LoggingResolver1 {

    public OBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        PreparedStatement insertOBPs = null;
        PreparedStatement insertBodyPs = null;
        PreparedStatement insertHeaderPs = null;
        try {
            String msgId =  getMsgId();
            String servNo = getServNo();
            String uuid = UUID.randomUUID().toString();
            String plStoreType = "";
            String isNeedCompress = "";
            if("N/A".equals(servNo)){
                plStoreType = "DB";
                isNeedCompress = "1";
            } else {
                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }
            String servName = SvcInfoCacheHelper.getServName(servNo);
            String serverName = getServerName();
            long logTimeInMillis = getLogTimeInMillis();
            // Both payloads share one random UUID, suffixed "OB" for the body and "OH" for the
            // header, so the pair can be matched by id; "BP" and "HP" are the tags passed for the
            // body and header.
            String savedOBId = savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OB", msgId, plStoreType,isNeedCompress,false,"BP");
            String savedOHId = savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OH", msgId, plStoreType,isNeedCompress,false,"HP");

            // 保存outbound记录
            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INSERT_OUTBOUND");
            // The 17 parameters must follow the column order of the SQL_INSERT_OUTBOUND statement;
            // adding a column means renumbering here.
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2,getRunTimes());
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, getToSystemCode());
            // Parameter 9 takes the raw log time, so a missing time of 0 stores the epoch, while
            // parameter 14 below falls back to the current time.
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
            // With store type "NON" both payload id columns are bound as SQL NULL (type 0 is
            // java.sql.Types.NULL) instead of the saved ids.
            if("NON".equals(plStoreType)){
                insertOBPs.setNull(10, 0);
                insertOBPs.setNull(11, 0);
            } else {
                insertOBPs.setString(10, savedOBId);
                insertOBPs.setString(11, savedOHId);
            }
            insertOBPs.setString(12, isNeedCompress);
            insertOBPs.setString(13, plStoreType);
            Timestamp logDate = null;
            if(logTimeInMillis == 0){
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
            DSGCLogger.error("DSGC_LOGGING", e,
                    "failed to resolve : " + logType);
        } finally {
            DSUtils.close(insertOBPs);
            DSUtils.close(insertHeaderPs);
            DSUtils.close(insertBodyPs);
        }
        return res;
    }


}
