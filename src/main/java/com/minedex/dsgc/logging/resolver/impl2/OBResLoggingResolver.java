/*
 * Handles the response of an outbound call. It may record a fault row, then stores the response
 * body. It decides a success flag with either the default returnCode rules or a node name and
 * expected value configured for the service and target system. It then queues an outbound-job
 * update and an instance-job update, in that order, both on "INST_RES_QUEUE". A recorded fault
 * forces the flag to "0"; any exception is logged, and startResolver then returns false.
 */
package com.minedex.dsgc.logging.resolver.impl2;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.entitys.OBJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

public class OBResLoggingResolver extends LoggingResolver2 {

    public OBResLoggingResolver(ReportMsgEntity rptMsg, String logType) {
        super(rptMsg, logType);
    }

    @Override
    public boolean startResolver(Connection loggingConn) {
        boolean res = true;
        PreparedStatement errorPs = null;
        ResultSet errorRs = null;
        PreparedStatement bodyPs = null;
        PreparedStatement insertUpdOutboundJob = null;
        PreparedStatement jobPs = null;
        try {
			long logTimeInMillis = this.getLogTimeInMillis();
            Timestamp logDate = null;
            // A log time of 0 is replaced by the current clock for logDate, while savePayload
            // still gets the raw value.
            if (0 == logTimeInMillis) {
                logDate = new Timestamp(System.currentTimeMillis());
            } else {
                logDate = new Timestamp(logTimeInMillis);
            }
            String msgId = getMsgId();
            int errorId = 0;
            String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
            // The error text here joins only logFault and logCustFault, without the logBD part
            // used on the inbound-response path.
            if (faultText != null && faultText.length() > 0) {
                StringBuilder errorbd = new StringBuilder();
                errorbd.append(faultText);
                errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
               
                errorPs = LoggingDBUtils.getInsertErrorPS(loggingConn);
                errorPs.setString(1, msgId);
                errorPs.setString(2, errorbd.toString());
                errorPs.setTimestamp(3, logDate);
                errorPs.executeUpdate();
                // errorId stays 0 when there is no fault or no generated key; both job entities
                // below branch on it.
                errorRs = errorPs.getGeneratedKeys();
				if(errorRs.next()){
				    errorId = errorRs.getInt(1);
				}
            }
            String servNo = getServNo();
            String plStoreType ="";
            String isNeedCompress ="";
            // Service "N/A" gets fixed "DB" storage with compression "1", as in OBLoggingResolver.
            if ("N/A".equals(servNo)){
                plStoreType = "DB";
                isNeedCompress = "1";
            }else {
                plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
                isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
            }
            String resBodyId = UUID.randomUUID().toString();
            String savedId = savePayload(loggingConn, servNo,logTimeInMillis,resBodyId, msgId,plStoreType,isNeedCompress,false,"BP");
            
            String toSystem = getToSystemCode();
            // The validation mode is chosen per pair of service and target system.
            String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
            String rtnCode = null;
            String rtnMsg = null;
            String systemResCode = "0";
            // Default mode: success unless the code is exactly "E" or "U", so a null or empty code
            // also counts as success. For example, "S" gives "1" and "E" stays "0".
            if ("DFT".equals(validResType)){
            	rtnCode = getNodeValueFromBodyStr("returnCode");
                if (null == rtnCode || 0 == rtnCode.length()) {
                    rtnCode = getNodeValueFromReportVar("returnCode");
                }
                rtnMsg = getNodeValueFromBodyStr("returnMsg");
                if (null == rtnMsg || 0 == rtnMsg.length()) {
                    rtnMsg = getNodeValueFromReportVar("returnMsg");
                }
                if(!"E".equals(rtnCode) && !"U".equals(rtnCode)) systemResCode = "1";
            }else {
            	// Element 0 names the body node that holds the code, and element 1 is the expected
            	// success value. In this branch rtnMsg stays null.
            	String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
            	if (validResExpr[0] != null) {
            		rtnCode = getNodeValueFromBodyStr(validResExpr[0]);
            	}
            	// With no expected value, success requires that no code was read. Otherwise the
            	// code must equal it; for example, expected "000" and code "000" give "1", while
            	// "999" leaves "0".
            	if (validResExpr[1] == null && rtnCode == null) systemResCode = "1";
            	else if (validResExpr[1] != null && validResExpr[1].equals(rtnCode)) systemResCode = "1";
            }
            // A recorded fault overrides any success decided above.
            if (errorId != 0)
            	systemResCode = "0";
            
            final String obId = getLogOBid();
			int runtimes = getRunTimes();
            // The message is limited with splitSpecifyLengthStr and 500; it has no byte-level
            // pre-cut like the inbound-response path.
            rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);
            //insert objob
			OBJobEntity obJE = new OBJobEntity();
			// The outbound record is keyed by the outbound id from getLogOBid.
			obJE.setObUUID(obId);
			obJE.setResTime(logDate);
			obJE.setStatus(systemResCode);
			obJE.setInvokeResult(rtnCode);
			obJE.setResult(rtnMsg);
			obJE.setResBodyLob("NON".equals(plStoreType)?null:savedId);
			// The error key is stored as text, so "0" means no fault row.
			obJE.setErrorLob(errorId + "");
			obJE.setResMsgSize(getMsgSizeInByte());
			obJE.setServNO(servNo);
			obJE.setTrackId(msgId);
			obJE.setRunTimes(runtimes);
			// Both entities use this queue; the outbound job is enqueued before the instance job.
			MemQueueServer.forceEnqueue("INST_RES_QUEUE", obJE);
			
			
			
			//更新inbound job
			InstanceJobEntity instJE = new InstanceJobEntity();
			instJE.setTrackId(msgId);
			instJE.setRunTimes(runtimes);
			// The instance status reflects only the fault, while the validation flag goes into
			// BizStatusDtl as "target:flag", for example "SYS1:1".
			instJE.setInstStatus((0==errorId)?"1":"0");
			instJE.setBizStatusDtl(toSystem + ":" + systemResCode);
			instJE.setEndTime(logDate);
			instJE.setObLob("NON".equals(plStoreType)?null:savedId);
			instJE.setResults(rtnMsg);
			instJE.setInvokeResult(rtnCode);
			instJE.setResTime(logDate);
			instJE.setAttribute2(getMsgSizeInKB()+"");
			// Attribute3 marks the record as coming from the outbound-response path.
			instJE.setAttribute3("OB_RES");
			instJE.setMsgSize(getMsgSizeInByte());
			instJE.setBizKey2(getBizKey2());
			instJE.setMsgnum1(getResMsgNum());
			MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);
        } catch (Exception e) {
            res = false;
            DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
        } finally {
            // Only errorRs and errorPs can be non-null; the other close calls receive null.
            DSUtils.close(errorRs);
            DSUtils.close(errorPs);
            DSUtils.close(insertUpdOutboundJob);
            DSUtils.close(bodyPs);
            DSUtils.close(jobPs);
        }
        return res;
    }

}
