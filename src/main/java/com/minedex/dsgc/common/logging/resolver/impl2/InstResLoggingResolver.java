/*
 * Logs the response to an inbound request, with no target-system validation. When logFault text is
 * present it first writes an error row and reads back its generated key. It saves the response
 * body under a fresh UUID and queues a RES business-key job only when the save returned an id and
 * no error row was written. It then reads the return code and message from the body, falling back
 * to report variables, and trims the message to 497 UTF-8 bytes when it exceeds 500. Finally it
 * inserts a job row through statement key 21 tagged INST_RES. Failures are logged and give false.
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

public class InstResLoggingResolver extends LoggingResolver2 {

    public InstResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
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
            // Stays 0 when there is no fault or no key comes back, and later steps read 0 as no
            // error row.
            int errorId=0;

            // Only a non-empty logFault text leads to an error row; the logCustFault and logBD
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

                // The first column of the first generated-key row becomes errorId, which later
                // sets the job's parameter 3 and blocks the RES job.
                errorRs=errorPs.getGeneratedKeys();
                if(errorRs.next()){
                    errorId=errorRs.getInt(1);
                }
            }

            //保存应答Body
            String servNo = this.getServNo();
            String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);

            String resBodyId = UUID.randomUUID().toString();

            String saveId = this.savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");

            //如果没有出现system fault，则保存
            if (saveId != null && saveId.length() > 0) {
                // A body saved alongside a fault gets no RES job.
                if (errorId == 0) {
                    BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, saveId, "RES", bodyFormatType, plStoreType, isNeedCompress);
                }
            }

            //处理返回码的问题
            String rtnCode = this.getNodeValueFromBodyStr("returnCode");
            if (rtnCode == null || rtnCode.length() == 0) {
                rtnCode = this.getNodeValueFromReportVar("returnCode");
            }
            String rtnMsg = this.getNodeValueFromBodyStr("returnMsg");
            if (rtnMsg == null || rtnMsg.length() == 0) {
                rtnMsg = this.getNodeValueFromReportVar("returnMsg");
            }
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
            jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);
            jobPs.setString(1,msgId);
            jobPs.setInt(2,this.getRunTimes());
            // Parameter 3 is 1 only when no error row was written.
            if(errorId==0) {
                jobPs.setString(3, "1");
            }else{
                jobPs.setString(3,"0");
            }
            // Parameter 4 is left null here, whereas the outbound response resolver binds
            // toSystem:flag in this slot.
            jobPs.setString(4,null);
            jobPs.setTimestamp(5, logDate);
            if ("NON".equals(plStoreType)) {
                jobPs.setNull(6, Types.NULL);
            } else {
                jobPs.setString(6, saveId);
            }
            jobPs.setString(7,rtnMsg);
            jobPs.setString(8,rtnCode);
            jobPs.setTimestamp(9, logDate);
            jobPs.setTimestamp(10,logDate);
            // The KB size is bound in string form, so 2.5 becomes "2.5".
            jobPs.setString(11,this.getMsgSizeInKB()+"");
            jobPs.setString(12,"INST_RES");
            jobPs.setDouble(13,this.getMsgSizeInByte());
            jobPs.setString(14,this.getBizKey2());
            jobPs.setLong(15,this.getResMsgNum());

            jobPs.executeUpdate();

        } catch (Exception e) {
            // The exception is not rethrown, so the caller sees only the false result.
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
