/*
 * Records the response to an outbound call. It stores any reported fault as an error row, saves
 * the response body, and decides whether the target system's answer counts as success. It then
 * queues two records on INST_RES_QUEUE, one for the outbound call and one for the instance. The
 * success rule is set per service and target system in the service cache: either the default
 * resultType check or a configured node with an expected value. A stored fault always forces the
 * success flag to "0".
 */
package com.minedex.dsgc.logging.resolver.impl1;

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
        try {

            long logTimeInMillis = getLogTimeInMillis();
            Timestamp logDate = null;
            if(logTimeInMillis == 0){
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            //trackid
            String msgId = getMsgId();
            
            // Set from the generated key of the error insert; unlike INST_RES, the stored text is
            // logFault plus logCustFault only, without logBD.
            int errorId = 0;

            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");

            if (faultText != null && faultText.length() > 0) {

                // 保存错误信息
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
            // An unresolved service number skips the cache and uses DB storage with compression
            // flag "1".
            if("N/A".equals(servNo)){
                plStoreType = "DB";
                isNeedCompress = "1";
            } else {
                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }

            String resBodyId = UUID.randomUUID().toString();
            //保存响应报文体
            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType,isNeedCompress,false,"BP");

            String toSystem = getToSystemCode();
            // Selects which success rule below applies for this service and target system.
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo,toSystem);

            String rtnCode = null;
            String rtnMsg = null;

            // Defaults to "0" (failure); only a matching rule below sets "1".
            String systemResCode = "0";

            // rtnMsg merges resultCode and resultMessage, e.g. "E01" and "timeout" give
            // "E01:timeout"; success needs resultType to be exactly "0".
            if ("DFT".equals(validResType)) {
                rtnCode = getNodeValueFromBodyStr("resultType");
                rtnMsg = getNodeValueFromBodyStr("resultMessage");
                String rtnMsg1 = getNodeValueFromBodyStr("resultCode");

                if (rtnMsg != null && rtnMsg.length() > 0) {
                    if (rtnMsg1 != null && rtnMsg1.length() > 0)
                        rtnMsg = rtnMsg1 + ":" + rtnMsg;
                } else {
                    if (rtnMsg1 != null && rtnMsg1.length() > 0)
                        rtnMsg = rtnMsg1;
                }
                if ("0".equals(rtnCode)) {
                    systemResCode = "1";
                }

            } else {

                // Element 0 names the body node that holds the result code and element 1 is its
                // success value, so the array needs at least two entries. Example:
                // {"retCode","00"} with retCode 00 in the body gives "1"; both entries null gives
                // "1" because no code is read. rtnMsg stays null in this branch.
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo,toSystem);

                if (validResExpr[0] != null) {
                    rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
                }
                if ((validResExpr[1] == null && rtnCode == null) || (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
                    systemResCode = "1";
                }
            }

            // A stored fault overrides whatever the result rule decided.
            if (errorId != 0)
                systemResCode = "0";

            // This is the same getLogOBid value that OBLoggingResolver binds as parameter 15 of
            // the outbound insert.
            String obId = getLogOBid();
            int runtimes = getRunTimes();

            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg,500);
            // errorLob carries the error id as text, "0" when no fault was stored; resBodyLob is
            // null for store type "NON".
            OBJobEntity obJE = new OBJobEntity();
            obJE.setObUUID(obId);
            obJE.setResTime(logDate);
            obJE.setStatus(systemResCode);
            obJE.setInvokeResult(rtnCode);
            obJE.setResult(rtnMsg);
            obJE.setResBodyLob("NON".equals(plStoreType) ? null:savedId);
            obJE.setErrorLob(errorId+"");
            obJE.setResMsgSize(getMsgSizeInByte());
            obJE.setServNO(servNo);
            obJE.setTrackId(msgId);
            obJE.setRunTimes(runtimes);

            MemQueueServer.forceEnqueue("INST_RES_QUEUE",obJE);

            // instStatus depends only on whether a fault was stored, while bizStatusDtl records
            // the target system and its success flag, e.g. "SYS1:1".
            InstanceJobEntity instJE = new InstanceJobEntity();
            instJE.setTrackId(msgId);
            instJE.setRunTimes(runtimes);
            instJE.setInstStatus(errorId==0?"1":"0");
            instJE.setBizStatusDtl(toSystem+":"+systemResCode);
            instJE.setEndTime(logDate);
            instJE.setObLob("NON".equals(plStoreType) ? null:savedId);
            instJE.setResults(rtnMsg);
            instJE.setInvokeResult(rtnCode);
            instJE.setResTime(logDate);
            instJE.setAttribute2(getMsgSizeInKB()+"");
            instJE.setAttribute3("OB_RES");
            instJE.setMsgSize(getMsgSizeInByte());
            instJE.setBizKey2(getBizKey2());
            instJE.setMsgnum1(getResMsgNum());

            MemQueueServer.forceEnqueue("INST_RES_QUEUE",instJE);
        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e,
                    "failed to resolve : " + logType);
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
