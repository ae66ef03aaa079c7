/*
 * Records the response of a plain outbound call. It sets the same business result code as the
 * instance variant but never writes the instance row itself. Instead it queues an
 * InstanceJobEntity on INST_RES_QUEUE to update that row. It then saves the header, body and
 * response payloads under ids built from one fresh ibId and inserts one outbound row that links
 * them. There is no first-run branch and no business-key job, so each run does the same steps in
 * the same order.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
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

public class V1OBLoggingResolver extends LoggingResolver0 {
    public V1OBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    /**
     * Returns false and logs when any step throws. The outbound statement is closed in finally,
     * and the connection is left to the caller.
     */
    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        PreparedStatement insertOBPs = null;
        try {
            String msgId = getMsgId();
            long logTimeInMillis = getLogTimeInMillis();
            Timestamp reqTime = getLogTimeStamp(logTimeInMillis);
            String servNo = getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);

            String servName = SvcInfoCacheHelper.getServName(servNo);
            String serverName = getServerName();
            Timestamp resDate = getLogTimeStamp(getResLogTimeInMillis());

            double resMsgSize = getResMsgSizeInKB();
            // Any non-zero fault id later forces systemResCode and the instance status to "0".
            int errorId = saveFaultInfo(loggingConn, reqTime, msgId);

            String toSystem = getToSystemCode();

            //校验响应结果
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);

            String rtnCode = null;
            String rtnMsg = null;
            String systemResCode = "0";
            // DFT uses the default nodes with a fallback to the ReturnCode variable. A null code,
            // or a non-empty code followed by a comma in NODE_RESDFT_SUCCESS, counts as success.
            // Otherwise the configured node is compared with its expected value, and both null
            // also counts as success.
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
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
                if (validResExpr[0] != null) {
                    rtnCode = getNodeValueFromResBodyStr(validResExpr[0]);
                }
                if ((validResExpr[1] == null && rtnCode == null)
                        || (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
                    systemResCode = "1";
                }
            }
            // Only the DFT branch can set rtnMsg, so the configured branch always takes the
            // ReturnMsg variable.
            if (rtnMsg == null || rtnMsg.length() == 0) {
                rtnMsg = getNodeValueFromResReportVar("ReturnMsg");
            }

            if (errorId != 0) {
                systemResCode = "0";
            }
            InstanceJobEntity je = new InstanceJobEntity();
            je.setTrackId(msgId);
            // The same run count is bound again at parameter 2 of the outbound insert, so the
            // instance update and the outbound row agree.
            je.setRunTimes(getRunTimes());
            je.setInstStatus(errorId == 0 ? "1" : "0");
            je.setBizStatusDtl(toSystem + ":" + systemResCode);
            je.setEndTime(resDate);
            String ibId = UUID.randomUUID().toString();
            // This response payload id is queued with the instance update, and the response
            // payload below is saved under the same ibId + "RES".
            je.setObLob("NON".equals(plStoreType) ? null : ibId + "RES");
            je.setInvokeResult(rtnCode);
            je.setResults(CommonUtils.splitSpecifyLengthStr(rtnMsg, 500));
            je.setResTime(resDate);
            je.setMsgSize(resMsgSizeInByte);
            je.setAttribute2(resMsgSize+"");
            je.setAttribute3("OB_RES");
            je.setBizKey2(getBizKey2InRes());
            je.setMsgnum1(getReqMsgNum());
            // The update is queued before any payload is saved. If a later step throws, the queued
            // update is not withdrawn, even though this method returns false.
            MemQueueServer.forceEnqueue("INST_RES_QUEUE",je);


            // The ids returned for header and body become parameters 11 and 10, and the response
            // id becomes parameter 22.
            String rhId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH", msgId, plStoreType, isNeedCompress, false,"HP");
            String rbId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB", msgId, plStoreType, isNeedCompress, true,"BP");
            String saveId = saveResPayload(loggingConn, servNo, logTimeInMillis, ibId + "RES", msgId, plStoreType, isNeedCompress, true,"BP");
            insertOBPs = LoggingDBUtils.getV1SQLPreparedStatement(loggingConn,"SQL_V1_INSERT_OUTBOUND");
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, getRunTimes());
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, toSystem);
            insertOBPs.setTimestamp(9, reqTime);

            // Store type "NON" leaves both payload references null.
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

            insertOBPs.setDouble(17, resMsgSizeInByte);
            insertOBPs.setTimestamp(18, resDate);
            insertOBPs.setString(19, systemResCode);
            insertOBPs.setString(20, rtnCode);
            // Uses the same call and limit of 500 as je's results, so the outbound row and the
            // queued instance update carry the same message text.
            insertOBPs.setString(21, CommonUtils.splitSpecifyLengthStr(rtnMsg, 500));
            insertOBPs.setString(22, saveId);
            insertOBPs.setInt(23, errorId);
            insertOBPs.setDouble(24, resMsgSizeInByte);
            insertOBPs.executeUpdate();
        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING",e,"failed to resolve : " + logType);
        } finally {
            DSUtils.close(insertOBPs);
        }

        return res;
    }

}
