/*
 * Handles the response to an outbound call. It records any fault text as an error row, saves the
 * response body payload, and optionally queues a business-key job flagged "RES". It then works out
 * the call's success status and queues an outbound job and an instance job on "INST_RES_QUEUE" for
 * asynchronous updating. Success is judged either from the default result nodes or from a node
 * name and expected value configured per service and target system, and an error row always forces
 * failure. Exceptions are logged and give false.
 */
package com.minedex.dsgc.logging.resolver.impl1;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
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
			long logTimeInMillis = this.getLogTimeInMillis();
			Timestamp logDate = null;
			// A log time of 0 falls back to the current clock for the log, end and response dates.
			if (logTimeInMillis == 0) {
				logDate = new Timestamp(System.currentTimeMillis());
			} else {
				logDate = new Timestamp(logTimeInMillis);
			}

			String msgId = this.getMsgId();
			// errorId stays 0 when there is no fault text or the insert returns no generated key;
			// every later check treats 0 as "no error".
			int errorId = 0;
			String faultText = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
			// The error text concatenates the logFault, logCustFault and logBD node texts in that
			// order, but a row is written only when logFault itself is non-empty.
			if (faultText != null && faultText.length() > 0) {
				StringBuilder errorbd = new StringBuilder();
				errorbd.append(faultText);
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logCustFault"));
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD"));

				errorPs = LoggingDBUtils.getInsertErrorPS(loggingConn);
				errorPs.setString(1, msgId);
				errorPs.setString(2, errorbd.toString());
				errorPs.setTimestamp(3, logDate);
				errorPs.executeUpdate();
				// The database-generated key of the error row becomes errorId, which later links
				// the outbound job to this error.
				errorRs = errorPs.getGeneratedKeys();
				if (errorRs.next()) {
					errorId = errorRs.getInt(1);
				}
			}
			String servNo = this.getServNo();
			String plStoreType = SvcInfoCacheHelper.getPayloadStoreType(servNo);
			String isNeedCompress = SvcInfoCacheHelper.getIsNeedCompress(servNo);
			// The response body is saved under a fresh UUID. The id savePayload returns feeds the
			// business-key job, the outbound job and the instance job.
			String resBodyId = UUID.randomUUID().toString();
			String savedId = savePayload(loggingConn, servNo, logTimeInMillis, resBodyId, msgId, plStoreType,
					isNeedCompress, true, "BP");
			//服务如果配置了，解析业务键
			if (SvcInfoCacheHelper.getIsBizResolve(servNo)) {
				BizKeyJobEntity bj = new BizKeyJobEntity();
				bj.setJobId(UUID.randomUUID().toString());
				bj.setCreationDate(logDate);
				bj.setPlDataType(this.bodyFormatType);
				bj.setPlId(savedId);
				bj.setServNo(servNo);
				bj.setStoreType(plStoreType);
				bj.setTrackId(msgId);
				bj.setIsCompress(isNeedCompress);
				bj.setPlFlag("RES");
				bj.setPayload(this.bodyStr);
				// 添加到业务键处理队列
				MemQueueServer.forceEnqueue("BIZ_KEY_QUEUE", bj);
			}
			String toSystem = this.getToSystemCode();
			String validResType = SvcInfoCacheHelper.getValidResultType(servNo, toSystem);
			// systemResCode starts at "0" (failure) and becomes "1" only when the result check
			// below passes.
			String rtnCode = null, rtnMsg = null, systemResCode = "0";
			// In default mode resultType "0" means success. The message combines resultCode and
			// resultMessage: "E01" and "ok" give "E01:ok", while a lone resultCode "E01" gives
			// "E01".
			if ("DFT".equals(validResType)) {
				rtnCode = this.getNodeValueFromBodyStr("resultType");// 服务结果 取值规则：成功“0”，失败“1”，部分成功“2”
				rtnMsg = this.getNodeValueFromBodyStr("resultMessage");
				String rtnMsg1 = this.getNodeValueFromBodyStr("resultCode");
				if (rtnMsg != null && rtnMsg.length() > 0) {
					if (rtnMsg1 != null && rtnMsg1.length() > 0) {
						rtnMsg = rtnMsg1 + ":" + rtnMsg;
					}
				} else {
					if (rtnMsg1 != null && rtnMsg1.length() > 0) {
						rtnMsg = rtnMsg1;
					}
				}
				if ("0".equals(rtnCode)) {
					systemResCode = "1";
				}
			} else {
				// Element 0 is the node to read and element 1 the expected value. Success means
				// both are null, or the read value equals the expected one; with element 0 null,
				// rtnCode stays null, so success needs element 1 null too.
				String[] validResExpr = SvcInfoCacheHelper.getValidResNodeName(servNo, toSystem);
				if (validResExpr[0] != null) {
					rtnCode = this.getNodeValueFromBodyStr(validResExpr[0]);
				}
				if ((validResExpr[1] == null && rtnCode == null)
						|| (validResExpr[1] != null && validResExpr[1].equals(rtnCode))) {
					systemResCode = "1";
				}
			}
			// A written error row overrides any successful result check.
			if (errorId != 0) {
				systemResCode = "0";
			}
			String obId = this.getLogOBid();
			int runtimes = this.getRunTimes();
			// The message is passed through splitSpecifyLengthStr with 500 before both jobs
			// receive it.
			rtnMsg = CommonUtils.splitSpecifyLengthStr(rtnMsg, 500);
			// outbound job entity 对象,添加到队列异步处理
			OBJobEntity obJE = new OBJobEntity();
			obJE.setObUUID(obId);
			obJE.setResTime(logDate);
			obJE.setStatus(systemResCode);
			obJE.setInvokeResult(rtnCode);
			obJE.setResult(rtnMsg);
			obJE.setResBodyLob("NON".equals(plStoreType) ? null : savedId);
			// The error link is errorId as text, "0" when no error row was written.
			obJE.setErrorLob(errorId + "");
			obJE.setResMsgSize(this.getMsgSizeInByte());
			obJE.setServNO(servNo);
			obJE.setTrackId(msgId);
			obJE.setRunTimes(runtimes);
			MemQueueServer.forceEnqueue("INST_RES_QUEUE", obJE);
			// instance job entity 对象,添加到队列异步处理
			InstanceJobEntity instJE = new InstanceJobEntity();
			instJE.setTrackId(msgId);
			instJE.setRunTimes(runtimes);
			// Instance status depends only on whether an error row exists. bizStatusDtl pairs the
			// target system with the result code, e.g. toSystem + ":1".
			instJE.setInstStatus(errorId == 0 ? "1" : "0");
			instJE.setBizStatusDtl(toSystem + ":" + systemResCode);
			instJE.setEndTime(logDate);
			instJE.setObLob("NON".equals(plStoreType) ? null : savedId);
			instJE.setResults(rtnMsg);
			instJE.setInvokeResult(rtnCode);
			instJE.setResTime(logDate);
			instJE.setAttribute2(this.getMsgSizeInKB() + "");
			instJE.setAttribute3("INST_OB_RES");
			instJE.setMsgSize(this.getMsgSizeInByte());
			instJE.setBizKey2(this.getBizKey2());
			instJE.setMsgnum1(this.getResMsgNum());
			// Both jobs go to the same queue, the outbound job first and then the instance job.
			MemQueueServer.forceEnqueue("INST_RES_QUEUE", instJE);
		} catch (Exception e) {
			res = false;
			DSGCLogger.error("DSGC_LOGGING", e, "failed to resolve : " + this.logType);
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
