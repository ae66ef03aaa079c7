/*
 * Logs the response to an outbound call. It first looks for a logFault node in the reported data;
 * when one is found, it inserts an error row and takes that row's generated key as the error id.
 * It then saves the response body and derives a business return code and message. A success flag
 * is decided either by the default resultType rule or by a node and expected value configured per
 * target system in the service cache. The outcome is written through statement 20, whose first
 * parameter is the id from getLogOBid, and as a job row through statement 21 tagged INST_OB_RES. A
 * non-zero error id forces failure and skips the biz-key job.
 */
package com.minedex.dsgc.common.logging.resolver.impl1;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

public class InstOBResLoggingResolver extends LoggingResolver1 {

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
            // A zero log time means none was reported, so the current clock is used for every
            // timestamp in this method.
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }

            String msgId = getMsgId();
            // Stays 0 when there is no fault, or when the insert returns no generated key; every
            // later branch treats 0 as a normal response.
            int errorId = 0;


            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logFault");
            if (faultText != null && faultText.length() > 0) {/*说明是错误*/
                // The error text is the fault, custom fault and logBD node texts joined with no
                // separator.
                StringBuilder errorbd = new StringBuilder();
                errorbd.append(faultText);
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD"));

                errorPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 18);

                errorPs.setString(1, msgId);
                errorPs.setString(2, errorbd.toString());
                errorPs.setTimestamp(3, logDate);
                errorPs.executeUpdate();
                // Only the first column of the first generated-key row is read.
                errorRs = errorPs.getGeneratedKeys();
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);/*日志里的错误id*/
                }
            }


            String servNo = getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            // A random id for the response body; unlike the request side, no suffix is added and
            // no header is saved.
            String resBodyId = UUID.randomUUID().toString();
            String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");

            // A fault response gets no biz-key job even when its body was saved.
            if (savedId != null && savedId.length() > 0 && errorId == 0) {/*如果是正常的业务意义上的结果放置Key Managed Job*/
                BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, savedId, "RES", bodyFormatType, plStoreType, isNeedCompress);
            }

            String rtnCode = null;/*普通业务返回码*/
            String rtnMsg = null;/*普通业务返回信息*/

            String toSystem = getToSystemCode();

            // Starts at "0" and becomes "1" only when the chosen validation rule matches.
            String systemResCode = "0";//success failed

            // Looked up per service and target system: "DFT" selects the fixed node names below,
            // and any other value selects a configured node and expected value.
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);

            if ("DFT".equals(validResType)) {
                rtnCode = getNodeValueFromBodyStr("resultType");
                rtnMsg = getNodeValueFromBodyStr("resultMessage");
                String rtnMsg1 = getNodeValueFromBodyStr("resultCode");
                // Message merge: resultCode "E01" with resultMessage "timeout" gives
                // "E01:timeout"; with an empty message it gives "E01"; without a code the message
                // stands alone.
                if (rtnMsg == null || rtnMsg.length() <= 0) {
                    if (rtnMsg1 != null && rtnMsg1.length() > 0) {
                        rtnMsg = rtnMsg1;
                    }
                } else {
                    if (rtnMsg1 != null && rtnMsg1.length() > 0) {
                        rtnMsg = rtnMsg1 + ":" + rtnMsg;
                    }
                }

                if ("0".equals(rtnCode)) {//默认逻辑:resultType为0视为成功
                    systemResCode = "1";
                }
            } else {
                // Element 0 names the node to read and element 1 holds the expected value; rtnMsg
                // stays null on this path.
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);

                if (validResExpr[0] != null) {
                    rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
                }

                // Success when no value is expected and none was found, or when the found code
                // equals the expected one. For example, expected "S" with node text "S" gives "1",
                // while a missing node gives "0".
                if ((validResExpr[1] == null && rtnCode == null) ||
                        (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
                    systemResCode = "1";
                }
            }


            // A recorded fault always overrides the business result.
            if (errorId != 0) {
                systemResCode = "0";
            }

            String obId = getLogOBid();
            insertUpdOutboundJob = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 20);
            insertUpdOutboundJob.setString(1, obId);
            insertUpdOutboundJob.setTimestamp(2, logDate);
            insertUpdOutboundJob.setString(3, systemResCode);
            insertUpdOutboundJob.setString(4, rtnCode);

            // A message over 500 UTF-8 bytes keeps only its first 497 bytes, which are decoded
            // back into a string; for example, a 600-byte message keeps bytes 0 to 496.
            if (rtnMsg != null) {
                byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
                if (rtnMsgBArray.length > 500) {
                    byte[] subArray = new byte[500 - 3];
                    for (int i = 0; i < (500 - 3); i++) {
                        subArray[i] = rtnMsgBArray[i];
                    }
                    rtnMsg = new String(subArray, "UTF-8");
                }
            }

            insertUpdOutboundJob.setString(5, rtnMsg);

            // With store type "NON" no body id is recorded.
            if ("NON".equals(plStoreType)) {
                insertUpdOutboundJob.setNull(6, 0);
            } else {
                insertUpdOutboundJob.setString(6, savedId);
            }

            // An error id of 0 is bound as is for normal responses.
            insertUpdOutboundJob.setInt(7, errorId);
            insertUpdOutboundJob.setDouble(8, getMsgSizeInByte());

            insertUpdOutboundJob.setString(9, servNo);
            insertUpdOutboundJob.setString(10, msgId);
            insertUpdOutboundJob.executeUpdate();


            // The job row's status in parameter 3 follows the error id alone; systemResCode goes
            // into parameter 4 together with the target system.
            jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);
            jobPs.setString(1, msgId);
            jobPs.setInt(2, getRunTimes());

            if (errorId == 0) {
                jobPs.setString(3, "1");//正常的交易一直置为success
            } else {
                jobPs.setString(3, "0");//异常情况下为failed
            }

            // For example, target system "SYSA" with a matched result gives "SYSA:1".
            jobPs.setString(4, toSystem + ":" + systemResCode);/*对上面哪个做了responsed*/
            jobPs.setTimestamp(5, logDate);

            if ("NON".equals(plStoreType)) {//如果日志不记录
                jobPs.setNull(6, 0);//这样记录日志
            } else {
                jobPs.setString(6, savedId);
            }


            // A null message is bound as SQL null, which happens on the configured-rule path or
            // when no message node was found.
            if (rtnMsg == null) {
                jobPs.setNull(7, 0);
            } else {
                jobPs.setString(7, rtnMsg);//取内容
            }

            jobPs.setString(8, rtnCode);
            jobPs.setTimestamp(9, logDate);
            // Parameters 9 and 10 both take the log date.
            jobPs.setTimestamp(10, logDate);
            // The KB size is bound as text through string concatenation, while the byte size goes
            // into parameter 13 as a double.
            jobPs.setString(11, getMsgSizeInKB() + "");
            jobPs.setString(12, "INST_OB_RES");
            jobPs.setDouble(13, getMsgSizeInByte());
            jobPs.setString(14, getBizKey2());
            jobPs.setLong(15, getResMsgNum());
            jobPs.executeUpdate();

        } catch (Exception e) {
            // Any failure lands here: it is logged with the log type and the method returns false,
            // and the error row or earlier updates are not undone here.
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
