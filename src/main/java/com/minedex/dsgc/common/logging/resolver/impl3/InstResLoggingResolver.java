/*
 * Records the response to a plain request. Any logFault text in the report data becomes an error
 * row, and its generated key is kept in errorId. The body payload is saved under a fresh UUID, and
 * a RES job payload row is added only when the save returned an id and there was no error. The
 * return code and message come from the body, falling back to the report variables. They are
 * written with the payload id into a statement 21 job log row with status INST_RES. Exceptions are
 * logged under DSGC_LOGGING and return false.
 */
package com.minedex.dsgc.common.logging.resolver.impl3;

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

public class InstResLoggingResolver extends LoggingResolver3{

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
			if(logTimeInMillis == 0) logDate = new Timestamp(System.currentTimeMillis());
			else logDate = new Timestamp(logTimeInMillis);
			String msgId = getMsgId();
			// 0 means no error row; it stays 0 when there is no fault text or no generated key.
			int errorId = 0;
			//首先处理错误表
			String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
			// Only a non-empty logFault triggers an error row; its text is logFault, logCustFault
			// and logBD appended in that order.
			if(faultText != null && faultText.length() > 0) {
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
				if(errorRs.next()) errorId = errorRs.getInt(1);			
			}
			
			String servNo = getServNo();
			String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
			String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);

			// body
			String resBodyId = UUID.randomUUID().toString();
			String saveId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType, isNeedCompress, true, "BP");
			
			//JobPayload表插入数据
			if(saveId != null && saveId.length() > 0 && errorId == 0) {
				BizKeyJobEntity.insertBizKeyJob(loggingConn, servNo, msgId, saveId, "RES", bodyFormatType, plStoreType, isNeedCompress);
			}
			
			// No validity rule applies here; an empty or missing body value falls back to the
			// report variable.
			String rtnCode = getNodeValueFromBodyStr("returnCode");
			if(rtnCode == null || rtnCode.length() == 0){
				rtnCode = getNodeValueFromReportVar("returnCode");
			} 
			String rtnMsg = getNodeValueFromBodyStr("returnMsg");
			if(rtnMsg == null || rtnMsg.length() == 0){
				rtnMsg = getNodeValueFromReportVar("returnMsg");
			} 
			// An rtnMsg over 500 UTF-8 bytes is cut to its first 497 bytes and decoded again, e.g.
			// 520 bytes become 497; the cut counts bytes, not characters.
			if(rtnMsg != null){
				byte[] rtnMsgBArray = rtnMsg.getBytes("UTF-8");
				if(rtnMsgBArray.length>500){
					byte[] subArray = new byte[497];
					for(int i=0;i<497;i++){
						subArray[i] = rtnMsgBArray[i];
					}
					rtnMsg = new String(subArray,"UTF-8");
				}
			}
			//JobLog表
			jobPs = LoggingDBUtils.getSQLPreparedStatement(loggingConn, 21);
			jobPs.setString(1, msgId);
			jobPs.setInt(2, getRunTimes());
			// Parameter 3 is 1 without an error row and 0 with one.
			if(errorId == 0)  jobPs.setString(3, "1");
			else jobPs.setString(3, "0");
			// This path computes no validity flag, so the hint column gets null.
			jobPs.setString(4, null);  //提示信息字段，用来表示对接方返回结果是否重要值标记
			jobPs.setTimestamp(5, logDate);
			// Store type NON keeps no payload reference; otherwise saveId is stored as returned by
			// savePayload.
			if("NON".equals(plStoreType)) jobPs.setNull(6, 0);
			else jobPs.setString(6, saveId);
			jobPs.setString(7, rtnMsg);
			jobPs.setString(8, rtnCode);
			jobPs.setTimestamp(9, logDate);
			jobPs.setTimestamp(10, logDate);
			jobPs.setString(11, getMsgSizeInKB()+""); //RES_MSG_SIZE
			jobPs.setString(12, "INST_RES");  //STATUS
			jobPs.setDouble(13, getMsgSizeInByte());  //RES_MSG_SIZE_IN_BYTE
			jobPs.setString(14, getBizKey2());
			jobPs.setLong(15, getResMsgNum());
			jobPs.executeUpdate();
			
		} catch (Exception e) {
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e,"failed to resolve : "+logType);
		}finally {
			DSUtils.close(errorRs);
			DSUtils.close(errorPs);
			DSUtils.close(bodyPs);
			DSUtils.close(jobPs);
		}
		return res;
	}

}
