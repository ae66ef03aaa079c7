/*
 * Logs a response that has no outbound id. Like InstOBResLoggingResolver, it records a logFault as
 * an error row with a generated id, saves the response body, and queues a biz-key job for
 * responses without a fault. It then writes a job row through statement 21. Unlike that class, it
 * reads the code and message only from the fixed resultType, resultMessage and resultCode nodes
 * and makes no success decision. It also leaves the responding-system parameter null and tags the
 * row INST_RES. Exceptions are logged and make the result false.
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
            // Zero means no log time was reported, so the current clock is used for every
            // timestamp here.
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }

            String msgId = getMsgId();
            // Remains 0 unless a fault was found and the insert returned a generated key.
            int errorId = 0;
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logFault");
            if (faultText != null && faultText.length() > 0) {/*说明是错误*/
                // The error text joins the fault, custom fault and logBD node texts with no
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
                errorRs = errorPs.getGeneratedKeys();
                // Only the first column of the first generated-key row is read.
                if (errorRs.next()) {
                    errorId = errorRs.getInt(1);/*日志里的错误id*/
                }
            }


            String servNo = getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            // A random id for the body, passed to savePayload with no suffix; no header payload is
            // saved.
            String resBodyId = UUID.randomUUID().toString();
            String saveId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");

            // A fault response queues no biz-key job even when its body was saved.
            if (saveId != null && saveId.length() > 0 && errorId == 0) {/*如果是正常的业务意义上的结果放置Key Managed Job*/
                BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, saveId, "RES", bodyFormatType, plStoreType, isNeedCompress);
            }

            // The resultType value is stored as the return code without any success check.
            String rtnCode = getNodeValueFromBodyStr("resultType");/*普通业务返回码*/
            String rtnMsg = getNodeValueFromBodyStr("resultMessage");/*普通业务返回信息*/
            String rtnMsg1 = getNodeValueFromBodyStr("resultCode");
            // Message merge: resultCode "E01" with resultMessage "timeout" gives "E01:timeout";
            // with an empty message it gives "E01"; without a code the message stands alone.
            if (rtnMsg == null || rtnMsg.length() <= 0) {
                if (rtnMsg1 != null && rtnMsg1.length() > 0) {
                    rtnMsg = rtnMsg1;
                }
            } else {
                if (rtnMsg1 != null && rtnMsg1.length() > 0) {
                    rtnMsg = rtnMsg1 + ":" + rtnMsg;
                }
            }


            // A message over 500 UTF-8 bytes keeps only its first 497 bytes, decoded back; for
            // example, a 600-byte message keeps bytes 0 to 496.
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

            jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);
            jobPs.setString(1, msgId);
            jobPs.setInt(2, getRunTimes());

            // The status depends only on whether a fault was recorded, not on the return code.
            if (errorId == 0) {
                jobPs.setString(3, "1");//正常的交易一直置为success
            } else {
                jobPs.setString(3, "0");//异常情况下为failed
            }

            // Null here, where the outbound variant binds the target system and its result flag.
            jobPs.setString(4, null);/*对上面哪个做了responsed*/
            jobPs.setTimestamp(5, logDate);

            // With store type "NON" the body id is recorded as null.
            if ("NON".equals(plStoreType)) {//如果日志不记录
                jobPs.setNull(6, 0);//这样记录日志
            } else {
                jobPs.setString(6, saveId);
            }

            if (rtnMsg == null) {
                jobPs.setNull(7, 0);
            } else {
                jobPs.setString(7, rtnMsg);//取内容
            }
            jobPs.setString(8, rtnCode);
            // Parameters 9 and 10 both take the log date.
            jobPs.setTimestamp(9, logDate);
            jobPs.setTimestamp(10, logDate);
            // The KB size is bound as text through string concatenation, and the byte size as a
            // double in parameter 13.
            jobPs.setString(11, getMsgSizeInKB() + "");

            jobPs.setString(12, "INST_RES");
            jobPs.setDouble(13, getMsgSizeInByte());
            jobPs.setString(14, getBizKey2());
            jobPs.setLong(15, getResMsgNum());
            jobPs.executeUpdate();

        } catch (Exception e) {
            // Any failure lands here: it is logged with the log type and the method returns false,
            // and the error row written earlier in the call is not undone here.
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
