/*
 * Runs one retry job: it marks the tracked log instance as retrying, rebuilds the original HTTP
 * request from the stored message, sends it again and records the outcome. exeJob drives this
 * sequence and always ends by calling updateRetryJob, which writes the status, error text, request
 * body and response body to the job row keyed by jobId. getHttpContent decides how the body is
 * rebuilt, either as a SOAP envelope or as extracted plain text, and may change the message's
 * content type on the way. Statements come from RetryJobDBUtils by number.
 */
package com.minedex.dsgc.common.logging.entitys;

import com.minedex.dsgc.common.bean.HttpSendBean;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.http.ApiCallUtil;
import com.minedex.dsgc.common.logging.utils.RetryJobDBUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

public class RetryJobEntity{

	/**
	 * Status codes stored in the job row; exeJob itself sets only success or failed.
	 */
	public static final String RETRY_JOB_STAT_WATING = "W";
	public static final String RETRY_JOB_STAT_SUCCESS = "S";
	public static final String RETRY_JOB_STAT_FAILED = "F";
	public static final String RETRY_JOB_STAT_RUNNING = "R";
	
	

	
	/**
	 * trackId selects the log instance and its stored message, and jobId selects the job row
	 * updated at the end.
	 */
	private String trackId;
	private String retrySystem;
	private String jobId;
	private String status;
	private String reqContent;
	private String resContent;
	private String errorMsg;
	
	
	
	/**
	 * Statement 3 claims the instance by trackId and is committed at once when auto-commit is off,
	 * so the claim stays in place even if the resend fails. The method returns true in every case,
	 * so the outcome must be read from status and the job row.
	 */
	public boolean exeJob(Connection loggingConn){
		PreparedStatement updInstRetryStatPs = null;
		try{
			updInstRetryStatPs = RetryJobDBUtils.getSQLPreparedStatement(loggingConn, 3);
			updInstRetryStatPs.setString(1, this.trackId);
			int updRow = updInstRetryStatPs.executeUpdate();
			if(!loggingConn.getAutoCommit()){
				loggingConn.commit();
			}
			if(updRow == 0){// no log instance in a state that allows a retry
				this.status = RetryJobEntity.RETRY_JOB_STAT_FAILED;
				errorMsg = "\u65e0\u6cd5\u8fdb\u884c\u91cd\u8bd5\uff0c\u672a\u627e\u5230\u7b26\u5408\u91cd\u8bd5\u8981\u6c42\u7684\u65e5\u5fd7\u5b9e\u4f8b\uff0c\u53ef\u80fd\u539f\u56e0\uff1a\u65e5\u5fd7\u5b9e\u4f8b\u4e0d\u5b58\u5728\u6216\u8005\u5b9e\u4f8b\u72b6\u6001\u4e0d\u5bf9\uff08\u5982\uff1a\u8fd8\u6ca1\u6709\u6267\u884c\u5b8c\u6210\u3001\u6b63\u5728\u91cd\u8bd5\u4e2d\u7b49 \uff09";
			}else{
				try{
					RetryMsgEntity rme = new RetryMsgEntity(this.trackId);
					rme.loadData(loggingConn);
					HttpSendBean sbn = new HttpSendBean();
					sbn.setContentType(rme.getContentType());
					sbn.setHttpOperation(rme.getHttpOperation());
					// An anonymous original request is resent without credentials. Any other
					// request uses a fixed user and a password read from properties.
					if("<anonymous>".equals(rme.getReqUser())){
						sbn.setUsername(null);
						sbn.setPassword(null);
					}else{
						sbn.setUsername("Retryer");
						sbn.setPassword(FndPropertiesHelper.getPropertyValue("DSGC_RETRYER_PD"));
					}

					sbn.setSoapOperation(rme.getSoapOperation());
					// The URL is the base property plus the cached service URI, unless the message
					// carries its own non-empty inbound URI, which then replaces the service part.
					String baseUrl = FndPropertiesHelper.getPropertyValue("ESB_HTTP_BASIC_URL") + SvcInfoCacheHelper.getServUri(rme.getServNo());
					if(rme.getIbUri() != null && rme.getIbUri().length() > 0) {
						baseUrl = FndPropertiesHelper.getPropertyValue("ESB_HTTP_BASIC_URL") + rme.getIbUri();
					}
					// Four query parameters are appended: trackId, runTimes, retrySystem and a new
					// random reqId for each attempt.
					String urlParams = CommonUtils.addParam1ToUrlParamsStr(rme.getUrlParams(), "trackId", rme.getTrackId());
					urlParams = CommonUtils.addParam1ToUrlParamsStr(urlParams, "runTimes", rme.getRunTimes())	;	
					urlParams = CommonUtils.addParam1ToUrlParamsStr(urlParams, "retrySystem", this.getRetrySystem())	;
					String obToken = UUID.randomUUID().toString();
					urlParams = CommonUtils.addParam1ToUrlParamsStr(urlParams, "reqId", obToken);
					sbn.setHttpUrl(baseUrl+urlParams);
					this.reqContent = getHttpContent(rme);
					// This rebuilds the body a second time. getHttpContent may change rme's
					// content type and SOAP operation, so they are copied into sbn again here.
					sbn.setContentType(rme.getContentType());
					sbn.setSoapOperation(rme.getSoapOperation());
					sbn.setRequestConent(getHttpContent(rme));
					// Any exception while loading, building or sending lands in the catch below,
					// which marks the job failed with the exception trace as its error text.
					this.resContent = ApiCallUtil.execute(sbn);
					this.status = RetryJobEntity.RETRY_JOB_STAT_SUCCESS;
				}catch (Exception e) {
					this.status = RetryJobEntity.RETRY_JOB_STAT_FAILED;
					this.errorMsg = CommonUtils.getExceptionTrackDetailInfo(e);
				}
			}
		}catch(Exception e){
			this.status = RetryJobEntity.RETRY_JOB_STAT_FAILED;
			this.errorMsg = CommonUtils.getExceptionTrackDetailInfo(e);
		}finally{
			DSUtils.close(updInstRetryStatPs);
		}
		// Runs after success, after failure, and after a failed or empty claim.
		updateRetryJob(loggingConn);
		return true;
	}
	
	/**
	 * Writes status, error, request and response to the job row, committing when auto-commit is
	 * off. Its own errors are only printed.
	 */
	private void updateRetryJob(Connection loggingConn){
		PreparedStatement updRetryJobPs = null;
		try {
			updRetryJobPs = RetryJobDBUtils.getSQLPreparedStatement(loggingConn, 4);
			updRetryJobPs.setString(1, this.status);
			updRetryJobPs.setString(2, this.errorMsg);
			updRetryJobPs.setString(3, this.reqContent);
			updRetryJobPs.setString(4, this.resContent);
			updRetryJobPs.setString(5, this.jobId);
			updRetryJobPs.executeUpdate();
			if(!loggingConn.getAutoCommit()){
				loggingConn.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DSUtils.close(updRetryJobPs);
		}
	}
	
	/**
	 * Returns null for GET, for any method other than POST, and for a SOAP-style POST whose body
	 * contains neither SOAP namespace.
	 */
	public String getHttpContent(RetryMsgEntity rme){
		String res = null;
		if("GET".equals(rme.getHttpOperation())){
			return null;
		}else if("POST".equals(rme.getHttpOperation())){
			if(rme.getSoapOperation() != null &&
					rme.getSoapOperation().length()>0 &&
					CommonUtils.getIsXMLByContentType(rme.getContentType())){// build a SOAP envelope matching the stored version
				if(rme.getPlBody() != null && rme.getPlBody().contains("http://schemas.xmlsoap.org/soap/envelope/")) return this.getSoapReqContent(rme, "http://schemas.xmlsoap.org/soap/envelope/");
				else if(rme.getPlBody() != null && rme.getPlBody().contains("http://www.w3.org/2003/05/soap-envelope")) return this.getSoapReqContent(rme, "http://www.w3.org/2003/05/soap-envelope");
			}else{
				if(CommonUtils.getRootNodeValueIsXml(rme.getPlBody())){// XML body sent as JSON: resend as plain XML
					if(CommonUtils.getIsJsonByContentType(rme.getContentType()) ){
						rme.setContentType("application/xml;charset=UTF-8");
						rme.setSoapOperation(null);
					}
				}
				return this.getBodyStrValue(rme);
			}
		}
		return res;
	}
	
	/**
	 * The header and body text come from the stored header and body. A null result gives an empty
	 * self-closing element, so a missing header produces <soapenv:Header/>.
	 */
	private String getSoapReqContent(RetryMsgEntity rme, String ns){
		String res = "<soapenv:Envelope xmlns:soapenv=\""+ns+"\">";
		String headerContent = CommonUtils.getRootNodeTextValueBySubString(rme.getPlHeader());
		if(headerContent == null){
			res +="\n<soapenv:Header/>";
		}else{
			res +="\n<soapenv:Header>\n"+headerContent+"\n</soapenv:Header>";
		}
		String bodyContent = CommonUtils.getRootNodeTextValueByDom(rme.getPlBody());
		if(bodyContent == null){
			res +="\n<soapenv:Body/>";
		}else{
			res +="\n<soapenv:Body>\n"+bodyContent+"\n</soapenv:Body>";
		}
		res +="\n</soapenv:Envelope>";
		return res;
	}
	
	/**
	 * XML content types get the root's content through a DOM parse; all other types get it by
	 * substring.
	 */
	private String getBodyStrValue(RetryMsgEntity rme){
		if(CommonUtils.getIsXMLByContentType(rme.getContentType())){
			return CommonUtils.getRootNodeTextValueByDom(rme.getPlBody());
		}else{
			return CommonUtils.getRootNodeTextValueBySubString(rme.getPlBody());
		}
	}
	
	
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
