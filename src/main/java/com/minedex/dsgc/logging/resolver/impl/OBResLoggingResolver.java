/*
 * Turns an outbound response report into log records. It stores any reported fault and reads back
 * the fault's generated id, then saves the response body payload. It decides a business success
 * flag from the return code, then enqueues an outbound job entity and an instance entity onto the
 * same in-memory queue. The fault id and the saved payload id go into both entities, and a
 * recorded fault forces the status to failure. All database writes use the caller's connection,
 * and any exception is logged and makes the method return false.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.entitys.OBJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingConstants;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * The type OBRes logging resolver.
 */
public class OBResLoggingResolver extends LoggingResolver0 {

  /**
   * Instantiates a new Ob res logging resolver.
   *
   * @param rptMsg  the rpt msg
   * @param logType the log type
   */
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

    try {

      long logTimeInMillis = getLogTimeInMillis();
      Timestamp logDate = null;
      // A log time of 0 is treated as absent and replaced by the current time, so both entities
      // always get a non-null timestamp.
      if (logTimeInMillis == 0) {
        logDate = new Timestamp(System.currentTimeMillis());
      } else {
        logDate = new Timestamp(logTimeInMillis);
      }

      String msgId = getMsgId();

      int errorId = 0;

      String faultText = DomXmlUtils
          .getNodeTextBySubString(rptMsg.getDataValue(), "logFault");

      // A fault row is written only when the logFault text is non-empty; the custom fault text is
      // appended directly after it, with no separator.
      if (faultText != null && faultText.length() > 0) {
        StringBuilder errorbd = new StringBuilder();
        errorbd.append(faultText);
        errorbd.append(
            DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
        errorPs = LoggingDBUtils.getInsertErrorPS(loggingConn);
        errorPs.setString(1, msgId);
        errorPs.setString(2, errorbd.toString());
        errorPs.setTimestamp(3, logDate);
        errorPs.executeUpdate();

        errorRs = errorPs.getGeneratedKeys();
        // If the driver returns no generated key, errorId stays 0, which the rest of the method
        // reads as "no fault".
        if (errorRs.next()) {
          errorId = errorRs.getInt(1);
        }
      }

      String servNo = getServNo();
      String plStoreType = "";
      String isNeedCompress = "";
      // The service number "N/A" skips the cache lookup and forces database storage with
      // compression flag "1".
      if ("N/A".equals(servNo)) {
        plStoreType = "DB";
        isNeedCompress = "1";
      } else {
        plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
        isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
      }

      //保存body
      String resBodyId = UUID.randomUUID().toString();
      // The returned id, not resBodyId, is what both entities later reference as the response body
      // lob.
      String savedId = this.savePayload(loggingConn, servNo, logTimeInMillis,
          resBodyId, msgId,
          plStoreType, isNeedCompress, false, "BP");

      String toSystem = getToSystemCode();

      String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
      String rtnCode = null;
      String rtnMsg = null;
      // 结果状态码，0 失败  1 成功
      String systemResCode = "0";
      // With result type DFT the return code comes from the default node, falling back to the
      // ReturnCode report variable; otherwise the configured node name and expected value decide
      // success.
      if ("DFT".equals(validResType)) {
        System.out.println("OB_RES");
        rtnCode = this.getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNCODE);
        rtnMsg = getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNMSG);
        System.out.println("OB_RES-配置--rtnCode->"+rtnCode+" rtnMsg->"+rtnMsg);
        if (rtnCode == null || rtnCode.length() == 0) {
          rtnCode = this.getNodeValueFromReportVar("ReturnCode");
        }

        System.out.println("解析结果1--rtnCode->"+rtnCode);
        // A null code counts as success, while an empty code does not. Otherwise the code plus a
        // trailing comma is searched for in NODE_RESDFT_SUCCESS, so code "00" succeeds only if
        // that string contains "00,".
        if (rtnCode == null || (rtnCode.length() > 0 && LoggingConstants.NODE_RESDFT_SUCCESS
            .contains(rtnCode + ","))) {
          systemResCode = "1";
        }

        System.out.println("解析结果2--rtnCode->"+rtnCode+" systemResCode->"+systemResCode);
      } else {
        String[] validResExpr  = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
        System.out.println("配置--validResExpr->"+validResExpr);
        if (validResExpr[0] != null) {
          rtnCode = this.getNodeValueFromBodyStr(validResExpr[0]);
        }
        System.out.println("解析结果1--rtnCode->"+rtnCode);

        // Success requires either no expected value and no code found, or a code exactly equal to
        // the expected value. For example, expected "0" with code "0" gives "1", but expected "0"
        // with code null gives "0".
        if ((validResExpr[1] == null && rtnCode == null)
            || ((validResExpr[1] != null) && validResExpr[1].equals(rtnCode))) {
          systemResCode = "1";
        }

        System.out.println("解析结果2--rtnCode->"+rtnCode+" systemResCode->"+systemResCode);
      }
      if (rtnMsg == null || rtnMsg.length() == 0) {
        rtnMsg = getNodeValueFromReportVar("ReturnMsg");
      }

      // A stored fault overrides any business success found above.
      if (errorId != 0) {
        systemResCode = "0";
      }

      String obId = this.getLogOBid();
      int runtimes = this.getRunTimes();

      rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);
      OBJobEntity obJE = new OBJobEntity();
      obJE.setObUUID(obId);
      obJE.setResTime(logDate);
      obJE.setStatus(systemResCode);
      obJE.setInvokeResult(rtnCode);
      obJE.setResult(rtnMsg);
      // With store type NON the entity carries no body reference.
      obJE.setResBodyLob("NON".equals(plStoreType) ? null : savedId);
      obJE.setErrorLob(errorId + "");
      obJE.setResMsgSize(this.getMsgSizeInByte());
      obJE.setServNO(servNo);
      obJE.setTrackId(msgId);
      obJE.setRunTimes(runtimes);

      MemQueueServer.forceEnqueue("INST_RES_QUEUE", obJE);

      InstanceJobEntity instJE = new InstanceJobEntity();
      instJE.setTrackId(msgId);
      instJE.setRunTimes(runtimes);
      // Instance status reflects only the fault, while bizStatusDtl pairs the target system with
      // the business flag, e.g. "SYS1:0" when the code check failed.
      instJE.setInstStatus((errorId == 0) ? "1" : "0");
      instJE.setBizStatusDtl(toSystem+":"+systemResCode);
      instJE.setEndTime(logDate);
      instJE.setObLob("NON".equals(plStoreType) ? null : savedId);
      instJE.setResults(rtnMsg);
      instJE.setInvokeResult(rtnCode);
      instJE.setResTime(logDate);
      instJE.setAttribute2(this.getMsgSizeInKB() + "");
      instJE.setAttribute3("OB_RES");
      instJE.setMsgSize(this.getMsgSizeInByte());
      instJE.setBizKey2(this.getBizKey2());
      instJE.setMsgnum1(this.getResMsgNum());
      MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);

    } catch (Exception e) {
      res = false;
      DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
    } finally {
      DSUtils.close(errorRs);
      DSUtils.close(errorPs);
      DSUtils.close(insertUpdOutboundJob);
      DSUtils.close(bodyPs);
      DSUtils.close(jobPs);

    }

    return res;
  }


}
