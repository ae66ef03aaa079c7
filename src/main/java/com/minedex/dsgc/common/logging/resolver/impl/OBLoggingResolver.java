/*
 * Logs an outbound request. It stores the body and the header as two payloads, then inserts one
 * row through statement 17. That row links the payloads with the message id, run count, token,
 * server, service, source and target systems, operation and size. startResolver does this in one
 * pass on the given connection and logs and returns false if anything throws. The getLogOBid value
 * bound here is also bound first to statement 20 by the outbound response resolvers.
 */
package com.minedex.dsgc.common.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

public class OBLoggingResolver extends LoggingResolver {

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
			// The N/A service number skips the service cache and uses DB storage with compression
			// flag '1'.
			if("N/A".equals(servNo)) {
				plStoreType = "DB";
	            isNeedCompress = "1";
			}else {
				plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
	            isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
			}
			String servName = SvcInfoCacheHelper.getServName(servNo);
			String serverName = getServerName();
			long logTimeInMillis = getLogTimeInMillis();
			// Both payloads share one random UUID, told apart by the OB and OH suffixes and by the
			// BP and HP kinds.
			String savedOBId = savePayload(loggingConn,servNo,logTimeInMillis,uuid+"OB",msgId,plStoreType,isNeedCompress,false,"BP");
			String savedOHId = savePayload(loggingConn,servNo,logTimeInMillis,uuid+"OH",msgId,plStoreType,isNeedCompress,false,"HP");
			insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 17);
			insertOBPs.setString(1, msgId);
			insertOBPs.setInt(2, getRunTimes());
			insertOBPs.setString(3, getOBToken());
			insertOBPs.setString(4, serverName);
			insertOBPs.setString(5, servNo);
			insertOBPs.setString(6, servName);
			insertOBPs.setString(7, getOBReqFrom());
			insertOBPs.setString(8, getToSystemCode());
			// Column 9 takes the raw log time, so a zero time binds the epoch there, while column
			// 14 falls back to the current time.
			insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
			// With store type NON both payload id columns are bound as SQL NULL.
			if("NON".equals(plStoreType)) {
				insertOBPs.setNull(10, Types.NULL);
				insertOBPs.setNull(11, Types.NULL);
			}else {
				insertOBPs.setString(10, savedOBId);
				insertOBPs.setString(11, savedOHId);
			}
			insertOBPs.setString(12, isNeedCompress);
			insertOBPs.setString(13, plStoreType);	
			Timestamp logDate =null;
			if(logTimeInMillis==0) {
				logDate = new Timestamp(System.currentTimeMillis());
			}else {
				logDate = new Timestamp(logTimeInMillis);
			}
			insertOBPs.setTimestamp(14, logDate);
			insertOBPs.setString(15, getLogOBid());
			insertOBPs.setString(16, getOBOperation());
			insertOBPs.setDouble(17, getMsgSizeInByte());			
			insertOBPs.executeUpdate();
		}catch(Exception e) {
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+logType );
		}finally {				
		 	DSUtils.close(insertOBPs);
		 	DSUtils.close(insertHeaderPs);
		 	DSUtils.close(insertBodyPs);			
		}
		return res;
	}
	
}
