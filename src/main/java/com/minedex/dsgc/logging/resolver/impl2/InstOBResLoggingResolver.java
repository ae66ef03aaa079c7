/*
 * Handles the response to an outbound call. It stores any fault text as an error row, saves the
 * response body, may queue a RES business-key job, and decides from the target system's reply
 * whether the call succeeded. The outcome is sent as two update jobs on INST_RES_QUEUE, one for
 * the outbound record and one for the instance record, instead of being written as SQL here.
 * Failures are logged and returned as false.
 */
package com.minedex.dsgc.logging.resolver.impl2;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.entitys.OBJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * 实例出站应答日志解析器
 *
 */
public class InstOBResLoggingResolver extends LoggingResolver2 {

    public InstOBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }


    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        PreparedStatement errorPs = null;
        PreparedStatement bodyPs = null;
        ResultSet errorRs = null;
        PreparedStatement jobPs = null;
        PreparedStatement insertUpdOutboundJob = null;
        try {
            long logTimeInMillis = getLogTimeInMillis();
            Timestamp logDate = null;
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            String msgId = getMsgId();

            // 判断是否存在error
            int errorId = 0;
            // errorId stays 0 when there is no fault text or no generated key, and later steps
            // read 0 as no error.
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
            // An error row is written only when logFault has text; the custom fault and logBD text
            // are appended after it.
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
                // The first generated key of the error insert becomes errorId.
                errorRs = errorPs.getGeneratedKeys();
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);
                }
            }

            String servNo = getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);

            // The response body is saved under a fresh UUID; savedId, the returned id, is what the
            // queued jobs reference.
            String resBodyId = UUID.randomUUID().toString();
            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId,
                    msgId, plStoreType, isNeedCompress, true, "BP");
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
            String toSystem = getToSystemCode();
            // The result rule is looked up per service and target system; "DFT" reads the
            // returnCode and returnMsg nodes, anything else uses configured node names.
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
            String rtnCode = null;
            String rtnMsg = null;
            String systemResCode = "0";
            if ("DFT".equals(validResType)) {
                // The body is tried first, then the report variables when the body value is null
                // or empty.
                rtnCode = getNodeValueFromBodyStr("returnCode");
                if (rtnCode == null || rtnCode.length() == 0) {
                    rtnCode = getNodeValueFromReportVar("returnCode");
                }
                rtnMsg = getNodeValueFromBodyStr("returnMsg");
                if (rtnMsg == null || rtnMsg.length() == 0) {
                    rtnMsg = getNodeValueFromReportVar("returnMsg");
                }
                // Success unless the code is "E" or "U"; e.g. a missing code gives "1", while "E"
                // leaves "0".
                if (!"E".equals(rtnCode) && !"U".equals(rtnCode)) {
                    systemResCode = "1";
                }
            } else {
                // Element 0 names the node to read and element 1 the expected value; success when
                // both are null-matched or equal, e.g. expected "OK" and node text "OK" gives "1".
                // rtnMsg stays null on this path.
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
                if (validResExpr[0] != null) {
                    rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
                }
                if ((validResExpr[1] == null && rtnCode == null)
                        || (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
                    systemResCode = "1";
                }
            }
            // A recorded fault marks the call failed whatever the return code said.
            if (errorId != 0) {
                systemResCode = "0";
            }
            String obId = getLogOBid();
            int runtimes = getRunTimes();

            // Passed through splitSpecifyLengthStr with 500 once, so both jobs get the same value.
            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);

            // 更新出站表
            OBJobEntity obJE = new OBJobEntity();
            // The outbound update is identified by getLogOBid() and is queued rather than written
            // here.
            obJE.setObUUID(obId);
            obJE.setResTime(logDate);
            obJE.setStatus(systemResCode);
            obJE.setInvokeResult(rtnCode);
            obJE.setResult(rtnMsg);
            // With store type "NON" no body reference is kept.
            obJE.setResBodyLob("NON".equals(plStoreType) ? null : savedId);
            // Stored as text, so no error gives "0".
            obJE.setErrorLob(errorId + "");
            obJE.setResMsgSize(getMsgSizeInByte());
            obJE.setServNO(servNo);
            obJE.setTrackId(msgId);
            obJE.setRunTimes(runtimes);
            MemQueueServer.forceEnqueue("INST_RES_QUEUE",obJE);

            InstanceJobEntity instJE = new InstanceJobEntity();
            instJE.setTrackId(msgId);
            instJE.setRunTimes(runtimes);
            // Instance status depends only on whether a fault was recorded, while the business
            // detail is toSystem:systemResCode, e.g. "S01:1".
            instJE.setInstStatus(errorId == 0 ? "1" : "0");
            instJE.setBizStatusDtl(toSystem + ":" + systemResCode);
            instJE.setEndTime(logDate);
            instJE.setObLob("NON".equals(plStoreType) ? null : savedId);
            instJE.setResults(rtnMsg);
            instJE.setInvokeResult(rtnCode);
            instJE.setResTime(logDate);
            instJE.setAttribute2(getMsgSizeInKB() + "");
            // Tags the instance update with its source.
            instJE.setAttribute3("INST_OB_RES");
            instJE.setMsgSize(getMsgSizeInByte());
            instJE.setBizKey2(getBizKey2());
            instJE.setMsgnum1(getResMsgNum());

            // Both jobs go to INST_RES_QUEUE, the outbound one first.
            MemQueueServer.forceEnqueue("INST_RES_QUEUE",instJE);



        } catch (Exception e) {
            // Any failure is logged and returned as false; steps after it do not run, so neither
            // job is queued if the payload save fails.
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
        } finally {
            DSUtils.close(errorRs);
            DSUtils.close(errorPs);
            DSUtils.close(bodyPs);
            DSUtils.close(jobPs);
            DSUtils.close(insertUpdOutboundJob);
        }
        return res;
    }

}
