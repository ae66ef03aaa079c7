/*
 * Writes the outbound-call log row for a message. It picks the payload storage settings for the
 * service, then saves the body and header payloads. It then inserts one row through a
 * LoggingDBUtils prepared statement that carries the payload ids, correlation fields and
 * timestamps. Any exception is logged and reported as a false return, and the statement is closed
 * in finally.
 */
package com.minedex.dsgc.common.logging.resolver.impl1;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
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
    try{
      String msgId = getMsgId();
      String servNo = getServNo();
      // Each call makes one random UUID. The "OB" and "OH" suffixes keep the body and header
      // payload ids distinct, for example <uuid>OB and <uuid>OH.
      String uuid = UUID.randomUUID().toString();
      String plStoreType = "";
      String isNeedCompress = "";
      //服务编号未知时使用默认存储方式，否则从服务目录中获取
      if ("N/A".equals(servNo)) {
        plStoreType = "DB";
        isNeedCompress = "1";
      } else {
        plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
        isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
      }

      String servName = SvcInfoCacheHelper.getServName(servNo);
      String serverName = getServerName();
      long logTimeInMillis = this.getLogTimeInMillis();

      // The body ("BP") and header ("HP") payloads are saved before the insert because their
      // returned ids fill parameters 10 and 11.
      String savedOBId = this.savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OB",
          msgId, plStoreType, isNeedCompress, false, "BP");
      String savedOHId = this.savePayload(loggingConn, servNo, logTimeInMillis, uuid + "OH",
          msgId, plStoreType, isNeedCompress, false, "HP");

      insertOBPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 17);
      insertOBPs.setString(1, msgId);
      insertOBPs.setInt(2, this.getRunTimes());
      insertOBPs.setString(3, this.getOBToken());
      insertOBPs.setString(4, serverName);
      insertOBPs.setString(5, servNo);
      insertOBPs.setString(6, servName);
      insertOBPs.setString(7, getOBReqFrom());
      insertOBPs.setString(8, getToSystemCode());

      insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));
      // With store type NON, both payload parameters are bound as SQL NULL even though savePayload
      // was called and returned ids.
      if ("NON".equals(plStoreType)) {
        insertOBPs.setNull(10, Types.NULL);
        insertOBPs.setNull(11, Types.NULL);
      } else {
        insertOBPs.setString(10, savedOBId);
        insertOBPs.setString(11, savedOHId);
      }
      insertOBPs.setString(12, isNeedCompress);
      insertOBPs.setString(13, plStoreType);
      Timestamp logDate = null;
      // Parameter 9 gets the raw log time, which is the epoch when the time is 0. Parameter 14
      // substitutes the current time in that case.
      if (logTimeInMillis == 0) {
        logDate = new Timestamp(System.currentTimeMillis());
      } else {
        logDate = new Timestamp(logTimeInMillis);
      }
      insertOBPs.setTimestamp(14, logDate);
      insertOBPs.setString(15, getLogOBid());
      insertOBPs.setString(16, getOBOperation());
      insertOBPs.setDouble(17, this.getMsgSizeInByte());
      insertOBPs.executeUpdate();
    }catch (Exception e){
      res = false;
      DSGCLogger.error("DSGC_LOGGING",e,"failed to resolve : "+this.logType);
    }finally {
      DSUtils.close(insertOBPs);
      DSUtils.close(insertHeaderPs);
      DSUtils.close(insertBodyPs);
    }
    return res;
  }
}
