/*
 * Resolves a downstream system's response for OB_RES or SOB_RES. startResolver records any fault
 * text as an error row and keeps its generated key, then stores the response payload. It decides
 * whether the downstream call succeeded, using returnCode under the DFT validation type or a
 * configured node and expected value otherwise. It then enqueues an OBJobEntity for the outbound
 * record and an InstanceJobEntity tagged OB_RES, both on INST_RES_QUEUE. Any exception is logged
 * and turns the result into false.
 */
package com.minedex.dsgc.logging.resolver.impl3;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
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

public class OBResLoggingResolver extends LoggingResolver3 {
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
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            String msgId = getMsgId();
            int errorId = 0;

            // Error text here joins only logFault and logCustFault; the generated key becomes
            // errorId and stays 0 when there is no fault.
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
            if (faultText != null && faultText.length() > 0) {
                StringBuilder errorbd = new StringBuilder();
                errorbd.append(faultText);
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));

                errorPs = LoggingDBUtils.getInsertErrorPS(loggingConn);
                errorPs.setString(1, msgId);
                errorPs.setString(2, errorbd.toString());
                errorPs.setTimestamp(3, logDate);
                errorPs.executeUpdate();
                errorRs = errorPs.getGeneratedKeys();
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);
                }
            }

            String servNo = getServNo();
            String plStoreType = "";
            String isNeedCompress = "";
            // Service number "N/A" bypasses the cache with store type "DB" and compress flag "1",
            // as in OBLoggingResolver.
            if ("N/A".equals(servNo)){
                plStoreType = "DB";
                isNeedCompress = "1";
            }else {
                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }
            String resBodyId = UUID.randomUUID().toString();

            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, false, "BP");


            String toSystem = getToSystemCode();
            // The validation type is looked up per service and target system, so one service can
            // judge each downstream system differently.
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);


            String rtnCode = null;
            String rtnMsg = null;
            String systemResCode = "0";   //标识当前访问的下游系统的访问结果

            // Under "DFT", only return codes "E" and "U" mean failure; for example, "S" or a
            // missing code gives "1", while "E" gives "0".
            if ("DFT".equals(validResType)) {
                rtnCode = getNodeValueFromBodyStr("returnCode");
                if (rtnCode == null || rtnCode.length() == 0) {
                    rtnCode = getNodeValueFromReportVar("returnCode");
                }

                rtnMsg = getNodeValueFromBodyStr("returnMsg");
                if (rtnMsg == null || rtnMsg.length() == 0) {
                    rtnMsg = getNodeValueFromReportVar("returnMsg");
                }

                if (!("E".equals(rtnCode) || "U".equals(rtnCode))) {
                    systemResCode = "1";
                }
            } else {
                // validResExpr[0] names the body node holding the result code and validResExpr[1]
                // is the expected value; rtnMsg is never read in this branch and stays null.
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo,toSystem);
                if (validResExpr[0] != null){
                    rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
                }

                // 判断条件：未配置校验值且未取到返回码时，认为下游正常
                //         当下游返回码与配置的值一致时，认为下游正常
                //         除此之外都为异常
                if ((validResExpr[1] == null && rtnCode == null)
                        || (validResExpr[1] != null && validResExpr[1].equals(rtnCode)))systemResCode = "1";
            }
            // A recorded fault row forces the downstream status to "0" whatever the return code
            // said.
            if (errorId != 0 ) systemResCode = "0";

            String obId = getLogOBid();
            int runtimes = getRunTimes();
            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);


            //插入/修改OUTBOUND
            OBJobEntity obJE = new OBJobEntity();
            obJE.setObUUID(obId);
            obJE.setResTime(logDate);
            obJE.setStatus(systemResCode);
            obJE.setInvokeResult(rtnCode);
            obJE.setResult(rtnMsg);
            obJE.setResBodyLob("NON".equals(plStoreType) ? null : savedId);
            // The error reference is errorId as text, so "0" means no fault row.
            obJE.setErrorLob(errorId+"");
            obJE.setResMsgSize(getMsgSizeInByte());
            obJE.setServNO(servNo);
            obJE.setTrackId(msgId);
            obJE.setRunTimes(runtimes);

            // The outbound update and the instance update go to the same queue, INST_RES_QUEUE.
            MemQueueServer.forceEnqueue("INST_RES_QUEUE",obJE);
            //同时更新INST中标记了该下游系统的日志
            InstanceJobEntity instJE = new InstanceJobEntity();
            instJE.setTrackId(msgId);
            instJE.setRunTimes(runtimes);
            // Instance status depends only on errorId, while the downstream verdict goes into
            // bizStatusDtl.
            instJE.setInstStatus(errorId == 0 ? "1" : "0");
            // The entry is "toSystem:status", for example "ERP:1"; a null toSystem becomes
            // "null:1" through string concatenation.
            instJE.setBizStatusDtl(toSystem+":"+systemResCode);
            instJE.setEndTime(logDate);
            instJE.setObLob("NON".equals(plStoreType) ? null : savedId);
            instJE.setResults(rtnMsg);
            instJE.setInvokeResult(rtnCode);
            instJE.setResTime(logDate);
            instJE.setAttribute2(this.getMsgSizeInKB()+"");
            instJE.setAttribute3("OB_RES");

            instJE.setMsgSize(this.getMsgSizeInByte());
            instJE.setBizKey2(this.getBizKey2());
            instJE.setMsgnum1(this.getResMsgNum());

            MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);
        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+logType);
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
