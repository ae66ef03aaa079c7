/*
 * Records an instance response: it stores any reported fault as an error row, saves the response
 * body as a payload, and optionally queues the raw body for business-key extraction. It then
 * builds an instance record from the result nodes of the body and queues it on INST_RES_QUEUE, so
 * the instance row is not written in this call. The error insert has to run first because its
 * generated key decides the instance status. Any exception is logged and turned into a false
 * return.
 */
package com.minedex.dsgc.logging.resolver.impl1;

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

public class InstResLoggingResolver extends LoggingResolver1 {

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
            // A log time of 0 means the report carried none; logDate then falls back to the
            // current time, while savePayload below still receives the raw 0.
            if(logTimeInMillis == 0){
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            //trackid
            String msgId = getMsgId();
            // Stays 0 unless an error row is written and its generated key is returned; 0 later
            // marks the instance as successful with status "1".
            int errorId = 0;

            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");

            // Only a non-empty logFault node triggers the error insert; the stored text is
            // logFault, logCustFault and logBD joined in that order.
            if(faultText!=null&&faultText.length()>0){

                // 保存错误信息
                StringBuilder errorbd = new StringBuilder();
                errorbd.append(faultText);
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD"));

                errorPs = LoggingDBUtils.getInsertErrorPS(loggingConn);
                errorPs.setString(1, msgId);
                errorPs.setString(2, errorbd.toString());
                errorPs.setTimestamp(3, logDate);
                errorPs.executeUpdate();
                // The generated key of the error row becomes errorId, which is the only input to
                // the success flag below.
                errorRs = errorPs.getGeneratedKeys();
                if(errorRs.next()){
                    errorId = errorRs.getInt(1);
                }

            }

            String servNo = getServNo();

            // Store type and compression flag come from the per-service cache; a store type of
            // "NON" later leaves obLob null.
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            String resBodyId = UUID.randomUUID().toString();
            //保存响应报文体
            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType,isNeedCompress,true,"BP");

            //客户业务数据
            if(SvcInfoCacheHelper.getIsBizResolve(servNo)){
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
                MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE",bj);
            }

            String rtnCode = getNodeValueFromBodyStr("resultType");
            String rtnMsg = getNodeValueFromBodyStr("resultMessage");
            String rtnMsg1 = getNodeValueFromBodyStr("resultCode");

            // resultCode is prefixed to resultMessage when both are present, e.g. "E01" and
            // "timeout" give "E01:timeout"; with only a code the message is "E01", and with
            // neither it stays as read.
            if(rtnMsg!=null&&rtnMsg.length()>0){
                if(rtnMsg1!=null&&rtnMsg1.length()>0)
                    rtnMsg = rtnMsg1 + ":" + rtnMsg;
            }else{
                if(rtnMsg1!=null&&rtnMsg1.length()>0)
                    rtnMsg = rtnMsg1;
            }

            // A message whose UTF-8 encoding exceeds 500 bytes keeps only its first 497 bytes;
            // e.g. a 600-byte message is cut to 497 bytes and decoded back.
            if(rtnMsg!=null){
                byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
                if(rtnMsgBArray.length>500){
                    byte[] subArray = new byte[497];
                    for(int i=0;i<497;i++){
                        subArray[i] = rtnMsgBArray[i];
                    }
                    rtnMsg = new String(subArray,"UTF-8");
                }
            }



            int runtimes = getRunTimes();
            // The message is then passed through splitSpecifyLengthStr with a limit of 500.
            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg,500);

            // The record carries the success flag, response time, saved body id, result text,
            // sizes and the transID business key.
            InstanceJobEntity instJE = new InstanceJobEntity();
            instJE.setTrackId(msgId);
            instJE.setRunTimes(runtimes);
            instJE.setInstStatus(errorId==0?"1":"0");
            instJE.setBizStatusDtl(null);
            instJE.setEndTime(logDate);
            instJE.setObLob("NON".equals(plStoreType) ? null:savedId);
            instJE.setResults(rtnMsg);
            instJE.setInvokeResult(rtnCode);
            instJE.setResTime(logDate);
            instJE.setAttribute2(getMsgSizeInKB()+"");
            instJE.setAttribute3("INST_RES");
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
            DSUtils.close(bodyPs);
            DSUtils.close(jobPs);
        }
        return res;
    }


}
