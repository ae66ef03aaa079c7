/*
 * Records the response of an outbound call made under an instance. It sets a business result code
 * from the response, and then it either inserts the full instance row (first run) or updates the
 * existing one (later runs). It then saves the header, body and response payloads, queues
 * business-key parsing jobs on the first run only, and inserts one outbound row. Message values
 * come from the inherited getters and fields of LoggingResolver0. Every step writes through the
 * caller's connection, and the ids created here (ibId, the ObLob UUID and the saved payload ids)
 * link the instance, payload and outbound rows together.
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

public class V1InstOBLoggingResolver extends LoggingResolver0 {

    public V1InstOBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    /**
     * Returns true only when every step finishes without an exception. Any exception is logged
     * under the log type and makes the method return false. Both statements are closed in finally
     * whether or not they were used, and the connection itself is left open for the caller.
     */
    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        PreparedStatement instPs = null;
        PreparedStatement insertOBPs = null;
        try {
            String msgId = getMsgId();
            long logTimeInMillis = getLogTimeInMillis();

            Timestamp reqTime = getLogTimeStamp(logTimeInMillis);
            String servNo = getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            String token = getToken();
            String servName = SvcInfoCacheHelper.getServName(servNo);
            String reqFrom = getReqFrom();
            String clientIp = getClientIP();
            String serverName = getServerName();
            Timestamp resDate = getLogTimeStamp(getResLogTimeInMillis());
            double reqMsgSize = getMsgSizeInKB();
            double resMsgSize = getResMsgSizeInKB();

            // Runs before the result code is worked out, because a non-zero errorId later forces
            // systemResCode and the instance status to "0".
            int errorId = saveFaultInfo(loggingConn, reqTime, msgId);

            String toSystem = getToSystemCode();

            //校验响应结果
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);

            String rtnCode = null;
            String rtnMsg = null;
            // "1" means the target system reported success and "0" means it did not. Each branch
            // below may switch this to "1", and a recorded fault can switch it back.
            String systemResCode = "0";
            // DFT reads the code and message from the default response nodes, and falls back to
            // the ReturnCode report variable when the code is null or empty. A null code counts as
            // success. An empty code does not, because of the length check. A non-empty code
            // succeeds only if the success list contains it followed by a comma: "00" matches when
            // NODE_RESDFT_SUCCESS contains "00,".
            if ("DFT".equals(validResType)) {
                rtnCode = getNodeValueFromResBodyStr(LoggingConstants.NODE_RESDFT_RTNCODE);
                rtnMsg = getNodeValueFromResBodyStr(LoggingConstants.NODE_RESDFT_RTNMSG);
                if (rtnCode == null || rtnCode.length() == 0){
                    rtnCode = getNodeValueFromResReportVar("ReturnCode");
                }
                if (rtnCode == null || (rtnCode.length() > 0 && LoggingConstants.NODE_RESDFT_SUCCESS.indexOf(rtnCode+",") != -1)) {
                    systemResCode = "1";
                }
            } else {
                // Element 0 is the node to read and element 1 is the expected value. Both null
                // counts as success, and so does an expected value equal to the node's value. A
                // non-null expected value against a null code fails. rtnMsg is never set in this
                // branch, so it always falls back to the ReturnMsg variable below.
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
                if (validResExpr[0] != null) {
                    rtnCode = getNodeValueFromResBodyStr(validResExpr[0]);
                }
                if ((validResExpr[1] == null && rtnCode == null)
                        || (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
                    systemResCode = "1";
                }
            }
            if (rtnMsg == null || rtnMsg.length() == 0) {
                rtnMsg = getNodeValueFromResReportVar("ReturnMsg");
            }


            // A saved fault overrides a successful business check.
            if (errorId != 0) {
                systemResCode = "0";
            }

            InstanceJobEntity je = new InstanceJobEntity();
            je.setTrackId(msgId);
            je.setRunTimes(getRunTimes());
            je.setInstStatus(errorId == 0 ? "1" : "0");
            je.setBizStatusDtl(toSystem + ":" + systemResCode);
            je.setEndTime(resDate);
            // When payloads are stored, this fresh UUID becomes the response payload id. It is
            // passed to saveResPayload and bound as parameter 33 of the instance insert, so both
            // point to the same stored response.
            je.setObLob("NON".equals(plStoreType) ? null : UUID.randomUUID().toString());
            je.setInvokeResult(rtnCode);
            je.setResults(CommonUtils.splitSpecifyLengthStr(rtnMsg, 500));
            je.setResTime(resDate);
            // The byte size comes from an inherited field, while attribute2 keeps the KB size as
            // text.
            je.setMsgSize(resMsgSizeInByte);
            je.setAttribute2(resMsgSize+"");
            je.setAttribute3("INST_OB_RES");
            je.setBizKey2(getBizKey2InRes());
            je.setMsgnum1(getReqMsgNum());


            // ibId is bound as the instance's payload reference, and with the suffixes "RH" and
            // "RB" it also names the header and body payloads saved below.
            String ibId = UUID.randomUUID().toString();

            // A first run inserts the whole instance row, including the response columns filled
            // from je. A retry only updates the row already written, through je.updateInstance.
            if (1 == je.getRunTimes()) {
                instPs = LoggingDBUtils.getV1SQLPreparedStatement(loggingConn,"SQL_V1_INST_INSERT");
                instPs.setString(1, msgId);
                instPs.setString(2, token);
                instPs.setString(3, servNo);
                instPs.setString(4, servName);
                instPs.setString(5, rptMsg.getInboundOperation());
                instPs.setString(6, reqFrom);
                instPs.setString(7, clientIp);
                instPs.setTimestamp(8, reqTime);
                instPs.setLong(9, logTimeInMillis);
                // With store type "NON" no payload is kept, so the reference column is null.
                if ("NON".equals(plStoreType)) {
                    instPs.setNull(10, Types.NULL);
                } else {
                    instPs.setString(10, ibId);
                }
                instPs.setString(11, serverName);
                instPs.setString(12, isNeedCompress);
                instPs.setString(13, plStoreType);
                instPs.setLong(14, getReqMsgNum());
                // Binds the larger of the two KB sizes: a request of 2.5 and a response of 4.0
                // binds 4.0.
                instPs.setDouble(15, reqMsgSize > resMsgSize ? reqMsgSize : resMsgSize);
                instPs.setTimestamp(16, reqTime);
                instPs.setDouble(17, reqMsgSize);
                instPs.setString(18, getBizKey1());
                instPs.setString(19, getContentType());
                instPs.setString(20, getAccessUser());
                instPs.setString(21, getHttpOperation());
                instPs.setString(22,CommonUtils.splitSpecifyLengthStr(getUrlParams(),500));
                instPs.setString(23,rptMsg.getInboundServiceUri());
                instPs.setString(24,getBizType());
                instPs.setString(25,getExtraAttr1());
                instPs.setString(26,getExtraAttr2());
                instPs.setString(27,getExtraAttr3());
                instPs.setString(28,getOtherUserHeaders());
                instPs.setString(29,getSoapHeaderLogHeaders());
                instPs.setTimestamp(30, resDate);
                instPs.setString(31, je.getInstStatus());
                instPs.setTimestamp(32, resDate);
                instPs.setString(33, je.getObLob());
                instPs.setString(34, rtnCode);
                instPs.setString(35, je.getResults());
                instPs.setDouble(36, resMsgSize);
                instPs.setString(37, je.getBizKey2());
                instPs.setLong(38, je.getMsgnum1());
                instPs.setString(39, systemResCode);
                instPs.setString(40, je.getBizStatusDtl());
                instPs.executeUpdate();
            } else {
                je.updateInstance(loggingConn);
            }


            // The third argument is the payload id, and each call returns the id to link. The
            // header and body ids feed parameters 11 and 10 of the outbound insert, and the
            // response id feeds parameter 22.
            String rhId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH", msgId, plStoreType, isNeedCompress, false, "HP");
            String rbId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB", msgId, plStoreType, isNeedCompress, true, "BP");
            String saveId = saveResPayload(loggingConn, servNo, logTimeInMillis, je.getObLob(), msgId, plStoreType, isNeedCompress, true,"BP");



            // Business-key jobs are queued only on the first run and only for services set up for
            // business resolving, so retries never queue them again.
            if (1 == je.getRunTimes()) {
                if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {
                    if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {
                        // The request job points at the body payload (rbId) with the request body
                        // text, and the response job points at the response payload (saveId) with
                        // the response body. Both go to the same queue with the same track id.
                        BizKeyJobEntity bj = new BizKeyJobEntity();
                        bj.setJobId(UUID.randomUUID().toString());
                        bj.setCreationDate(reqTime);
                        bj.setPlDataType(bodyFormatType);
                        bj.setPlId(rbId);
                        bj.setServNo(servNo);
                        bj.setStoreType(plStoreType);
                        bj.setTrackId(msgId);
                        bj.setIsCompress(isNeedCompress);
                        bj.setPlFlag("REQ");
                        bj.setPayload(bodyStr);
                        MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE",bj);
                        //解析响应
                        BizKeyJobEntity bj1 = new BizKeyJobEntity();
                        bj1.setJobId(UUID.randomUUID().toString());
                        bj1.setCreationDate(resDate);
                        bj1.setPlDataType(bodyFormatType);
                        bj1.setPlId(saveId);
                        bj1.setServNo(servNo);
                        bj1.setStoreType(plStoreType);
                        bj1.setTrackId(msgId);
                        bj1.setIsCompress(isNeedCompress);
                        bj1.setPlFlag("RES");
                        bj1.setPayload(resBodyStr);
                        MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE",bj1);
                    }
                }
            }

            // One outbound row is written per call, keyed by msgId and the run count, so every
            // retry adds its own row.
            insertOBPs = LoggingDBUtils.getV1SQLPreparedStatement(loggingConn,"SQL_V1_INSERT_OUTBOUND");
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, je.getRunTimes());
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, toSystem);
            insertOBPs.setTimestamp(9, reqTime);

            // As in the instance insert, "NON" leaves the body and header payload references null.
            if ("NON".equals(plStoreType)) {
                insertOBPs.setNull(10, Types.NULL);
                insertOBPs.setNull(11, Types.NULL);
            } else {
                insertOBPs.setString(10, rbId);
                insertOBPs.setString(11, rhId);
            }
            insertOBPs.setString(12, isNeedCompress);
            insertOBPs.setString(13, plStoreType);
            insertOBPs.setTimestamp(14, reqTime);
            insertOBPs.setString(15, getLogOBid());
            insertOBPs.setString(16, getOBOperation());

            // The response byte size is bound both here and at parameter 24.
            insertOBPs.setDouble(17, resMsgSizeInByte);
            insertOBPs.setTimestamp(18, resDate);
            insertOBPs.setString(19, systemResCode);
            insertOBPs.setString(20, rtnCode);
            insertOBPs.setString(21, je.getResults());
            insertOBPs.setString(22, saveId);
            // The fault id from saveFaultInfo, or 0 when none was recorded.
            insertOBPs.setInt(23, errorId);
            insertOBPs.setDouble(24, resMsgSizeInByte);
            insertOBPs.executeUpdate();


        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING",e,"failed to resolve : " + logType);
        } finally {
            DSUtils.close(instPs);
            DSUtils.close(insertOBPs);
        }

        return res;
    }

}
