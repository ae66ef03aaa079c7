/*
 * Handles the response of an outbound call. It stores any fault text as an error row, saves the
 * response body, decides whether the target system reported success, and queues the results for
 * the outbound and instance records. Only the error row and the body payload use the given
 * connection. The outbound and instance updates are built as OBJobEntity and InstanceJobEntity and
 * placed on the in-memory queue "INST_RES_QUEUE", and a biz-key job may go to "BIZ_KEY_QUEUE". The
 * error id drives both the success status and the error reference, and any exception is logged
 * with logType and returns false.
 */
package com.minedex.dsgc.logging.resolver.impl3;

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
 * 处理inst outbound响应日志的handler
 */
public class InstOBResLoggingResolver extends LoggingResolver3 {

    public InstOBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        /****************** 数据库相关定义   Start ***********************/
        PreparedStatement errorPs = null;

        PreparedStatement bodyPs = null;

        PreparedStatement jobPs = null;
        ResultSet errorRs = null;
        PreparedStatement insertUpdOutboundJob = null;
        /****************** 数据库相关定义    End   ***********************/
        try {
            long logTimeInMillis = getLogTimeInMillis();
            Timestamp logDate = null;
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }

            // 1.处理outBoundError
            String msgId = this.getMsgId();
            // Stays 0 when there is no fault text or no generated key; 0 then means "no error" in
            // the status logic.
            int errorId = 0;

            // Faults are detected from the logFault node text in the raw report data; only
            // non-empty text creates an error row, whose text is the fault followed by the
            // logCustFault and logBD node texts.
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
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
                // The new error row's id is read from the first generated key; if the key result
                // set has no row, errorId stays 0.
                errorRs = errorPs.getGeneratedKeys();
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);
                }
            }


            //保存ResBody
            String servNo = getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            // Unlike in the request resolvers, the response body id is a bare UUID with no suffix,
            // and no header payload is saved.
            String resBodyId = UUID.randomUUID().toString();
            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId
                    , msgId, plStoreType, isNeedCompress, true, "BP");

            // Same biz-key job as for requests, but built from the response body id and flagged
            // "RES".
            if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {//判断是否要进行biz解析
                BizKeyJobEntity bj = new BizKeyJobEntity();
                bj.setJobId(UUID.randomUUID().toString());
                bj.setCreationDate(logDate);
                bj.setPlDataType(this.bodyFormatType);
                bj.setPlId(savedId);
                bj.setServNo(servNo);
                bj.setStoreType(plStoreType);
                bj.setTrackId(msgId);
                bj.setIsCompress(isNeedCompress);
                bj.setPlFlag("RES");
                bj.setPayload(bodyStr);
                MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE",bj);// 存取biz解析任务的队列
            }

            //更新inst状态 与IBBizKey2
            String toSystem = this.getToSystemCode();
            // The validation type for this service and target system decides how success is
            // judged: "DFT" reads fixed node names, and any other value uses configured ones.
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
            String rtnCode = null;
            String rtnMsg = null;
            String systemResCode = "0";
            if ("DFT".equals(validResType)) {// 如果默认的returnCode和returnMsg节点
                // Each value is read from the response body first and falls back to the report
                // variables only when that result is null or empty.
                rtnCode = this.getNodeValueFromBodyStr("returnCode");
                if (rtnCode == null || rtnCode.length() == 0) {
                    rtnCode = this.getNodeValueFromReportVar("returnCode");
                }
                rtnMsg = this.getNodeValueFromBodyStr("returnMsg");
                if (rtnMsg == null || rtnMsg.length() == 0) {
                    rtnMsg = this.getNodeValueFromReportVar("returnMsg");
                }
                // Only "E" and "U" count as failure; any other code, a missing one included, gives
                // "1". Example: rtnCode "S" gives "1", while "E" leaves "0".
                if (!("E".equals(rtnCode) || "U".equals(rtnCode))) {
                    systemResCode = "1";
                }
            } else {// 如果自定义returnCode和returnMsg的节点
                // Element 0 names the node holding the return code and element 1 the expected
                // success value; rtnMsg is not read in this branch and stays null.
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
                if (validResExpr[0] != null) {
                	rtnCode = this.getNodeValueFromBodyStr(validResExpr[0]);
                }
                // Success means the code equals the expected value, or no expected value is set
                // and no code was found. Example: expected "0000" with code "0000" gives "1", and
                // with code "9999" it leaves "0".
                if ((validResExpr[1] == null && rtnCode == null) || (validResExpr[1] != null && validResExpr[1].equals(rtnCode)))  {
                    systemResCode = "1";
                }

            }
            // A recorded fault overrides the return-code check, so any error row forces status
            // "0".
            if (errorId != 0) {
                systemResCode = "0";
            }
            String obId = this.getLogOBid();
            int runtimes = this.getRunTimes();

            // rtnMsg passes through splitSpecifyLengthStr with a limit of 500 before it goes into
            // both queued entities.
            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);
            
            // 把OB更新和实例表的数据加入内存队列中
            // 5.1 组装 OBJobEntity
            OBJobEntity obJE = new OBJobEntity();
            // The outbound update is addressed by getLogOBid, the id the outbound resolver stored
            // with the request, and it also carries msgId and the run count.
            obJE.setObUUID(obId);
            obJE.setResTime(logDate);
            obJE.setStatus(systemResCode);
            obJE.setInvokeResult(rtnCode);
            obJE.setResult(rtnMsg);
            // With store type "NON" no body reference is queued, which matches the NULL references
            // the request resolvers write; errorId below is sent as text, so "no error" arrives as
            // "0".
            obJE.setResBodyLob("NON".equals(plStoreType) ? null : savedId);
            obJE.setErrorLob(errorId+"");
            obJE.setResMsgSize(this.getMsgSizeInByte());
            obJE.setServNO(servNo);
            obJE.setTrackId(msgId);
            obJE.setRunTimes(runtimes);
            // The outbound update is queued before the instance update, on the same queue; nothing
            // in this method waits for either one to be applied.
            MemQueueServer.forceEnqueue("INST_RES_QUEUE", obJE);
            // 5.2 组装 InstanceJobEntity
            InstanceJobEntity instJE = new InstanceJobEntity();
            instJE.setTrackId(msgId);
            instJE.setRunTimes(runtimes);
            // Instance status depends only on whether a fault row was written. bizStatusDtl
            // records target system code, a colon and the status; for example system "SYS" with
            // status "1" gives "SYS:1".
            instJE.setInstStatus(errorId == 0 ? "1" : "0");
            instJE.setBizStatusDtl(toSystem + ":" + systemResCode);
            instJE.setEndTime(logDate);
            instJE.setObLob("NON".equals(plStoreType) ? null : savedId);
            instJE.setResults(rtnMsg);
            instJE.setInvokeResult(rtnCode);
            instJE.setResTime(logDate);
            instJE.setAttribute2(this.getMsgSizeInKB()+"");
            instJE.setAttribute3("INST_OB_RES");
            instJE.setMsgSize(this.getMsgSizeInByte());
            instJE.setBizKey2(this.getBizKey2());
            instJE.setMsgnum1(this.getResMsgNum());
            MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);

        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
        } finally {
            // The error result set is closed before errorPs, the statement that produced it.
            DSUtils.close(errorRs);
            DSUtils.close(errorPs);
            DSUtils.close(bodyPs);
            DSUtils.close(jobPs);
            DSUtils.close(insertUpdOutboundJob);
        }

        return res;
    }


}
