/*
 * Records an outbound request. It saves the body and header payloads, then inserts one outbound
 * job row through the "SQL_INSERT_OUTBOUND" statement. The row's ids, service data, token,
 * requester and target come from the LoggingResolver2 lookups. Any exception is logged with the
 * log type, and startResolver then returns false.
 */
package com.minedex.dsgc.logging.resolver.impl2;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

public class OBLoggingResolver extends LoggingResolver2 {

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
            String msgId = this.getMsgId();
            String servNo = getServNo();
            String uuid = UUID.randomUUID().toString();
            String plStoreType = "";
            String isNeedCompress = "";
            // For service number "N/A", storage type and compression are fixed to "DB" and "1"
            // instead of being read from the service cache.
            if ("N/A".equals(servNo)){
                plStoreType = "DB";
                isNeedCompress = "1";
            }else{
                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }
            // The service name is still read from the cache, even for "N/A".
            String servName = SvcInfoCacheHelper.getServName(servNo);
            String serverName = getServerName();
            long logTimeInMillis = getLogTimeInMillis();
            // Body ("BP") and header ("HP") payloads share one UUID and differ only by suffix; for
            // example, uuid u gives ids "uOB" and "uOH".
            String savedOBId = savePayload(loggingConn, servNo, logTimeInMillis,uuid+"OB", msgId, plStoreType, isNeedCompress, false, "BP");
            String savedOHId = savePayload(loggingConn, servNo, logTimeInMillis,uuid+"OH", msgId, plStoreType, isNeedCompress, false, "HP");

            // insert OB Job Info
            insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, "SQL_INSERT_OUTBOUND");
            // Parameter positions 1 to 17 must match the column order of the SQL_INSERT_OUTBOUND
            // statement.
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, getRunTimes()); 
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, getToSystemCode());
            // Parameter 9 takes the raw log time, so a 0 is bound as the epoch instant; parameter
            // 14 below uses the current-time fallback instead.
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
            // With storage type "NON", both payload references are bound as SQL NULL; type code 0
            // is java.sql.Types.NULL.
            if("NON".equals(plStoreType)){
            	insertOBPs.setNull(10, 0);
            	insertOBPs.setNull(11, 0);
            }else
            {
	            insertOBPs.setString(10, savedOBId);
	            insertOBPs.setString(11, savedOHId);
            }
            insertOBPs.setString(12, isNeedCompress);
            insertOBPs.setString(13, plStoreType);
            Timestamp logDate = null;
			if (0 == logTimeInMillis){
				logDate = new Timestamp(System.currentTimeMillis());
			}else{
				logDate = new Timestamp(logTimeInMillis);
			}
            insertOBPs.setTimestamp(14, logDate);
            insertOBPs.setString(15, getLogOBid());
            insertOBPs.setString(16, getOBOperation());
            // The message size is bound as a double.
            insertOBPs.setDouble(17, getMsgSizeInByte());
            
            insertOBPs.executeUpdate();
        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
        } finally {
            // Only insertOBPs is ever assigned; the other two close calls receive null.
            DSUtils.close(insertOBPs);
            DSUtils.close(insertHeaderPs);
            DSUtils.close(insertBodyPs);
        }
        return res;
    }


}
