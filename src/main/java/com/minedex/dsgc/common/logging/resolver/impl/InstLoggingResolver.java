/*
 * Writes the inbound instance record for a logged call and saves its header and body payloads, but
 * only on the first run reported by getRunTimes; later runs do nothing and return true. Values
 * come from the inherited LoggingResolver getters and from per-service settings in
 * SvcInfoCacheHelper. They are bound to a 29-parameter statement, followed by two savePayload
 * calls. When the body save returns an id, a biz-key job flagged REQ is queued through
 * BizKeyJobEntity.
 */
package com.minedex.dsgc.common.logging.resolver.impl;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

public class InstLoggingResolver extends LoggingResolver{

    public InstLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;

        // Any run count other than 1 skips all work, and the method returns true.
        if (1==getRunTimes()){

            PreparedStatement instPs = null;
            PreparedStatement headerPs = null;
            PreparedStatement bodyPs = null;
            // A random id shared by the instance row and both payload ids, which append RH for the
            // header and RB for the body.
            String ibId = UUID.randomUUID().toString();
            String msgId=getMsgId();
            try {
                long logTimeInMillis = getLogTimeInMillis();
                Timestamp reqTime = new Timestamp(logTimeInMillis);
                String servNo=getServNo();
                // Store type and compression flag are per-service settings; they are written to
                // the row and also passed to savePayload and the job.
                String plStoreType= SvcInfoCacheHelper.getPayloadStoreType(servNo);
                String isNeedCompress=SvcInfoCacheHelper.getIsNeedCompress(servNo);
                String token=getToken();
                String servName= SvcInfoCacheHelper.getServName(servNo);
                String reqFrom=getReqFrom();
                String clientIp=getClientIP();
                String serverName=getServerName();
                // Statement index 9 from LoggingDBUtils; parameters 1 to 29 are bound below in
                // that statement's order.
                instPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 9);
                instPs.setString(1,  msgId);
                instPs.setString(2,  token);
                instPs.setString(3,servNo);
                instPs.setString(4,servName);
                instPs.setString(5,rptMsg.getInboundOperation());
                instPs.setString(6,reqFrom);
                instPs.setString(7,clientIp);
                instPs.setTimestamp(8,reqTime);
                instPs.setLong(9,logTimeInMillis);
                // With store type NON no payload id is recorded; it is bound as SQL NULL using
                // type 0, which is java.sql.Types.NULL.
                if ("NON".equals(plStoreType)){
                    instPs.setNull(10,0);
                }else {
                    instPs.setString(10,ibId);
                }

                instPs.setString(11,serverName);
                instPs.setString(12,isNeedCompress);
                instPs.setString(13,plStoreType);
                Timestamp logDate=null;
                // logDate falls back to the current time when the log time is 0, while reqTime
                // above keeps the raw value, which is then epoch zero.
                if (logTimeInMillis==0){
                    logDate=new Timestamp(System.currentTimeMillis());
                }else{
                    logDate=new Timestamp(logTimeInMillis);
                }
                instPs.setLong(14,getReqMsgNum());
                instPs.setDouble(15,getMsgSizeInKB());
                instPs.setTimestamp(16,logDate);
                instPs.setDouble(17,getMsgSizeInByte());
                instPs.setString(18,getBizKey1());
                instPs.setString(19,getContentType());
                instPs.setString(20,getAccessUser());
                instPs.setString(21,getHttpOperation());
                instPs.setString(22, CommonUtils.splitSpecifyLengthStr(getUrlParams(),500));
                instPs.setString(23,rptMsg.getInboundServiceUri());
                instPs.setString(24,getBizType());
                instPs.setString(25,getExtraAttr1());
                instPs.setString(26,getExtraAttr2());
                instPs.setString(27,getExtraAttr3());
                instPs.setString(28,getOtherUserHeaders());
                instPs.setString(29,getSoapHeaderLogHeaders());
                instPs.executeUpdate();



                // Payloads are saved after the instance row; the header's result is ignored, and
                // only the id returned for the body decides whether a job is queued.
                savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH",
                        msgId, plStoreType, isNeedCompress, false, "HP");
                String hasSaveId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB",
                        msgId, plStoreType, isNeedCompress, true, "BP");

                // A null or empty id means no body was stored, so no key extraction job is queued.
                if (hasSaveId != null&&hasSaveId.length()>0 ) {
                    BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, hasSaveId, "REQ",
                            bodyFormatType, plStoreType, isNeedCompress);
                }



            }catch (Exception e){
                // Any failure, including in the payload saves or the job insert, returns false
                // after logging; rows written before the failure are not undone here.
                res=false;
                DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+logType);
            }finally {
                DSUtils.close(instPs);
                DSUtils.close(headerPs);
                DSUtils.close(bodyPs);
            }

        }
        return res;
    }
}
