/*
 * Abstract base that provides the field lookups shared by the impl2 resolvers; subclasses
 * implement only startResolver. Most getters try sources in a fixed order and keep the first
 * non-empty value: a named node in the body string, then a report variable. The token and
 * requester getters go on to XPath lookups in the transport metadata and the header. Each inbound
 * lookup has an OB twin that differs only in searching the outbound metadata. Of these getters,
 * only getToken is sure to return a non-empty value.
 */
package com.minedex.dsgc.logging.resolver.impl2;

import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.resolver.LoggingResolver;

import java.util.UUID;

import org.dom4j.Node;

public abstract class LoggingResolver2 extends LoggingResolver{

	public LoggingResolver2(ReportMsgEntity rptMsg, String logType) {
		super(rptMsg, logType);
	}


	/**
	 * Order: body docCode, report variable businessKey, reqId query parameter, any header element
	 * named reqId, reqId HTTP user header, and finally a random UUID.
	 */
	@Override
	protected String getToken() {
		String token = null;
		token = getNodeValueFromBodyStr("docCode");
		if (null == token || 0 == token.length()) {
			token = getNodeValueFromReportVar("businessKey");
		}
		if (null == token || 0 == token.length()) {
			// These node lookups run only when both text sources are empty, and each later lookup
			// runs only if the previous one found nothing.
			Node tokenNode = getSingeNodeFromInbound(
					"/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
			if (null == tokenNode) {
				tokenNode = getSingeNodeFromHeader("//*[local-name()='reqId']");
			}
			if (null == tokenNode) {
				tokenNode = getSingeNodeFromInbound(
						"/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");
			}
			if (null != tokenNode) {
				token = tokenNode.getText();
			}
		}
		// Checking for "" as well as null also catches a node that was found but has empty text,
		// which then also gets a UUID.
		if (null == token || "".equals(token)) {
			token = UUID.randomUUID().toString();
		}
		return token;
	}


	/**
	 * Same chain as getToken, but it searches the outbound metadata and has no UUID fallback, so
	 * the result can be null or empty.
	 */
	@Override
	protected String getOBToken() {
		String token = null;
		token = getNodeValueFromBodyStr("docCode");
		if (null == token || 0 == token.length()) {
			token = getNodeValueFromReportVar("businessKey");
		}

		if (null == token || 0 == token.length()) {
			Node tokenNode = getSingeNodeFromOutbound(
					"/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
			if (null == tokenNode) {
				tokenNode = getSingeNodeFromHeader("//*[local-name()='reqId']");
			}
			if (null == tokenNode) {
				tokenNode = getSingeNodeFromOutbound(
						"/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");
			}
			if (null != tokenNode) {
				token = tokenNode.getText();
			}
		}
		return token;
	}


	/**
	 * Requester order: body source, report variable Sender, then reqFrom in the inbound query
	 * parameters, any header element, and the user headers.
	 */
	@Override
	protected String getReqFrom() {
		String reqFrom = null;
		reqFrom = getNodeValueFromBodyStr("source");
		if (null == reqFrom || 0 == reqFrom.length()) {
			reqFrom = getNodeValueFromReportVar("Sender");
		}

		if (null == reqFrom || 0 == reqFrom.length()) {
			Node reqFromNode = getSingeNodeFromInbound(
					"/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
			if (null == reqFromNode) {
				reqFromNode = getSingeNodeFromHeader("//*[local-name()='reqFrom']");
			}
			if (null == reqFromNode) {
				reqFromNode = getSingeNodeFromInbound(
						"/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
			}
			if (null != reqFromNode) {
				reqFrom = reqFromNode.getText();
			}
		}
		return reqFrom;
	}


	/**
	 * Outbound twin of getReqFrom with the same order; it returns null when no source has a value.
	 */
	@Override
	protected String getOBReqFrom() {
		String reqFrom = null;
		reqFrom = getNodeValueFromBodyStr("source");
		if (null == reqFrom || 0 == reqFrom.length()) {
			reqFrom = getNodeValueFromReportVar("Sender");
		}

		if (null == reqFrom || 0 == reqFrom.length()) {
			Node reqFromNode = getSingeNodeFromOutbound(
					"/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
			if (null == reqFromNode) {
				reqFromNode = getSingeNodeFromHeader("//*[local-name()='reqFrom']");
			}
			if (null == reqFromNode) {
				reqFromNode = getSingeNodeFromOutbound(
						"/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
			}
			if (null != reqFromNode) {
				reqFrom = reqFromNode.getText();
			}
		}
		return reqFrom;
	}


	/**
	 * Target system order: logToSystem in the raw report data, body target, then report variable
	 * Receiver; the result may be null.
	 */
	@Override
	protected String getToSystemCode() {
		String toSystemCode = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logToSystem");
		if ( null == toSystemCode || 0 == toSystemCode.length()){
			toSystemCode = getNodeValueFromBodyStr("target");
		}
		if ( null == toSystemCode || 0 == toSystemCode.length()){
			toSystemCode = getNodeValueFromReportVar("Receiver");
		}
		return toSystemCode;
	}


	/**
	 * Reads only the report variable businessKey, with no body lookup, and passes it through
	 * splitSpecifyLengthStr with 90; it returns null when the variable is absent.
	 */
	@Override
	protected String getBizKey1() {
		String bizKey = null;
		String bizKeyNode = getNodeValueFromReportVar("businessKey");
		if (null != bizKeyNode) {
			bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
		}
		return bizKey;
	}


	/**
	 * Same as getBizKey1, but it reads the businessKey1 report variable.
	 */
	@Override
	protected String getBizKey2() {
		String bizKey = null;
		String bizKeyNode = getNodeValueFromReportVar("businessKey1");
		if (null != bizKeyNode) {
			bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
		}
		return bizKey;
	}
	

	/**
	 * Business type comes from body docType, falling back to report variable businessType when
	 * that is null or empty.
	 */
	@Override
	protected String getBizType() {
		String bizType = getNodeValueFromBodyStr("docType");
		if (null == bizType || 0 == bizType.length() ){
			bizType = getNodeValueFromReportVar("businessType");
		}
		return bizType;
	}

	/**
	 * Read from the body property node only; an empty string is passed on rather than treated as
	 * missing.
	 */
	@Override
	protected String getExtraAttr1() {
		String extraAttr1 = getNodeValueFromBodyStr("property");
		if (null != extraAttr1) {
			extraAttr1 = CommonUtils.splitSpecifyLengthStr(extraAttr1, 90);
		}
		return extraAttr1;
	}

	
}
