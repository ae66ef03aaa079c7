/*
 * Abstract resolver base that fills the shared report fields for the impl3 log types by reading
 * named values from the report message, falling back through several sources in turn. The token
 * getters default to N/A. The requester and target-system getters try the body, then report
 * variables, then XPath lookups on inbound or outbound context and headers. The business-key and
 * extra-attribute getters pass values through a length limit. The shown subclasses override
 * startResolver and call these getters while binding SQL parameters.
 */
package com.minedex.dsgc.common.logging.resolver.impl3;

import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.resolver.LoggingResolver;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;

import java.util.UUID;

import org.dom4j.Node;

public abstract class LoggingResolver3 extends LoggingResolver{
    public LoggingResolver3(ReportMsgEntity rptMsg, String logType) {
    	super(rptMsg, logType);
	}
	
	@Override
	protected String getToken() {
		// Null and empty both become the literal N/A, so this getter never returns an empty token.
		String token = this.getNodeValueFromReportVar("ConversationIdentifier");
		if(token == null || "".equals(token)){
			token =  "N/A";
    	}
		return token;
	}
	
	@Override
	protected String getOBToken() {
		// Same lookup and N/A default as getToken; OBLoggingResolver binds this value as the token
		// of the outbound row.
		String token = this.getNodeValueFromReportVar("ConversationIdentifier");
		if(token == null || "".equals(token)){
			token =  "N/A";
    	}
		return token;
	}

	@Override
	protected String getReqFrom() {
		String  reqFrom = null;
		
		// Lookup order is body source, then report variable Sender, then three XPath sources; each
		// later step runs only if the earlier result was null or empty.
		reqFrom = this.getNodeValueFromBodyStr("source");
		
		if(reqFrom == null || reqFrom.length() == 0) {
			reqFrom = this.getNodeValueFromReportVar("Sender");
		}
		
		if(reqFrom == null || reqFrom.length() == 0) {
			
			// First tries the reqFrom query parameter of the inbound HTTP request, then any header
			// element named reqFrom, then an inbound transport user header named reqFrom; the
			// first node found supplies the text, and the result stays null if none match.
			Node reqFromNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
			if(reqFromNode == null) {
				reqFromNode = this.getSingeNodeFromHeader("//*[local-name()='reqFrom']");
			}
			if(reqFromNode == null) {
				reqFromNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
			}
			
			if(reqFromNode != null) {
				reqFrom = reqFromNode.getText();
			}
			
		}
		
		return reqFrom;
		
	}

	
	@Override
	protected String getOBReqFrom() {
		String reqFrom = null;
		
		// Same chain as getReqFrom, except the two transport XPath lookups run against the
		// outbound context instead of the inbound one.
		reqFrom = this.getNodeValueFromBodyStr("source");
		
		if (reqFrom == null || reqFrom.length() == 0) {
			reqFrom = this.getNodeValueFromReportVar("Sender");
		}
		
		if (reqFrom == null || reqFrom.length() == 0) {

			Node reqFromNode = this.getSingeNodeFromOutbound(
					"/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
			if (reqFromNode == null) {
				reqFromNode = this.getSingeNodeFromHeader("//*[local-name()='reqFrom']");
			}
			if (reqFromNode == null) {
				reqFromNode = this.getSingeNodeFromOutbound(
						"/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
			}

			if (reqFromNode != null) {
				reqFrom = reqFromNode.getText();
			}

		}

		return reqFrom;
	}

	@Override
	protected String getToSystemCode() {
		String toSystemCode = null;
		
		// Priority is the logToSystem text in the raw report data, then body target, then report
		// variable Receiver; null if all three are empty.
		toSystemCode = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logToSystem");
		
		if(toSystemCode == null || toSystemCode.length() == 0) {
			toSystemCode = this.getNodeValueFromBodyStr("target");
		}
		
		if(toSystemCode == null || toSystemCode.length() == 0) {
			toSystemCode = this.getNodeValueFromReportVar("Receiver");
		}
		
		return toSystemCode;
	}
	
	@Override
    protected String getBizKey1() {
       String  bizKey = null;
    	// A non-null value, including an empty one, goes through splitSpecifyLengthStr with limit
    	// 90; null stays null.
    	String bizKeyNode = this.getNodeValueFromReportVar("BusinessKey");
    	if(null!=bizKeyNode)
    		bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
    	return bizKey;
    }
    
	@Override
    protected String getBizKey2() {
    	String  bizKey = null;
    	// Same as getBizKey1 but reads BusinessKey1; OBResLoggingResolver binds this value into
    	// its job row.
    	String bizKeyNode = this.getNodeValueFromReportVar("BusinessKey1");
    	if(null!=bizKeyNode)
    		bizKey = CommonUtils.splitSpecifyLengthStr(bizKeyNode, 90);
    	return bizKey;
    }
	
	@Override
	protected String getBizType() {
		return this.getNodeValueFromReportVar("BusinessType");
	}
	
	@Override
	protected String getExtraAttr1() {
		// A present value goes through splitSpecifyLengthStr with limit 190; a null or empty value
		// is replaced by a fresh random UUID, so the result is never null and differs on each call
		// when the variable is absent.
		String  extraAttr1 = this.getNodeValueFromReportVar("objectKey");
		if (extraAttr1!=null&&extraAttr1.length() > 0) {
			extraAttr1 = CommonUtils.splitSpecifyLengthStr(extraAttr1, 190);
		}
		else {
			extraAttr1 = UUID.randomUUID().toString();
		
		}
		return extraAttr1;
	}

	@Override
	protected String getExtraAttr2() {
		// Same rule as getExtraAttr1 but reads serviceName and uses limit 90.
		String  extraAttr2 =  this.getNodeValueFromReportVar("serviceName");
		if (extraAttr2!=null&&extraAttr2.length() > 0) {
			extraAttr2 = CommonUtils.splitSpecifyLengthStr(extraAttr2, 90);
		}
		else {
			extraAttr2 = UUID.randomUUID().toString();
		
		}
		return extraAttr2;
	}

}
