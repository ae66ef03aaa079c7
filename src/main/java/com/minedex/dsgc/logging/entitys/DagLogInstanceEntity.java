/*
 * Mutable holder for one gateway call-log row. It records who called (consumer code and client
 * IP), the route and backend code, the request and response sides with method, URI, sizes, content
 * types, headers and result code, and two timings. It has no logic: every field has a plain getter
 * and setter, and a field that is never set stays null.
 */
package com.minedex.dsgc.logging.entitys;

import java.sql.Timestamp;

/**
 * 网关（DAG）调用日志实例：一条DAG_LOG_INSTANCE记录，extraAttr1~4为API名称、消费者名称、应用编码、应用名称
 */
public class DagLogInstanceEntity {

	/**
	 * Every field here is an object type, so a row read without a column leaves that field null
	 * rather than at a default.
	 */
	private String csmCode;
	private String extraAttr1;
	private String extraAttr2;
	private String extraAttr3;
	private String extraAttr4;
	/**
	 * Timestamp rather than Date, so the values pass straight through JDBC setTimestamp and
	 * getTimestamp with sub-second precision.
	 */
	private Timestamp startTime;
	private Timestamp creationDate;
	private String clientIp;
	private String bsCode;
	private String routeCode;
	private String httpMethod;
	/**
	 * Message sizes are kept as strings, so callers must parse them before doing any arithmetic.
	 */
	private String reqMsgSize;
	private String ibUri;
	private String apiCode;
	private String reqContentType;
	/**
	 * Request headers are held as one string rather than a map, in whatever format the setter is
	 * given.
	 */
	private String reqHeaders;
	/**
	 * The response code is a string as well, so comparisons against numeric codes need a parse or
	 * a string match.
	 */
	private String resCode;
	private String resMsgSize;
	private String resContentType;
	private String resHeaders;
	/**
	 * Integer rather than int, so an absent timing stays null instead of reading as 0.
	 */
	private Integer costTime;
	private Integer bsCost;

	public String getCsmCode() {
		return csmCode;
	}

	public void setCsmCode(String csmCode) {
		this.csmCode = csmCode;
	}

	public String getExtraAttr1() {
		return extraAttr1;
	}

	public void setExtraAttr1(String extraAttr1) {
		this.extraAttr1 = extraAttr1;
	}

	public String getExtraAttr2() {
		return extraAttr2;
	}

	public void setExtraAttr2(String extraAttr2) {
		this.extraAttr2 = extraAttr2;
	}

	public String getExtraAttr3() {
		return extraAttr3;
	}

	public void setExtraAttr3(String extraAttr3) {
		this.extraAttr3 = extraAttr3;
	}

	public String getExtraAttr4() {
		return extraAttr4;
	}

	public void setExtraAttr4(String extraAttr4) {
		this.extraAttr4 = extraAttr4;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getBsCode() {
		return bsCode;
	}

	public void setBsCode(String bsCode) {
		this.bsCode = bsCode;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getReqMsgSize() {
		return reqMsgSize;
	}

	public void setReqMsgSize(String reqMsgSize) {
		this.reqMsgSize = reqMsgSize;
	}

	public String getIbUri() {
		return ibUri;
	}

	public void setIbUri(String ibUri) {
		this.ibUri = ibUri;
	}

	public String getApiCode() {
		return apiCode;
	}

	public void setApiCode(String apiCode) {
		this.apiCode = apiCode;
	}

	public String getReqContentType() {
		return reqContentType;
	}

	public void setReqContentType(String reqContentType) {
		this.reqContentType = reqContentType;
	}

	public String getReqHeaders() {
		return reqHeaders;
	}

	public void setReqHeaders(String reqHeaders) {
		this.reqHeaders = reqHeaders;
	}

	public String getResCode() {
		return resCode;
	}

	public void setResCode(String resCode) {
		this.resCode = resCode;
	}

	public String getResMsgSize() {
		return resMsgSize;
	}

	public void setResMsgSize(String resMsgSize) {
		this.resMsgSize = resMsgSize;
	}

	public String getResContentType() {
		return resContentType;
	}

	public void setResContentType(String resContentType) {
		this.resContentType = resContentType;
	}

	public String getResHeaders() {
		return resHeaders;
	}

	public void setResHeaders(String resHeaders) {
		this.resHeaders = resHeaders;
	}

	public Integer getCostTime() {
		return costTime;
	}

	public void setCostTime(Integer costTime) {
		this.costTime = costTime;
	}

	public Integer getBsCost() {
		return bsCost;
	}

	public void setBsCost(Integer bsCost) {
		this.bsCost = bsCost;
	}
}
