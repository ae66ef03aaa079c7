/*
 * Writes one outbound request log entry: it stores the body and header payloads, then inserts a
 * row through prepared statement 17. That row holds the message id, token, service, requester,
 * target system, timestamps and payload ids. Payload storage settings come from the service info
 * cache unless the service number is N/A. Any exception is logged and makes the result false.
 * Statements are closed in finally; the connection stays with the caller.
 */
package com.minedex.dsgc.common.logging.resolver.impl3;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;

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
			String msgId = this.getMsgId();
			String servNo = this.getServNo();
			// One random UUID serves both payloads; the suffixes OB and OH keep the body and
			// header ids distinct.
			String uuid = UUID.randomUUID().toString();

			String plStoreType = "";
			String isNeedCompress = "";
			// For an N/A service number the cache is skipped, and the defaults are DB storage with
			// compression flag 1.
			if("N/A".equals(servNo)) {
				plStoreType = "DB";
				isNeedCompress = "1";
			}else {
				plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
				isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
			}
			
			String servName = SvcInfoCacheHelper.getServName(servNo);
			String serverName = this.getServerName();
			long logTimeInMillis = this.getLogTimeInMillis();//日志里记录的时间戳
			// Both payloads are saved before the insert so their returned ids can be bound to
			// columns 10 and 11; the two calls differ only in id suffix and in the final BP or HP
			// argument.
			String savedOBId = this.savePayload(loggingConn,servNo, logTimeInMillis,uuid+"OB", msgId, plStoreType, isNeedCompress, false,"BP");
			String savedOHId = this.savePayload(loggingConn,servNo, logTimeInMillis,uuid+"OH", msgId, plStoreType, isNeedCompress, false,"HP");
			insertOBPs =  LoggingDBUtils.getSQLPreparedStatement(loggingConn, 17);
			insertOBPs.setString(1,msgId);
			insertOBPs.setInt(2, this.getRunTimes());
			insertOBPs.setString(3, this.getOBToken());
			insertOBPs.setString(4,serverName);
			insertOBPs.setString(5,servNo);
			insertOBPs.setString(6,servName);
			insertOBPs.setString(7,this.getOBReqFrom());
			insertOBPs.setString(8,this.getToSystemCode());
			insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
			// With store type NON both payload id columns get SQL NULL, even though savePayload
			// has already run.
			if("NON".equals(plStoreType)) {
				insertOBPs.setNull(10, java.sql.Types.NULL);
				insertOBPs.setNull(11, java.sql.Types.NULL);
			}else {
				insertOBPs.setString(10,savedOBId);
				insertOBPs.setString(11,savedOHId);
			}
			insertOBPs.setString(12,isNeedCompress);
			insertOBPs.setString(13,plStoreType);
			java.sql.Timestamp logDate = null;
			// A zero log time falls back to the current clock for column 14 only; column 9 still
			// receives the raw value, so zero yields the epoch there.
			if(logTimeInMillis == 0) {
				logDate =new Timestamp (System.currentTimeMillis());
			}else {
				logDate =new Timestamp (logTimeInMillis);
			}
			insertOBPs.setTimestamp(14, logDate);
			insertOBPs.setString(15,this.getLogOBid());
			insertOBPs.setString(16,this.getOBOperation());
			insertOBPs.setDouble(17, this.getMsgSizeInByte());
			insertOBPs.executeUpdate();
			
			
		}catch(Exception e) {
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+this.logType);
		}finally {
			DSUtils.close(insertOBPs);
			DSUtils.close(insertHeaderPs);
			DSUtils.close(insertBodyPs);
		}
		return res;
	}
	

	
}
