/*
 * Records the response to an outbound call. It may insert a fault row, then saves the response
 * body and decides whether the call succeeded. It then updates the outbound row and inserts a job
 * log row. The fault insert runs first because its generated id overrides the success flag and is
 * written into both later statements. Success is judged by the result rule that SvcInfoCacheHelper
 * gives for the service and target system. Any exception is logged and becomes a false return, and
 * all statements and the result set are closed in finally.
 */
package com.minedex.dsgc.common.logging.resolver.impl1;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

public class OBResLoggingResolver extends LoggingResolver1 {

  public OBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
    super(rptMsg, logType);
  }

  @Override
  public boolean startResolver(Connection loggingConn) {
    boolean res = true;
    PreparedStatement errorPs = null;
    ResultSet errorRs = null;
    PreparedStatement bodyPs = null;
    PreparedStatement insertUpdOutboundJob = null;
    PreparedStatement jobPs = null;
    try{
      long logTimeInMillis = this.getLogTimeInMillis();

      // A log time of 0 falls back to the current time, and every timestamp written below uses
      // this logDate.
      Timestamp logDate = null;
      if (logTimeInMillis == 0) {
        logDate = new Timestamp(System.currentTimeMillis());
      } else {
        logDate = new Timestamp(logTimeInMillis);
      }

      String msgId = getMsgId();
      // errorId stays 0 when there is no fault text or no generated key comes back. Later steps
      // read 0 as no fault.
      int errorId = 0;

      //记录Fault信息INSERT_ERROR
      String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
      if (faultText != null && faultText.length() > 0) {
        // The stored error text is the logFault text followed directly by the logCustFault text,
        // with no separator.
        StringBuilder errorbd = new StringBuilder();
        errorbd.append(faultText);
        errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
        errorPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 18);
        errorPs.setString(1, msgId);
        errorPs.setString(2, errorbd.toString());
        errorPs.setTimestamp(3, logDate);
        errorPs.executeUpdate();
        errorRs = errorPs.getGeneratedKeys();
        if (errorRs.next()) {
          errorId = errorRs.getInt(1);
        }
      }

      //保存返回报文并生成报文ID
      String servNo = getServNo();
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

      // The response body is saved as a body payload ("BP") under a fresh UUID with no suffix.
      String resBodyId = UUID.randomUUID().toString();
      String saveId = this.savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId,
          plStoreType, isNeedCompress, false, "BP");

      String toSystem = getToSystemCode();

      //获取判定正常的返回值
      String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
      String rtnCode = null;
      String rtnMsg = null;
      String systemResCode = "0";
      // Under the default rule, resultType "0" means success. The message combines resultCode and
      // resultMessage: code E01 with message timeout gives "E01:timeout", code alone gives "E01",
      // and a message alone stays as it is.
      if ("DFT".equals(validResType)) {
        //默认标准
        rtnCode = getNodeValueFromBodyStr("resultType");
        rtnMsg = getNodeValueFromBodyStr("resultMessage");
        String rtnMsg1 = getNodeValueFromBodyStr("resultCode");
        if (rtnMsg != null && rtnMsg.length() > 0) {
          if (rtnMsg1 != null && rtnMsg1.length() > 0) {
            rtnMsg = rtnMsg1 + ":" + rtnMsg;
          }
        } else {
          if (rtnMsg1 != null && rtnMsg1.length() > 0) {
            rtnMsg = rtnMsg1;
          }
        }
        if ("0".equals(rtnCode)) {
          systemResCode = "1";
        }
      } else {
        //其他标准
        String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
        if (validResExpr[0] != null) {
          rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
        }
        if ((validResExpr[1] == null && rtnCode == null) || (validResExpr[1] != null
            && validResExpr[1].equals(rtnCode))) {
          systemResCode = "1";
        }
      }

      if (errorId != 0) {
        //如果有fault信息将systemResCode，置为0
        systemResCode = "0";
      }

      //更新OUTBOUND信息UPDATE_OUTBOUND
      String obId = getLogOBid();
      // Parameter 1 carries the outbound id from getLogOBid, and parameter 7 carries the fault id,
      // which is 0 when there was no fault.
      insertUpdOutboundJob = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 20);
      insertUpdOutboundJob.setString(1, obId);
      insertUpdOutboundJob.setTimestamp(2, logDate);
      insertUpdOutboundJob.setString(3, systemResCode);
      insertUpdOutboundJob.setString(4, rtnCode);

      //返回信息超过500字节时截取前497字节
      if (rtnMsg != null) {
        byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
        // For example, a 600-byte message keeps bytes 0 to 496. The length is counted in UTF-8
        // bytes, not characters.
        if (rtnMsgBArray.length > 500) {
          byte[] subArray = new byte[497];
          for (int i = 0; i < 497; i++) {
            subArray[i] = rtnMsgBArray[i];
          }
          rtnMsg = new String(subArray, "UTF-8");
        }
      }
      insertUpdOutboundJob.setString(5, rtnMsg);

      // With store type NON, NULL replaces the saved body id, both here and in the job row.
      if ("NON".equals(plStoreType)) {
        insertUpdOutboundJob.setNull(6, Types.NULL);
      } else {
        insertUpdOutboundJob.setString(6, saveId);
      }
      insertUpdOutboundJob.setInt(7, errorId);

      insertUpdOutboundJob.setDouble(8, this.getMsgSizeInByte());
      insertUpdOutboundJob.setString(9, servNo);
      insertUpdOutboundJob.setString(10, msgId);
      insertUpdOutboundJob.executeUpdate();

      //在服务执行日志表插入数据INSERT_JOB_LOGGING
      jobPs = LoggingDBUtils
          .getSQLPreparedStatement(loggingConn, 21);
      jobPs.setString(1, msgId);
      jobPs.setInt(2, this.getRunTimes());
      // Parameter 3 reflects only whether a fault row was inserted. Parameter 4 records the result
      // rule's outcome as toSystem:code, for example "SYS:1".
      if (errorId == 0) {
        jobPs.setString(3, "1");
      } else {
        jobPs.setString(3, "0");
      }

      jobPs.setString(4, toSystem + ":" + systemResCode);
      jobPs.setTimestamp(5, logDate);

      if ("NON".equals(plStoreType)) {
        jobPs.setNull(6, Types.NULL);
      } else {
        jobPs.setString(6, saveId);
      }
      if (rtnMsg == null) {
        jobPs.setNull(7, Types.NULL);
      } else {
        jobPs.setString(7, rtnMsg);
      }
      jobPs.setString(8, rtnCode);
      // Parameters 9 and 10 both take the same logDate.
      jobPs.setTimestamp(9, logDate);
      jobPs.setTimestamp(10, logDate);
      // The size is written twice, as a KB string here and as bytes in parameter 13. Parameter 15
      // takes the body count from getResMsgNum.
      jobPs.setString(11, this.getMsgSizeInKB() + "");
      jobPs.setString(12, this.logType);
      jobPs.setDouble(13, this.getMsgSizeInByte());
      jobPs.setString(14, getBizKey2());

      jobPs.setLong(15, getResMsgNum());
      jobPs.executeUpdate();

    }catch (Exception e){
      // Encoding, SQL and cache errors all end here, logged with the log type, and the method
      // returns false.
      res = false;
      DSGCLogger.error("DSGC_LOGGING",e,"failed to resolve : "+this.logType);
    }finally {
      DSUtils.close(errorRs);
      DSUtils.close(errorPs);
      DSUtils.close(insertUpdOutboundJob);
      DSUtils.close(bodyPs);
      DSUtils.close(jobPs);
    }
    return res;
  }
}
