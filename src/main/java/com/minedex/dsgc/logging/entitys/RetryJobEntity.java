/*
 * Runs one retry job: it re-sends a logged HTTP or SOAP request and records the outcome in the job
 * table. exeJob first runs SQL_UPD_RETRY_INST for the trackId and commits; only if that touches a
 * row does it load the request through RetryMsgEntity, build the URL, credentials and payload into
 * an HttpSendBean and send it with ApiCallUtil. Status, error text, request and response are kept
 * in fields and written by updateRetryJob at the end, whatever happened. getHttpContent chooses
 * between a rebuilt SOAP envelope and the plain body text.
 */
package com.minedex.dsgc.logging.entitys;

import com.minedex.dsgc.common.bean.HttpSendBean;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.env.EnvInfoHelper;
import com.minedex.dsgc.common.http.ApiCallUtil;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.logging.utils.RetryJobDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.dom4j.Node;

public class RetryJobEntity {
	
	/**
	 * Status codes for a job; exeJob itself only sets the S and F values, as literals.
	 */
	public static final String RETRY_JOB_STAT_WATING = "W";
	public static final String RETRY_JOB_STAT_SUCCESS = "S";
	public static final String RETRY_JOB_STAT_FAILED = "F";
	public static final String RETRY_JOB_STAT_RUNNING = "R";
	
	/**
	 * trackId selects the logged request and jobId the job row that gets the result; both must be
	 * set before exeJob.
	 */
	private String trackId;
	private String retrySystem;
	private String jobId;
	private String status;
	/**
	 * Filled during exeJob and written by updateRetryJob; they stay null where the run stops
	 * early.
	 */
	private String reqContent;
	private String resContent;
	private String errorMsg;
	  
	/** 
	 * 执行定时重试任务，结果写回job表
	 * @param loggingConn
	 * @return 总是返回true
	 */
	public boolean exeJob(Connection loggingConn) {
		PreparedStatement updInstRetryStatPs = null;
		
		try {
			updInstRetryStatPs = RetryJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_UPD_RETRY_INST");
			updInstRetryStatPs.setString(1, trackId);
			
			int updRow = updInstRetryStatPs.executeUpdate();
			//单条提交,在executeUpdate会隐性开始一个事务，执行commit方法提交事务
			if (!loggingConn.getAutoCommit()) {
				loggingConn.commit();
			}
			// Zero updated rows means no instance matched the statement's conditions, so nothing
			// is sent and the job ends as F with an explanatory message.
			if (updRow == 0) {
				status = "F";
				errorMsg = "无法进行重试，未找到符合重试要求的日志实例，可能原因：日志实例不存在或者实例状态不对（如：还没有执行完成、正在重试中等 ）";
			} else {
				try {
					//重试
					RetryMsgEntity rme = new RetryMsgEntity(trackId);
					if (!rme.loadData(loggingConn)) {
						throw new IllegalStateException("logged request of " + trackId + " cannot be loaded");
					}
					
					HttpSendBean sbn = new HttpSendBean();
					sbn.setContentType(rme.getContentType());
					sbn.setHttpOperation(rme.getHttpOperation());
					// Requests logged as <anonymous> go out without credentials; any other user is
					// replaced by a fixed retry user whose password is read from a property.
					if ("<anonymous>".equals(rme.getReqUser())) {
						sbn.setUsername(null);
						sbn.setPassword(null);
					}else {
						//TODO 修改密码获取方式
						sbn.setUsername("Retryer");
						//读取重试用的密码
						sbn.setPassword(FndPropertiesHelper.getPropertyValue("DSGC_RETRYER_PD"));
					}
					sbn.setSoapOperation(rme.getSoapOperation());
					//处理URL
					EnvInfoHelper eh = EnvInfoHelper.specifyEnvInfoWithAdminUser(SystemEnvConstants.ENV_CODE);
					// Base URL is the environment's request location plus the cached URI for the
					// service number; a non-empty logged inbound URI takes precedence.
					String baseUrl = eh.getReqLocation() + SvcInfoCacheHelper.getServUri(rme.getServNo());
					if (rme.getIbUri() != null && rme.getIbUri().length() > 0) {
						baseUrl = eh.getReqLocation() + rme.getIbUri();
					}
					// Tracking parameters are appended to the logged query string; reqId is a new
					// random UUID per attempt, so two runs of one job send different values.
					String urlParams = CommonUtils.addParam1ToUrlParamsStr(rme.getUrlParams(), "trackId", rme.getTrackId());
					urlParams = CommonUtils.addParam1ToUrlParamsStr(urlParams, "runTimes", rme.getRunTimes());
					urlParams = CommonUtils.addParam1ToUrlParamsStr(urlParams, "reqFrom", rme.getReqFrom());
					urlParams = CommonUtils.addParam1ToUrlParamsStr(urlParams, "retrySystem", getRetrySystem());
					String obToken = UUID.randomUUID().toString();
					urlParams = CommonUtils.addParam1ToUrlParamsStr(urlParams, "reqId", obToken);
					sbn.setHttpUrl(baseUrl+urlParams);
					
					//获取PAYLOAD BODY 内容
					reqContent = getHttpContent(rme); 
					// getHttpContent runs a second time here; it can change rme's content type and
					// soap operation, which is why both are set again on the next lines.
					sbn.setRequestConent(getHttpContent(rme));
					sbn.setContentType(rme.getContentType());
					sbn.setSoapOperation(rme.getSoapOperation());
					
					// Any exception from loading, building or sending lands in the inner catch and
					// marks the job F with the full exception trace.
					resContent = ApiCallUtil.execute(sbn);
					
					status = "S";
				} catch (Exception e) {
					//重试失败
					status = "F";
					errorMsg = CommonUtils.getExceptionTrackDetailInfo(e);
				}
			}
		} catch (Exception e) {
			status = "F";
			errorMsg = CommonUtils.getExceptionTrackDetailInfo(e);
		} finally {
			DSUtils.close(updInstRetryStatPs);
		}
		
		// Reached on success and on both failure paths, so the job row gets a final status unless
		// this update itself fails.
		updateRetryJob(loggingConn);
		return true;
	}
	
	/**
	 * 更新job表的执行结果
	 * @param loggingConn
	 */
	private void updateRetryJob(Connection loggingConn) {
		PreparedStatement updRetryJobPs = null;
		try {
			updRetryJobPs = RetryJobDBUtils.getSQLPreparedStatement(loggingConn, "SQL_UPD_RETRY_JOB");
			updRetryJobPs.setString(1, status);
			updRetryJobPs.setString(2, errorMsg);
			updRetryJobPs.setString(3, reqContent);
			updRetryJobPs.setString(4, resContent);
			updRetryJobPs.setString(5, jobId);
			updRetryJobPs.executeUpdate();
			//单条提交,在executeUpdate会隐性开始一个事务，执行commit方法提交事务
			if (!loggingConn.getAutoCommit()) {
				loggingConn.commit();
			}
		} catch (Exception e) {
			// A failure to record the result is only printed; exeJob still returns true.
			e.printStackTrace();
			return;
		} finally {
			DSUtils.close(updRetryJobPs);
		}
	}

	public String getHttpContent(RetryMsgEntity rme) {
		//soap operation不为空而且contentType为XML时需要soap处理，其他情况直接取body内容
		String res = null;
		//GET方法没有PAYLOAD，返回null
		if ("GET".equals(rme.getHttpOperation())) {
			return null;
		}
		//如果soapoperation不为空而且contentType为XML
		if (rme.getSoapOperation() != null && rme.getSoapOperation().length() > 0 && CommonUtils.getIsXMLByContentType(rme.getContentType())) {
			// The SOAP version follows whichever envelope namespace the logged body contains, SOAP
			// 1.1 checked first; a body with neither yields null.
			if (rme.getPlBody() != null && rme.getPlBody().contains("http://schemas.xmlsoap.org/soap/envelope/")) {
				return getSoapReqContent(rme, "http://schemas.xmlsoap.org/soap/envelope/");
			} else if(rme.getPlBody() != null && rme.getPlBody().contains("http://www.w3.org/2003/05/soap-envelope")){
				return getSoapReqContent(rme, "http://www.w3.org/2003/05/soap-envelope");
			} else {
				return res;
			}
		} else {
			// A JSON content type with an XML body is switched to XML and the SOAP operation
			// cleared, so a later call on the same rme extracts the body by DOM.
			if (CommonUtils.getRootNodeValueIsXml(rme.getPlBody()) && CommonUtils.getIsJsonByContentType(rme.getContentType())) {
				// 内容实际为xml，所以contentType改为application/xml
				rme.setContentType("application/xml;charset=UTF-8");
				//将soapOperation重置
				rme.setSoapOperation(null);
			}
			return getBodyStrValue(rme);
		}
	}
	
	/**
	 * 构建soap报文
	 * @param rme
	 * @param ns soapenv命名空间
	 * @return
	 */
	private String getSoapReqContent(RetryMsgEntity rme, String ns) {
		//初始化返回值
		String res = "<soapenv:Envelope xmlns:soapenv=\"" + ns + "\">";
		// Each child of the logged header's root is copied into the new Header, one per line; with
		// none, an empty Header element is written.
		List<Node> nodeList = CommonUtils.getRootNodeAllSubNodesByDom(rme.getPlHeader());
		//若Header有值
		if (nodeList != null && !nodeList.isEmpty()) {
			res += "\n<soapenv:Header>\n";
			Iterator<Node> iter = nodeList.iterator();
			while(iter.hasNext()){
				Node subNode = iter.next();
				res += subNode.asXML() + "\n";
			}
			res += "\n</soapenv:Header>";
		} else {
			res += "\n<soapenv:Header/>";
		}
		// Body gets the text of the logged body's root, or an empty Body when that is null.
		String bodyContent = CommonUtils.getRootNodeTextValueByDom(rme.getPlBody());
		if (bodyContent == null) {
			res += "\n<soapenv:Body/>";
		} else {
			res += "\n<soapenv:Body>\n" + bodyContent + "\n</soapenv:Body>";
		}
		res += "\n</soapenv:Envelope>";
		System.out.println("========retry payload=========>\n" + res);
		return res;
	}

	/**
	 * 获取xml中document节点的文本值（java方法）或是直接截取xml
	 * @return
	 */
	private String getBodyStrValue(RetryMsgEntity rme) {
		// XML content types are read through a DOM parse, all others through the substring-based
		// extractor.
		if (CommonUtils.getIsXMLByContentType(rme.getContentType())) {
			return CommonUtils.getRootNodeTextValueByDom(rme.getPlBody());
		} else {
			return CommonUtils.getRootNodeTextValueBySubString(rme.getPlBody());
		}
	}
	
	//===========================================getter setter===========================================
	public String getTrackId() {
		return trackId;
	}
	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}
	public String getRetrySystem() {
		return retrySystem;
	}
	public void setRetrySystem(String retrySystem) {
		this.retrySystem = retrySystem;
	}


	public String getJobId() {
		return jobId;
	}


	public void setJobId(String jobId) {
		this.jobId = jobId;
	}


}
