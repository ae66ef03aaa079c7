/*
 * Records the response of a whole instance: it writes fault text as an error row, saves the
 * response payload, optionally queues it for business-key resolution and enqueues one instance job
 * entity on INST_RES_QUEUE. Unlike the outbound-response resolver it makes no per-system success
 * decision; return code and message come from the default body nodes, with report-variable
 * fallbacks, and are stored as found. Instance status depends only on whether an error row key was
 * obtained. Any exception is logged against logType and makes startResolver return false.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingConstants;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

public class InstResLoggingResolver extends LoggingResolver0 {
    public InstResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        //语句备用
        PreparedStatement errorPs = null;
        PreparedStatement bodyPs = null;
        ResultSet errorRs = null;
        PreparedStatement jobPs = null;
        try {
            //0 获取时间， id。
            long logTimeInMillis = getLogTimeInMillis();

            Timestamp logDate = null;
            // A log time of 0 means the report carried none, so the current time is used.
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            String msgId = getMsgId();
            int errorId = 0;
            //1 写入错误
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
            // Only a non-empty logFault node writes an error row; its text is logFault,
            // logCustFault and logBD joined with no separator.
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
                errorRs = errorPs.getGeneratedKeys();
                // errorId stays 0 when no generated key comes back, which later marks the instance
                // as fault-free.
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);
                }
            }
            String servNo = getServNo();
            //2 获取配置参数
            //2_1 获取储存方式、压缩方式
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            //3 写入报文
            //3_1 插入报文记录并拿到主键id
            String resBodyId = UUID.randomUUID().toString();
            // Later references use savedId, the value savePayload returns, not resBodyId.
            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");
            //4 写job表数据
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
            System.out.println("INST_RES");
            String rtnCode = this.getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNCODE);
            String rtnMsg = this.getNodeValueFromBodyStr(LoggingConstants.NODE_RESDFT_RTNMSG);
            System.out.println("INST_RES-配置--rtnCode->" + rtnCode + " rtnMsg->" + rtnMsg);
            // An empty or missing body code or message falls back to the ReturnCode or ReturnMsg
            // report variable.
            if (rtnCode == null || rtnCode.length() == 0)
                rtnCode = this.getNodeValueFromReportVar("ReturnCode");
            if (rtnMsg == null || rtnMsg.length() == 0)
                rtnMsg = this.getNodeValueFromReportVar("ReturnMsg");
            int runtimes = getRunTimes();
            // The message is passed through splitSpecifyLengthStr with limit 500 before storing.
            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);
            //5 更新实例作业
            InstanceJobEntity instJE = new InstanceJobEntity();
            instJE.setTrackId(msgId);
            instJE.setRunTimes(runtimes);
            instJE.setInstStatus(errorId == 0 ? "1" : "0");
            // No target-system business status is derived for a whole-instance response, so this
            // detail is left null.
            instJE.setBizStatusDtl(null);
            instJE.setEndTime(logDate);
            // Store type NON keeps no payload reference.
            instJE.setObLob("NON".equals(plStoreType) ? null : savedId);
            instJE.setResults(rtnMsg);
            instJE.setInvokeResult(rtnCode);
            instJE.setResTime(logDate);
            instJE.setAttribute2(getMsgSizeInKB() + "");
            // attribute3 records that an INST_RES report produced this update.
            instJE.setAttribute3("INST_RES");
            instJE.setMsgSize(getMsgSizeInByte());
            instJE.setBizKey2(getBizKey2());
            instJE.setMsgnum1(getResMsgNum());
            MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);
        } catch (Exception e) {
            // Entities enqueued before a failure stay queued; only the returned flag reports it.
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
        } finally {
            DSUtils.close(errorRs);
            DSUtils.close(errorPs);
            DSUtils.close(bodyPs);
            DSUtils.close(jobPs);
        }
        return res;
    }
}
