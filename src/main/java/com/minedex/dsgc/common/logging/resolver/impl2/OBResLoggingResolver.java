/*
 * Records the response to an outbound call. It may insert an error row and keep its generated key,
 * then saves the response body payload and decides a success flag from the service's validation
 * rule. It then writes outbound statement 20 and job statement 21 with the same message id, log
 * date and payload id. The error id links these steps: a non-zero id forces the success flag and
 * the job status to 0. Any exception makes startResolver return false after logging with the
 * logType.
 */
package com.minedex.dsgc.common.logging.resolver.impl2;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

public class OBResLoggingResolver extends LoggingResolver2 {

    public OBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    public boolean startResolver(Connection loggingConn ) {
        boolean res = true;

        PreparedStatement errorPs = null;

        ResultSet errorRs = null;

        PreparedStatement bodyPs = null;

        PreparedStatement insertUpdOutboundJob = null;

        PreparedStatement jobPs = null;

        try {
            // A zero log time falls back to the current time, and this single logDate is reused
            // for every timestamp column below.
            long logTimeInMillis = getLogTimeInMillis();
            Timestamp logDate = null;
            if (logTimeInMillis == 0L) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            String msgId = getMsgId();
            int errorId = 0;
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");

            // The error row is written only when logFault has text; logCustFault is appended
            // directly after it with no separator.
            if (faultText != null && faultText.length() > 0) {

                StringBuilder errorbd = new StringBuilder();
                errorbd.append(faultText);
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
                errorPs = LoggingDBUtils.getSQLPreparedStatement(
                    loggingConn, 18);
                errorPs.setString(1, msgId);
                errorPs.setString(2, errorbd.toString());
                errorPs.setTimestamp(3, logDate);
                errorPs.executeUpdate();
                errorRs = errorPs.getGeneratedKeys();
                // If no generated key comes back, errorId stays 0 and the rest of the method
                // treats the report as error-free.
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);
                }
            }

            String servNo = getServNo();
            String plStoreType = "";
            String isNeedCompress = "";

            if ("N/A".equals(servNo)) {
                plStoreType = "DB";
                isNeedCompress = "1";
            } else {

                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }

            // The response body gets its own random UUID with no suffix, unlike the OB and OH ids
            // in OBLoggingResolver.
            String resBodyId = UUID.randomUUID().toString();

            String saveId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, false,
                    "BP");

            String toSystem = getToSystemCode();
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
            String rtnCode = null;
            String rtnMsg = null;
            String systemResCode = "0";
            // Under the DFT rule, any return code other than E or U counts as success, including a
            // missing one, so a null rtnCode gives systemResCode 1.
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
                // Under the custom rule, element 0 names the body field holding the code and
                // element 1 is the expected value. Success needs both to be null or the two to be
                // equal, for example expected 0000 and body value 0000. rtnMsg is never read on
                // this path and stays null.
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
                if (validResExpr[0] != null) {
                    rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
                }
                if ((validResExpr[1] == null && rtnCode == null)
                    || (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
                    systemResCode = "1";
                }
            }

            if (errorId != 0) {
                systemResCode = "0";
            }
            String obId = getLogOBid();

            insertUpdOutboundJob = LoggingDBUtils.getSQLPreparedStatement(
                loggingConn, 20);
            insertUpdOutboundJob.setString(1, obId);

            insertUpdOutboundJob.setTimestamp(2, logDate);
            insertUpdOutboundJob.setString(3, systemResCode);
            insertUpdOutboundJob.setString(4, rtnCode);

            // A null message skips the check; up to 500 bytes pass unchanged, while 600 bytes
            // would be cut to 497.
            if (rtnMsg != null) {
                // 超过500字节时截断为前497字节
                byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
                if (rtnMsgBArray.length > 500) {
                    byte[] subArray = new byte[497];
                    for (int i = 0; i < 497; i++) {
                        subArray[i] = rtnMsgBArray[i];
                    }
                    rtnMsg = new String(subArray, "UTF-8");
                }
            }

            insertUpdOutboundJob.setString(5, rtnMsg);
            if ("NON".equals(plStoreType)) {
                insertUpdOutboundJob.setNull(6, 0);
            } else {
                insertUpdOutboundJob.setString(6, saveId);
            }
            // Zero is written here when no error row was created.
            insertUpdOutboundJob.setInt(7, errorId);
            insertUpdOutboundJob.setDouble(8, getMsgSizeInByte());
            insertUpdOutboundJob.setString(9, servNo);
            insertUpdOutboundJob.setString(10, msgId);
            insertUpdOutboundJob.executeUpdate();

            jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);
            jobPs.setString(1, msgId);
            jobPs.setInt(2, getRunTimes());
            // Job status shows only whether an error row was recorded. Column 4 carries the target
            // plus the validation result, such as SYS:1.
            if (errorId == 0) {
                jobPs.setString(3, "1");
            } else {
                jobPs.setString(3, "0");
            }

            jobPs.setString(4, toSystem + ":" + systemResCode);
            jobPs.setTimestamp(5, logDate);
            if ("NON".equals(plStoreType)) {
                jobPs.setNull(6, 0);
            } else {
                jobPs.setString(6, saveId);
            }

            jobPs.setString(7, rtnMsg);
            jobPs.setString(8, rtnCode);
            jobPs.setTimestamp(9, logDate);
            jobPs.setTimestamp(10, logDate);
            // Size is written twice: in KB as text here and in bytes as a double in column 13.
            jobPs.setString(11, getMsgSizeInKB() + "");
            jobPs.setString(12, logType);
            jobPs.setDouble(13, getMsgSizeInByte());
            jobPs.setString(14, this.getBizKey2());

            jobPs.setLong(15, this.getResMsgNum());
            jobPs.executeUpdate();

        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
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
