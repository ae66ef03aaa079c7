/*
 * Handles the response leg of an inbound instance call. When the report carries fault text, it
 * inserts an error row and keeps the row's generated key. It then stores the response body payload
 * and, if the service is flagged for business-key resolution, queues a keyword-extraction job.
 * Finally it queues an instance-job update on "INST_RES_QUEUE", whose status depends only on
 * whether an error row was written. Any exception is logged with the log type, and startResolver
 * then returns false.
 */
package com.minedex.dsgc.logging.resolver.impl2;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.entitys.InstanceJobEntity;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.mq.MemQueueServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * 
 * InstResLoggingResolver
 * 
 * instance 返回日志解析类
 */

public class InstResLoggingResolver extends LoggingResolver2{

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
		try{
			long logTimeInMillis = this.getLogTimeInMillis();
			Timestamp logDate = null;
			// A log time of 0 is replaced by the current clock for logDate, but savePayload below
			// still receives the raw logTimeInMillis value.
			if (0 == logTimeInMillis){
				logDate = new Timestamp(System.currentTimeMillis());
			}else{
				logDate = new Timestamp(logTimeInMillis);
			}
			
			
			String msgId = getMsgId();
			int errorId = 0;
			// A non-empty logFault node triggers the error insert; the stored text joins logFault,
			// logCustFault and logBD in that order.
			String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
			if (faultText != null && faultText.length() > 0 ) {
				StringBuilder errorbd = new StringBuilder();
				errorbd.append(faultText);
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD"));
				
				errorPs = LoggingDBUtils.getInsertErrorPS(loggingConn);
				errorPs.setString(1, msgId);
				errorPs.setString(2, errorbd.toString());
				errorPs.setTimestamp(3, logDate);
				errorPs.executeUpdate();
				// The generated key becomes errorId; it stays 0 when there is no fault or no key
				// comes back, and 0 later means status "1".
				errorRs = errorPs.getGeneratedKeys();
				if(errorRs.next()){
				    errorId = errorRs.getInt(1);
				}
			}
			String servNo = getServNo();
			String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
			String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
			String resBodyId = UUID.randomUUID().toString();
			// The id returned here is used twice: as the payload reference of the business-key job
			// and as the instance row's ObLob.
			String savedId = savePayload(loggingConn, servNo,logTimeInMillis, resBodyId,msgId,plStoreType,isNeedCompress,true,"BP");

			// 是否需要进行关键字解析
			if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {
				BizKeyJobEntity bj = new BizKeyJobEntity();
				bj.setJobId(UUID.randomUUID().toString());
				bj.setCreationDate(logDate);
				bj.setPlDataType(bodyFormatType);
				bj.setPlId(savedId);
				bj.setServNo(servNo);
				bj.setStoreType(plStoreType);
				bj.setTrackId(msgId);
				bj.setIsCompress(isNeedCompress);
				bj.setPlFlag("RES");
				bj.setPayload(bodyStr);
				// The job carries both the saved payload id and the in-memory body string, tagged
				// "RES" to mark the response side.
				MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);
			}
			
			//更新inbound job
			String rtnCode = getNodeValueFromBodyStr("returnCode");
			// The body node takes priority, and the report variable is the fallback only when the
			// body value is null or empty; the same rule applies to returnMsg.
			if (null == rtnCode || 0 == rtnCode.length()){
				rtnCode = getNodeValueFromReportVar("returnCode");
			}
			String rtnMsg = getNodeValueFromBodyStr("returnMsg");
			if (null == rtnMsg || 0 == rtnMsg.length()){
				rtnMsg = getNodeValueFromReportVar("returnMsg");
			}
			if (null != rtnMsg ){
				byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
				// Messages over 500 UTF-8 bytes are cut to their first 497 bytes. For example, a
				// 620-byte message decodes back from 497 bytes, and a multi-byte character split
				// at the cut decodes as a replacement character.
				if (rtnMsgBArray.length > 500L){
					byte[] subArray = new byte[497];
					for ( int i = 0 ; i < 497; i++){
						subArray[i] = rtnMsgBArray[i];
					}
					rtnMsg = new String(subArray,"UTF-8");
				}
			}
	        int runtimes = this.getRunTimes();
			// The byte cut above happens first; then the result goes through splitSpecifyLengthStr
			// with a limit of 500.
			rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);
			InstanceJobEntity instJE = new InstanceJobEntity();
			instJE.setTrackId(msgId);
			instJE.setRunTimes(runtimes);
			// "1" means no error row was written and "0" means a fault was recorded; the return
			// code does not affect this flag.
			instJE.setInstStatus((0==errorId)?"1":"0");
			instJE.setBizStatusDtl(null);
			instJE.setEndTime(logDate);
			// With storage type "NON" no payload reference is kept, so ObLob is null.
			instJE.setObLob("NON".equals(plStoreType)?null:savedId);
			instJE.setResults(rtnMsg);
			instJE.setInvokeResult(rtnCode);
			instJE.setResTime(logDate);
			instJE.setAttribute2(getMsgSizeInKB()+"");
			// Attribute3 marks this record as coming from the inbound-response path; the outbound
			// response path sets "OB_RES" instead.
			instJE.setAttribute3("INST_RES");
			instJE.setMsgSize(getMsgSizeInByte());
			instJE.setBizKey2(getBizKey2());
			instJE.setMsgnum1(getResMsgNum());
			MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);
			
		} catch (Exception e) {
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + logType);
		}  finally{
			// Only errorRs and errorPs can be non-null here; closing runs whether or not an
			// exception occurred.
			DSUtils.close(errorRs);
			DSUtils.close(errorPs);
			DSUtils.close(bodyPs);
			DSUtils.close(jobPs);
		}
		return res;
	}
	
}
