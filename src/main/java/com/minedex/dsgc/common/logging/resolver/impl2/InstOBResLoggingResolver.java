/*
 * Logs the response to an outbound call. It first records any fault found in the report data as an
 * error row and reads back its generated key. It then saves the response body and queues a RES
 * business-key job only when there was no fault. Next it works out a return code, message and
 * success flag and writes them both to an outbound update (statement key 20) and to a job row
 * (statement key 21). The success flag follows the validation type configured for the service and
 * target system, and any error row forces it to 0. Exceptions are logged and make the result
 * false.
 */
package com.minedex.dsgc.common.logging.resolver.impl2;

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
import java.sql.Types;
import java.util.UUID;

public class InstOBResLoggingResolver extends LoggingResolver2 {

    public InstOBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        //开始解析日志
        boolean res = true;
        PreparedStatement errorPs = null;
        PreparedStatement bodyPs = null;
        ResultSet errorRs=null;
        PreparedStatement jobPs = null;
        PreparedStatement insertUpdOutboundJob = null;

        try {
            long logTimeInMillis = this.getLogTimeInMillis();
            Timestamp logDate = null;
            if (logTimeInMillis == 0) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }

            //保存错误信息应该放在最前面
            String msgId = this.getMsgId();
            // Stays 0 when there is no fault or the insert returns no key, so every later branch
            // reads 0 as no error row.
            int errorId=0;

            // Only a non-empty logFault text triggers the error row; the logCustFault and logBD
            // texts are appended after it with no separator.
            String faultText = DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(), "logFault");
            if(faultText!=null&&faultText.length()>0){
                StringBuilder errorbd=new StringBuilder();
                errorbd.append(faultText);
                errorbd.append(DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(), "logCustFault"));
                errorbd.append(DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(), "logBD"));
                //保存错误日志的数据
                errorPs=LoggingDBUtils.getSQLPreparedStatement(loggingConn,18);
                errorPs.setString(1,msgId);
                errorPs.setString(2,errorbd.toString());
                errorPs.setTimestamp(3,logDate);
                //此处insert语句需要返回Id

                errorPs.executeUpdate();

                // The first column of the first generated-key row becomes errorId;
                // getGeneratedKeys only yields keys when statement key 18 was prepared to return
                // them.
                errorRs=errorPs.getGeneratedKeys();
                if(errorRs.next()){
                    errorId=errorRs.getInt(1);
                }
            }

            String servNo = this.getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);

            // Unlike the request side, the response body id is a bare UUID with no suffix.
            String resBodyId = UUID.randomUUID().toString();

            String savedId = this.savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");
            //如果没有出现system fault，则保存
            if (savedId != null && savedId.length() > 0) {
                // A body saved alongside a fault gets no RES job.
                if (errorId == 0) {
                    BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, savedId, "RES", bodyFormatType, plStoreType, isNeedCompress);
                }
            }

            //处理返回码的问题
            String toSystem = this.getToSystemCode();
            // The validation type for this service and target system selects which of the two
            // branches below judges success.
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);

            String rtnCode = null;
            String rtnMsg = null;
            String systemResCode="0";

            // DFT: the code and message come from the body and fall back to report variables when
            // null or empty. Success is 0 for code E or U and 1 for anything else, so code S or a
            // null code both give 1.
            if ("DFT".equals(validResType)) {
                rtnCode = this.getNodeValueFromBodyStr("returnCode");
                if (rtnCode == null || rtnCode.length() == 0) {
                    rtnCode = this.getNodeValueFromReportVar("returnCode");
                }

                rtnMsg = this.getNodeValueFromBodyStr("returnMsg");
                if (rtnMsg == null || rtnMsg.length() == 0) {
                    rtnMsg = this.getNodeValueFromReportVar("returnMsg");
                }

                if("E".equals(rtnCode)||"U".equals(rtnCode)){
                    systemResCode="0";
                }else{
                    systemResCode="1";
                }
            }else{
                // Otherwise element 0 names the body node to read and element 1 holds the value
                // that means success. Success is 1 when element 1 equals the code read, or when
                // both are null. For example, expected OK with OK read gives 1, and FAIL read
                // gives 0. rtnMsg stays null in this branch.
                String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
                if (validResExpr[0] != null) {
                    rtnCode = this.getNodeValueFromBodyStr(validResExpr[0]);
                }

                if ((validResExpr[1] == null && rtnCode == null) || (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
                    systemResCode = "1";
                }
            }

            //有system fault，应答Code为0
            if(errorId!=0){
                systemResCode="0";
            }
            String obId=this.getLogOBid();
            // The update is keyed by the outbound id in parameter 1, and it also carries the
            // service number and message id in parameters 9 and 10.
            insertUpdOutboundJob =LoggingDBUtils.getSQLPreparedStatement(loggingConn,20);
            insertUpdOutboundJob.setString(1,obId);
            insertUpdOutboundJob.setTimestamp(2, logDate);
            insertUpdOutboundJob.setString(3,systemResCode);
            insertUpdOutboundJob.setString(4,rtnCode);
            //返回信息超过500字节时截取前497字节
            if(rtnMsg!=null) {
                byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
                if (rtnMsgBArray.length > 500) {
                    byte[] subArray = new byte[500 - 3];
                    for (int i = 0; i < subArray.length; i++) {
                        subArray[i] = rtnMsgBArray[i];
                    }
                    rtnMsg = new String(subArray, "UTF-8");
                }
            }
            insertUpdOutboundJob.setString(5,rtnMsg);
            if ("NON".equals(plStoreType)) {
                insertUpdOutboundJob.setNull(6, Types.NULL);
            } else {
                insertUpdOutboundJob.setString(6, savedId);
            }
            insertUpdOutboundJob.setInt(7,errorId);
            insertUpdOutboundJob.setDouble(8,this.getMsgSizeInByte());
            insertUpdOutboundJob.setString(9,servNo);
            insertUpdOutboundJob.setString(10,msgId);

            insertUpdOutboundJob.executeUpdate();

            // The job row is written after the outbound update and reuses the same code, message,
            // body id and logDate.
            jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);

            jobPs.setString(1,msgId);
            jobPs.setInt(2,this.getRunTimes());
            // Parameter 3 reflects only whether an error row was written, 1 for none and 0
            // otherwise, not the return code.
            if(errorId==0) {
                jobPs.setString(3, "1");
            }else{
                jobPs.setString(3,"0");
            }
            // Parameter 4 joins target system and success flag, so system SYS1 with success gives
            // SYS1:1.
            jobPs.setString(4,toSystem+":"+systemResCode);
            jobPs.setTimestamp(5, logDate);
            if ("NON".equals(plStoreType)) {
                jobPs.setNull(6, Types.NULL);
            } else {
                jobPs.setString(6, savedId);
            }
            jobPs.setString(7,rtnMsg);
            jobPs.setString(8,rtnCode);
            jobPs.setTimestamp(9, logDate);
            jobPs.setTimestamp(10,logDate);
            // The KB size is bound in string form, so 2.5 becomes "2.5".
            jobPs.setString(11,this.getMsgSizeInKB()+"");
            // This literal marks the job row as written by this resolver; InstResLoggingResolver
            // uses INST_RES.
            jobPs.setString(12,"INST_OB_RES");
            jobPs.setDouble(13,this.getMsgSizeInByte());
            jobPs.setString(14,this.getBizKey2());
            jobPs.setLong(15,this.getResMsgNum());

            jobPs.executeUpdate();

        } catch (Exception e) {
            // Exceptions are not rethrown; the caller sees only false.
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
