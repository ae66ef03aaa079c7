/*
 * Records one outbound call for an OB or SOB report by inserting a row with SQL_INSERT_OUTBOUND
 * directly on the given connection. It first chooses payload storage and saves the body and header
 * payloads under ids built from one UUID. It then binds the 17 parameters from the resolver
 * getters and executes the insert. Exceptions are logged and reported as a false return.
 */
package com.minedex.dsgc.logging.resolver.impl3;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

public class OBLoggingResolver extends LoggingResolver3 {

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
            String msgId = getMsgId();

            String servNo = getServNo();
            String uuid = UUID.randomUUID().toString();
            String plStoreType = "";
            String isNeedCompress = "";
            // Service number "N/A" is not looked up in the cache; it always gets store type "DB"
            // and compress flag "1".
            if ("N/A".equals(servNo)){
                plStoreType = "DB";
                isNeedCompress = "1";
            }else {
                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }
            // The service name is still looked up for "N/A" and goes into parameter 6.
            String servName = SvcInfoCacheHelper.getServName(servNo);
            String serverName = getServerName();
            long logTimeInMillis = getLogTimeInMillis();

            // Body and header share one UUID, with suffixes "OB" and "OH", and are saved with
            // markers "BP" and "HP".
            String savedOBId = savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OB", msgId, plStoreType, isNeedCompress, false, "BP");
            String savedOHId = savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OH", msgId, plStoreType, isNeedCompress, false, "HP");


            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INSERT_OUTBOUND");
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, getRunTimes());
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, getToSystemCode());
            // Parameter 9 uses the raw log time even when it is 0, while parameter 14 falls back
            // to the current time; with a log time of 0, column 9 gets Timestamp(0) and column 14
            // gets now.
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
            // With store type "NON" both payload reference columns are bound as SQL NULL, type
            // code 0 being java.sql.Types.NULL.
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
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            insertOBPs.setTimestamp(14, logDate);
            insertOBPs.setString(15, getLogOBid());
            insertOBPs.setString(16, getOBOperation());
            insertOBPs.setDouble(17,getMsgSizeInByte());

            insertOBPs.executeUpdate();
        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+logType);
        } finally {
            DSUtils.close(insertOBPs);
            DSUtils.close(insertHeaderPs);
            DSUtils.close(insertBodyPs);
        }
        return res;
    }
}
