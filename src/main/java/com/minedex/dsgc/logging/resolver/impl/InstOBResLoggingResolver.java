/*
 * Records the response leg of an outbound call inside an instance. It writes any fault text as an
 * error row, saves the response payload and, for services flagged for business resolution, queues
 * the payload for business-key work. It then decides whether the target system answered
 * successfully, using either the default return-code node or a node and expected value configured
 * per service and target system. The outcome goes into an outbound job entity and an instance job
 * entity, both handed to INST_RES_QUEUE. Any exception makes startResolver return false after
 * logging against logType.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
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

public class InstOBResLoggingResolver extends LoggingResolver0 {
    public InstOBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);

    }

    /**
     * Runs the steps in order on the given connection; the statements and result set declared here
     * are closed in finally whether or not a step fails.
     */
    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        //语句备用
        PreparedStatement errorPs = null;
        PreparedStatement bodyPs = null;
        ResultSet errorRs = null;
        PreparedStatement jobPs = null;
        PreparedStatement insertUpdOutboundJob = null;
        try {
            // A log time of 0 falls back to the current time for logDate.
            long logTimeInMillis = getLogTimeInMillis();
            Timestamp logDate = null;
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            // msgId is the track id shared by the error row, the saved payload and every entity
            // built below.
            String msgId = getMsgId();
            int errorId = 0;

            //写入错误
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
            // Only a non-empty logFault node triggers the error insert; errorbd then joins it with
            // the logCustFault and logBD text, with no separator between them.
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
                // errorId takes the first generated key; if none is returned it stays 0, and every
                // later check then treats the response as fault-free.
                errorRs = errorPs.getGeneratedKeys();
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);
                }
            }
            String servNo = getServNo();
            //0 获取配置参数
            //0_1 获取储存方式、压缩方式
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            //1 写入报文
            //1_1 插入报文记录并拿到主键id
            String resBodyId = UUID.randomUUID().toString();
            // resBodyId is a fresh UUID, but later entities reference savedId, the value
            // savePayload returns.
            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");
            //2 写job表数据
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
            //3 获取有效业务返回判断方式
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
            String rtnCode = null;
            String rtnMsg = null;
            String systemResCode = "0";
            // DFT uses the fixed default return-code and return-message nodes of the body, falling
            // back to the ReturnCode report variable when the body gives no code.
            if ("DFT".equals(validResType)) {
                //获取rtnCode,rtnMsg
                rtnCode = this.getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNCODE);
                rtnMsg = this.getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNMSG);
                if (rtnCode == null || rtnCode.length() == 0) {
                    rtnCode = this.getNodeValueFromReportVar("ReturnCode");
                }
                // Success when rtnCode is still null or when rtnCode followed by a comma occurs in
                // NODE_RESDFT_SUCCESS; an empty code stays "0". For example, code "00" counts as
                // success only if "00," appears in that list.
                if (rtnCode == null || (rtnCode.length() > 0 && LoggingConstants.NODE_RESDFT_SUCCESS.indexOf(rtnCode + ",") != -1)) {
                    systemResCode = "1";
                }
            } else {
                //业务返回判断类型:XPATH:value
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
                if (validResExpr[0] != null) {
                    rtnCode = this.getNodeValueFromBodyStr(validResExpr[0]);
                }
                // Success when neither an expected value nor a node value exists, or when they are
                // equal; e.g. expected "OK" with body value "OK" gives "1", while a null body
                // value gives "0".
                if ((validResExpr[1] == null && rtnCode == null)
                        || (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
                    systemResCode = "1";
                }
            }
            //尝试从reportVar中获取returnMsg
            if (rtnMsg == null || rtnMsg.length() == 0) {
                rtnMsg = this.getNodeValueFromReportVar("ReturnMsg");
            }
            // A recorded fault overrides any business success decision.
            if (errorId != 0) {
                systemResCode = "0";
            }
            String obId = getLogOBid();
            int runtimes = getRunTimes();
            // The message is passed through splitSpecifyLengthStr with limit 500 before it is
            // stored in both entities.
            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);
            //4 写出站返回作业
            OBJobEntity obJE = new OBJobEntity();
            obJE.setObUUID(obId);
            obJE.setResTime(logDate);
            obJE.setStatus(systemResCode);
            obJE.setInvokeResult(rtnCode);
            obJE.setResult(rtnMsg);
            // Store type NON keeps no payload reference, so the body LOB id is null.
            obJE.setResBodyLob("NON".equals(plStoreType) ? null : savedId);
            // The error reference is stored as text and is "0" when no error row key was obtained.
            obJE.setErrorLob(errorId + "");
            obJE.setResMsgSize(this.getMsgSizeInByte());
            obJE.setServNO(servNo);
            obJE.setTrackId(msgId);
            obJE.setRunTimes(runtimes);
            // The outbound job is enqueued before the instance job, on the same queue.
            MemQueueServer.forceEnqueue("INST_RES_QUEUE", obJE);
            //5 更新实例作业
            InstanceJobEntity instJE = new InstanceJobEntity();
            instJE.setTrackId(msgId);
            instJE.setRunTimes(runtimes);
            // Instance status depends only on the fault row, while bizStatusDtl pairs target
            // system and business result; e.g. toSystem "SYSA" with success gives "SYSA:1".
            instJE.setInstStatus(errorId == 0 ? "1" : "0");
            instJE.setBizStatusDtl(toSystem + ":" + systemResCode);
            instJE.setEndTime(logDate);
            instJE.setObLob("NON".equals(plStoreType) ? null : savedId);
            instJE.setResults(rtnMsg);
            instJE.setInvokeResult(rtnCode);
            instJE.setResTime(logDate);
            instJE.setAttribute2(getMsgSizeInKB() + "");
            // attribute3 tags the instance update with the kind of report that produced it.
            instJE.setAttribute3("INST_OB_RES");
            instJE.setMsgSize(getMsgSizeInByte());
            instJE.setBizKey2(getBizKey2());
            instJE.setMsgnum1(getResMsgNum());
            MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);
        } catch (Exception e) {
            // Entities already enqueued before a failure remain queued; only the returned flag
            // signals the failure.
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
