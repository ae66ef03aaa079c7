/*
 * Turns an INST_RES report message into an error row, a stored response payload, optional
 * business-key jobs and a queued instance update. startResolver takes the log time, using the
 * current time when the message carries 0. If fault text is present, it inserts an error row and
 * keeps the generated key. It then saves the payload and reads the return code and message,
 * preferring the body over report variables. It enqueues an InstanceJobEntity on INST_RES_QUEUE.
 * Any exception is logged and makes the method return false, and statements are closed in finally.
 */
package com.minedex.dsgc.logging.resolver.impl3;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

public class InstResLoggingResolver extends LoggingResolver3 {

    public InstResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;

        PreparedStatement errorPs = null;
        PreparedStatement bodyPs = null;
        ResultSet errorRs = null;
        PreparedStatement jobPs = null;
        try {
            long logTimeInMillis = getLogTimeInMillis();
            Timestamp logDate = null;
            // A log time of 0 means the message carried none, so the current time is used for the
            // error row, the biz-key job and the instance times.
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            String msgId = getMsgId();
            int errorId = 0;
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
            // An error row is written only when logFault has text; its body joins the texts of
            // logFault, logCustFault and logBD, in that order.
            if (faultText != null && faultText.length() > 0) {
                StringBuilder errorbd = new StringBuilder();
                errorbd.append(faultText);
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD"));

                errorPs = LoggingDBUtils.getInsertErrorPS(loggingConn);
                errorPs.setString(1, msgId);
                errorPs.setString(2, errorbd.toString());
                errorPs.setTimestamp(3, logDate);
                errorPs.executeUpdate();
                // The generated key becomes errorId; it stays 0 when there is no fault or no key
                // comes back, and 0 is what later marks the instance status as "1".
                errorRs = errorPs.getGeneratedKeys();
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);
                }
            }
            String servNo = getServNo();
            // Store type and compress flag come from the service cache and are passed unchanged to
            // savePayload, the biz-key job and the instance entity.
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            String resBodyId = UUID.randomUUID().toString();
            // The returned id is the payload reference used below; resBodyId is a fresh UUID, so
            // each call stores under a new id.
            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");

            if (savedId != null && savedId.length() > 0 && errorId == 0 // 只有加工成功的BP才需要加工业务关键字
                    && SvcInfoCacheHelper.getIsBizResolve(servNo)) {
                BizKeyJobEntity.insertBizKeyJob(
                        loggingConn,
                        servNo, msgId,
                        savedId, "RES",
                        bodyFormatType,
                        plStoreType, isNeedCompress);
            }
            // This enqueue depends only on the biz-resolve flag, not on savedId or errorId, and
            // carries the body text itself in bodyStr along with the stored payload id and flag
            // "RES".
            if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {
                BizKeyJobEntity bj = new BizKeyJobEntity();
                bj.setJobId(UUID.randomUUID().toString());
                bj.setCreationDate(logDate);
                bj.setPlDataType(bodyFormatType);
                bj.setPlId(savedId);
                bj.setServNo(servNo);
                bj.setStoreType(plStoreType);
                bj.setTrackId(msgId);
                bj.setIsCompress(isNeedCompress);
                bj.setPlFlag("RES");
                bj.setPayload(bodyStr);
                MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);

            }

            // Each of returnCode and returnMsg is read from the body first; report variables are
            // tried only when the body gives null or an empty string.
            String rtnCode = getNodeValueFromBodyStr("returnCode");
            if (rtnCode == null || rtnCode.length() == 0) {
                rtnCode = getNodeValueFromReportVar("returnCode");
            }

            String rtnMsg = getNodeValueFromBodyStr("returnMsg");
            if (rtnMsg == null || rtnMsg.length() == 0) {
                rtnMsg = getNodeValueFromReportVar("returnMsg");
            }
            // When the UTF-8 form exceeds 500 bytes, only the first 497 bytes are kept and decoded
            // again; for example, a 600-byte message becomes a 497-byte one.
            if(rtnMsg!=null) {
                byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
                if (rtnMsgBArray.length > 500) {
                    byte[] subArray = new byte[497];
                    for (int i = 0; i < 497; i++) {
                        subArray[i] = rtnMsgBArray[i];
                    }
                    rtnMsg = new String(subArray, "UTF-8");
                }
            }
            int runtimes = getRunTimes();
            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);

            InstanceJobEntity instJE = new InstanceJobEntity();
            instJE.setTrackId(msgId);
            instJE.setRunTimes(runtimes);
            // Instance status is "1" when no error row id was obtained and "0" otherwise.
            instJE.setInstStatus(errorId == 0 ? "1" : "0");
            instJE.setBizStatusDtl(null);
            instJE.setEndTime(logDate);
            // With store type "NON" no payload reference is recorded; otherwise the saved payload
            // id is used.
            instJE.setObLob("NON".equals(plStoreType) ? null : savedId);
            instJE.setResults(rtnMsg);
            instJE.setInvokeResult(rtnCode);
            instJE.setResTime(logDate);
            instJE.setAttribute2(this.getMsgSizeInKB()+"");
            // attribute2 holds the message size in KB as text, and attribute3 tags the update with
            // this log type.
            instJE.setAttribute3("INST_RES");
            instJE.setMsgSize(this.getMsgSizeInByte());

            instJE.setBizKey2(this.getBizKey2());
            instJE.setMsgnum1(this.getResMsgNum());

            // The instance update is only queued here, so a true result means the message was
            // resolved and enqueued, not that the instance row has been written.
            MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);
        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+logType);
        } finally {
            DSUtils.close(errorRs);
            DSUtils.close(errorPs);
            DSUtils.close(bodyPs);
            DSUtils.close(jobPs);
        }
        return res;
    }
}
