/*
 * Records an inbound instance log that covers both request and response. On the first run (run
 * count 1) it inserts a full instance row through a 40-parameter statement, then saves the request
 * header, request body and response body payloads. When the service is flagged for business-key
 * resolution, it also queues one request and one response extraction job. On any later run it only
 * updates the existing instance from the built entity. Any exception is logged and turns the
 * result into false.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingConstants;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

/**
 * The type V 1 inst logging resolver.
 */
public class V1InstLoggingResolver extends LoggingResolver0 {

  /**
   * Instantiates a new V 1 inst logging resolver.
   *
   * @param rptMsg  the rpt msg
   * @param logType the log type
   */
  public V1InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
    super(rptMsg, logType);
  }

  @Override
  public boolean startResolver(Connection loggingConn) {
    boolean res = true;
    PreparedStatement instPs = null;
    try {
      String msgId = getMsgId();
      long logTimeInMillis = getLogTimeInMillis();
      Timestamp reqTime = getLogTimeStamp(logTimeInMillis);
      String servNo = getServNo();
      String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
      String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
      String token = getToken();
      String servName = SvcInfoCacheHelper.getServName(servNo);
      String reqFrom = this.getReqFrom();
      String clientIp = getClientIP();
      String serverName = getServerName();

      Timestamp resDate = getLogTimeStamp(getResLogTimeInMillis());
      double reqMsgSize = this.getMsgSizeInKB();
      double resMsgSize = this.getResMsgSizeInKB();

      // saveFaultInfo yields 0 when no fault was stored, and that 0 is what makes the instance
      // status "1".
      int errorId = this.saveFaultInfo(loggingConn, reqTime, msgId);
      InstanceJobEntity je = new InstanceJobEntity();
      je.setTrackId(msgId);
      je.setRunTimes(getRunTimes());
      je.setInstStatus((errorId == 0) ? "1" : "0");
      je.setBizStatusDtl(null);
      je.setEndTime(resDate);
      // This random id is created before the insert, so the same value is bound as the response
      // lob in the row and later used as the id for the response payload save.
      je.setObLob("NON".equals(plStoreType) ? null : UUID.randomUUID().toString());

      // Return code and message come from the default nodes of the response body, each falling
      // back on its own to the response report variables when null or empty.
      String rtnCode = this.getNodeValueFromResBodyStr(LoggingConstants.NODE_RESDFT_RTNCODE);
      String rtnMsg = this.getNodeValueFromResBodyStr(LoggingConstants.NODE_RESDFT_RTNMSG);
      if (rtnCode == null || rtnCode.length() == 0) {
        rtnCode = this.getNodeValueFromResReportVar("ReturnCode");
      }
      if (rtnMsg == null || rtnMsg.length() == 0) {
        rtnMsg = getNodeValueFromResReportVar("ReturnMsg");
      }
      je.setInvokeResult(rtnCode);
      je.setResults(CommonUtils.splitSpecifyLengthStr(rtnMsg, 500));
      je.setResTime(resDate);
      je.setMsgSize(resMsgSizeInByte);
      je.setAttribute2(resMsgSize + "");
      je.setAttribute3("INST_RES");
      je.setBizKey2(this.getBizKey2InRes());
      je.setMsgnum1(this.getReqMsgNum());

      // Only the first run creates the row and stores payloads; later runs go through
      // updateInstance instead.
      if (1 == je.getRunTimes()) {
        // Request payload ids derive from this base with the suffix "RH" for the header and "RB"
        // for the body.
        String ibId = UUID.randomUUID().toString();
        instPs = LoggingDBUtils.getV1SQLPreparedStatement(loggingConn, "SQL_V1_INST_INSERT");
        instPs.setString(1,msgId);
        instPs.setString(2,token);
        instPs.setString(3,servNo);
        instPs.setString(4,servName);
        instPs.setString(5,rptMsg.getInboundOperation());
        instPs.setString(6,reqFrom);
        instPs.setString(7,clientIp);
        instPs.setTimestamp(8,reqTime);
        instPs.setLong(9,logTimeInMillis);

        if ("NON".equals(plStoreType)) { instPs.setNull(10,Types.NULL); } else { instPs.setString(10,ibId); }
        instPs.setString(11,serverName);
        instPs.setString(12,isNeedCompress);
        instPs.setString(13,plStoreType);
        instPs.setLong(14,getReqMsgNum());
        // The size column takes the larger of the two KB sizes, e.g. request 2.5 and response 8.0
        // give 8.0.
        instPs.setDouble(15,Math.max(reqMsgSize,resMsgSize));

        instPs.setTimestamp(16,reqTime);
        instPs.setDouble(17,reqMsgSize);
        instPs.setString(18,getBizKey1());
        instPs.setString(19,getContentType());
        instPs.setString(20,getAccessUser());


        instPs.setString(21,getHttpOperation());
        instPs.setString(22, CommonUtils.splitSpecifyLengthStr(getUrlParams(), 500));
        instPs.setString(23, rptMsg.getInboundServiceUri());
        instPs.setString(24,getBizType());
        instPs.setString(25, this.getExtraAttr1());
        instPs.setString(26, this.getExtraAttr2());
        instPs.setString(27, this.getExtraAttr3());
        instPs.setString(28,this.getOtherUserHeaders());
        instPs.setString(29,this.getSoapHeaderLogHeaders());
        // Parameters 30 to 38 reuse the values already placed on the entity, so the inserted row
        // and the entity agree.
        instPs.setTimestamp(30,resDate);
        instPs.setString(31, je.getInstStatus());
        instPs.setTimestamp(32,resDate);
        instPs.setString(33, je.getObLob());
        instPs.setString(34, rtnCode);
        instPs.setString(35, je.getResults());
        instPs.setDouble(36,resMsgSize);
        instPs.setString(37,je.getBizKey2());
        instPs.setLong(38,je.getMsgnum1());

        instPs.setNull(39,Types.NULL);
        instPs.setNull(40, Types.NULL);

        // The row is inserted before any payload is saved; if the insert throws, no payload or
        // business-key job is written.
        instPs.executeUpdate();
        // The id returned by the header save is discarded, while the id from the body save is kept
        // for the business-key jobs.
        this.savePayload(loggingConn, servNo, logTimeInMillis, ibId+"RH", msgId,
                plStoreType, isNeedCompress, false, "HP");

        String hasSaveId = this.savePayload(loggingConn, servNo, logTimeInMillis, ibId+"RB", msgId,
            plStoreType, isNeedCompress, true, "BP");

        this.saveResPayload(loggingConn, servNo, logTimeInMillis,
            je.getObLob(), msgId, plStoreType, isNeedCompress, true, "BP");

        // Both jobs carry the request body save id as their payload id. They differ in flag,
        // creation time and payload text: REQ uses reqTime and the request body, while RES uses
        // resDate and the response body.
        if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {
          BizKeyJobEntity bj = new BizKeyJobEntity();
          bj.setJobId(UUID.randomUUID().toString());
          bj.setCreationDate(reqTime);
          bj.setPlDataType(this.bodyFormatType);
          bj.setPlId(hasSaveId);
          bj.setServNo(servNo);
          bj.setStoreType(plStoreType);
          bj.setTrackId(msgId);
          bj.setIsCompress(isNeedCompress);
          bj.setPlFlag("REQ");
          bj.setPayload(this.bodyStr);
          MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);

          BizKeyJobEntity bj1 = new BizKeyJobEntity();
          bj1.setJobId(UUID.randomUUID().toString());
          bj1.setCreationDate(resDate);
          bj1.setPlDataType(this.bodyFormatType);
          bj1.setPlId(hasSaveId);
          bj1.setServNo(servNo);
          bj1.setStoreType(plStoreType);
          bj1.setTrackId(msgId);
          bj1.setIsCompress(isNeedCompress);
          bj1.setPlFlag("RES");
          bj1.setPayload(this.resBodyStr);
          MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj1);
        }
      } else {
        je.updateInstance(loggingConn);
      }
    } catch (Exception e) {
      res = false;
      DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
    } finally {

      DSUtils.close(instPs);

    }

    return res;
  }

}
