/*
 * Records one outbound call of a logged message. On the first run it also writes the inbound
 * instance row and queues a biz-key job. On every run it saves the header and body payloads and
 * writes an outbound row carrying the message id and run count. The instance row uses the same 29
 * bindings as InstLoggingResolver, and the outbound row stores the payload ids returned by
 * savePayload. Values come from the inherited getters, such as the OB token, request origin and
 * target system code, and from per-service settings in SvcInfoCacheHelper.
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

public class InstOBLoggingResolver extends LoggingResolver{

    public InstOBLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }
    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res=true;
        // Read once and used both to gate the first-run writes and as parameter 2 of the outbound
        // row.
        int runTimes = getRunTimes();
        PreparedStatement instPs = null;
        PreparedStatement headerPs = null;
        PreparedStatement bodyPs = null;
        PreparedStatement insertOBPs = null;
        // A fresh UUID on each call, so each run's payload ids differ even though the message id
        // stays the same.
        String ibId = UUID.randomUUID().toString();
        String msgId=getMsgId();
        try {


            long logTimeInMillis = getLogTimeInMillis();
            Timestamp reqTime = new Timestamp(logTimeInMillis);
            String servNo=getServNo();
            String plStoreType= SvcInfoCacheHelper.getPayloadStoreType(servNo);
            String isNeedCompress=SvcInfoCacheHelper.getIsNeedCompress(servNo);
            String token=getToken();
            String servName= SvcInfoCacheHelper.getServName(servNo);
            String reqFrom=getReqFrom();
            String clientIp=getClientIP();
            String serverName=getServerName();
            Timestamp logDate=null;
            // Computed before the branch because both the instance row and the outbound row use
            // it; a log time of 0 falls back to the current time.
            if (logTimeInMillis==0){
                logDate=new Timestamp(System.currentTimeMillis());
            }else{
                logDate=new Timestamp(logTimeInMillis);
            }

            // Only the first run writes the instance row, so repeated runs add outbound rows
            // without duplicating it.
            if (1==runTimes){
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

                // Store type NON binds SQL NULL through type 0, which is java.sql.Types.NULL,
                // instead of the generated id.
                if ("NON".equals(plStoreType)){
                    instPs.setNull(10,0);
                }else{
                    instPs.setString(10,ibId);
                }
                instPs.setString(11,serverName);
                instPs.setString(12,isNeedCompress);
                instPs.setString(13,plStoreType);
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

            }


            // Saved on every run, unlike the instance row; both ids are kept because the outbound
            // row references them.
            String rhId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RH",
                    msgId, plStoreType, isNeedCompress, false, "HP");
            String rbId = savePayload(loggingConn, servNo, logTimeInMillis, ibId + "RB",
                    msgId, plStoreType, isNeedCompress, true, "BP");
            // The key extraction job is queued once per message, from the first run's body id, and
            // only when that id is non-empty.
            if (1==runTimes){
                if (rbId != null&&rbId.length()>0 ) {
                    BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, rbId, "REQ",
                            bodyFormatType, plStoreType, isNeedCompress);
                }
            }
            // Statement index 17 with 17 parameters; parameter 9 takes the raw log time, while
            // parameter 14 takes logDate with its fallback applied.
            insertOBPs =LoggingDBUtils.getSQLPreparedStatement(loggingConn,17);
            insertOBPs.setString(1, msgId);
            insertOBPs.setInt(2, runTimes);
            insertOBPs.setString(3, getOBToken());
            insertOBPs.setString(4, serverName);
            insertOBPs.setString(5, servNo);
            insertOBPs.setString(6, servName);
            insertOBPs.setString(7, getOBReqFrom());
            insertOBPs.setString(8, getToSystemCode());
            insertOBPs.setTimestamp(9, new Timestamp(logTimeInMillis));

            // With store type NON both payload references are SQL NULL; otherwise the body id goes
            // in 10 and the header id in 11.
            if ("NON".equals(plStoreType)){
                insertOBPs.setNull(10,0);
                insertOBPs.setNull(11,0);
            }else{
                insertOBPs.setString(10, rbId);
                insertOBPs.setString(11, rhId);
            }

            insertOBPs.setString(12, isNeedCompress);
            insertOBPs.setString(13, plStoreType);
            insertOBPs.setTimestamp(14, logDate);
            insertOBPs.setString(15, getLogOBid());
            insertOBPs.setString(16, getOBOperation());
            insertOBPs.setDouble(17, getMsgSizeInByte());
            insertOBPs.executeUpdate();
        }catch (Exception e){
            // A failure at any step returns false after logging; earlier writes of this call are
            // not reverted here.
            res=false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : "+logType);
        }finally {
            DSUtils.close(instPs);
            DSUtils.close(headerPs);
            DSUtils.close(bodyPs);
            DSUtils.close(insertOBPs);
        }
        return res;
    }
}
