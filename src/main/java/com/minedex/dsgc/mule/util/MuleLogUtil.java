/*
 * Builds four XML log records as strings for one message in a Mule flow: the inbound request
 * (INST), the outbound call (OB), the outbound reply (OB_RES) and the inbound reply (INST_RES).
 * Each builder reads message properties, flow variables and the logging payload from the
 * MuleEvent. The optional param map can override them through its "uri" and "operation" entries,
 * and fixed esbLog markup is wrapped around the result. getInstLog resolves the target uri and
 * stores it in the "uri" flow variable, which the other three builders read first, so it should
 * run before them on the same event. Header values pass through escapeXml, while the payload is
 * inserted as raw markup; the OB and reply builders first trim it with getSoapBody.
 */
package com.minedex.dsgc.mule.util;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.api.MuleEvent;

/**
 * Stateless static helpers: each builder creates its own StringBuffer, so calls share nothing
 * except the event they are given.
 */
public class MuleLogUtil {
	/**
	 * Each constant matches the logType text written by one builder, e.g. getObResLog emits
	 * OB_RES.
	 */
	public final static String STAGE_INST = "INST";// 接入层
	public final static String STAGE_OB = "OB";// 客户端
	public final static String STAGE_OB_RES = "OB_RES";// 客户端Response
	public final static String STAGE_INST_RES = "INST_RES";// 接入层Response

	/**
	 * 生成接入层请求日志
	 */
	public static String getInstLog(MuleEvent event, Map<String, String> param) {
		StringBuffer instLog = new StringBuffer();

		instLog.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<esbLog>" + " <logType>INST</logType>");
		// All four builders write the same root message id, so their records for one exchange can
		// be joined on logMsgId; logTime is epoch milliseconds.
		instLog.append("<logMsgId>" + event.getMessage().getMessageRootId() + "</logMsgId>");
		instLog.append("<logTime>"+System.currentTimeMillis()+"</logTime>");
		// inst基本信息
		instLog.append("<logIB>\r\n"
				+ "<xml-fragment name=\""+(String) event.getMessage().getInboundProperty("http.listener.path")+"\">\r\n"
				+ "<con:service xmlns:con=\"http://www.bea.com/wli/sb/context\"></con:service>\r\n"
				+ "<con:transport xmlns:con=\"http://www.bea.com/wli/sb/context\">\r\n");
		
		// The uri comes from the first non-empty source: the "uri" flow variable, then param
		// "uri", then the inbound http.request.path, which may still be null.
		String uri = (String) event.getFlowVariable("uri");
		if(uri == null || "".equals(uri)) {
			uri = param.get("uri");
		}
		if(uri == null || "".equals(uri)) {
			uri = (String) event.getMessage().getInboundProperty("http.request.path");
		}
		System.out.println("--INST-uri->"+uri);
		// Storing the resolved uri back into the flow variable lets the OB, OB_RES and INST_RES
		// builders reuse it, since they read that variable first.
		event.setFlowVariable("uri", uri);
		
		// inst请求转发路径---从配置属性中获取
		instLog.append( "<con:uri>" + escapeXml(uri)
				+ "</con:uri>\r\n" + "<con:mode>request-response</con:mode>\r\n");
		instLog.append("<con:qualityOfService>best-effort</con:qualityOfService>\r\n"
				+ "<con:request xmlns:http=\"http://www.bea.com/wli/sb/transports/http\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"http:HttpRequestMetaData\">\n"
				+ "<tran:headers xmlns:tran=\"http://www.bea.com/wli/sb/transports\" xsi:type=\"http:HttpRequestHeaders\">\r\n");
		
		//reqFrom
		String reqFrom = (String)event.getMessage().getInboundProperty("reqFrom");
		// The inbound property wins over the outbound one, and "N/A" marks a header found in
		// neither; reqId below follows the same order.
		if(reqFrom == null) {
			reqFrom = (String)event.getMessage().getOutboundProperty("reqFrom");
		}
		if (reqFrom == null) {
			reqFrom = "N/A";
		}
		instLog.append("<tran:user-header name=\"reqFrom\" value=\"" + escapeXml(reqFrom) + "\"/>\r\n");
		
		//reqId
		String reqId = (String)event.getMessage().getInboundProperty("reqId");
		if(reqId == null) {
			reqId = (String)event.getMessage().getOutboundProperty("reqId");
		}
		if (reqId == null) {
			reqId = "N/A";
		}
		instLog.append("<tran:user-header name=\"reqId\" value=\""+ escapeXml(reqId)+ "\"/>\r\n");
		
		//reqTime
		String reqTime = "";
		// A missing reqTime is filled with the current local time in yyyy/MM/dd HH:mm:ss form,
		// whereas getObLog leaves it empty.
		if(event.getMessage().getInboundProperty("reqTime") != null) {
			reqTime = event.getMessage().getInboundProperty("reqTime").toString();
		}else {
			SimpleDateFormat sld = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			reqTime = sld.format(date);
		}
		instLog.append("<tran:user-header name=\"reqTime\" value=\""+ escapeXml(reqTime)+ "\"/>\r\n");
		
		// Concatenating with "" turns a missing content-type into the text "null" instead of
		// failing.
		String content_type = ""+event.getMessage().getInboundProperty("content-type");
		instLog.append("<http:Content-Type>"+escapeXml(content_type)+"</http:Content-Type>\n");
		
		// escapeXml returns null for a missing host, so the element then holds the text "null".
		String host = (String)event.getMessage().getInboundProperty("host");
		if(host == null) {
			host = (String)event.getMessage().getOutboundProperty("host");
		}
		instLog.append("<http:Host>" + escapeXml(host)
				+ "</http:Host>\r\n"
				+ "</tran:headers>\n");
		
		instLog.append("<tran:encoding xmlns:tran=\"http://www.bea.com/wli/sb/transports\">UTF-8</tran:encoding>\n");
		String absolute_URI = event.getEncoding();
		instLog.append("<http:absolute-URI>" + absolute_URI
				+ "</http:absolute-URI>\r\n");
		
		String queryString = "";
		if(event.getMessage().getInboundProperty("http.query.string") != null) {
			queryString = escapeXml(event.getMessage().getInboundProperty("http.query.string").toString());
		}
		
		
		
		instLog.append("<http:query-string>" + queryString
				+ "</http:query-string>\r\n");
		String soapOper = "";
		// The operation name is the text after the last "}", e.g. "{urn:svc}getOrder" gives
		// "getOrder"; with no "}" lastIndexOf is -1 and the whole value is kept. A non-empty param
		// "operation" replaces it.
		if (event.getFlowVariable("cxf_operation") != null) {
			String soapaction = event.getFlowVariable("cxf_operation").toString();
			soapOper = soapaction.substring(soapaction.lastIndexOf("}") + 1);
		}
		if( param.get("operation") != null && !"".equals(param.get("operation")) ) {
			soapOper = param.get("operation");
		}
		instLog.append("<http:SOAPAction>" + soapOper
				+ "</http:SOAPAction>\r\n");

		String hostAddress = "0.0.0.0:0";
		if(event.getMessage().getInboundProperty("http.remote.address") != null) {
			hostAddress = event.getMessage().getInboundProperty("http.remote.address").toString();
		}
		String client_host = hostAddress.substring(1, hostAddress.lastIndexOf(":"));
		instLog.append("<http:client-host>" + client_host
				+ "</http:client-host>\r\n");
		// client-address is "localhost" when the remote address property is absent; otherwise it
		// is the client-host value without the port, while getObLog keeps the port.
		String client_address = ""
				+ (null == event.getMessage()
						.getInboundProperty("http.remote.address") ? "localhost"
						: client_host);
		instLog.append("<http:client-address>"
				+ client_address + "</http:client-address>");
		String http_method = ""
				+ event.getMessage().getInboundProperty("http.method");
		instLog.append("<http:http-method>"
				+ escapeXml(http_method) + "</http:http-method>\r\n"
				+ "</con:request>\r\n"
				+ "</con:transport>\r\n");
		instLog.append(" <con:security xmlns:con=\"http://www.bea.com/wli/sb/context\">\r\n"
				+ "<con:transportClient>\r\n");

		// 前置层获取统一登录用户信息
		String username = "anonymous";

		// A value starting with "Basic" loses its first six characters before decoding, and the
		// username is the part before the first ":" of the decoded text.
		if (event.getMessage().getInboundProperty("Authorization") != null) {
			String authorization = "";
			if (event.getMessage().getInboundProperty("Authorization").toString().startsWith("Basic")) {
				authorization = (event.getMessage().getInboundProperty("Authorization").toString()).substring(6);
			}else {
				authorization = event.getMessage().getInboundProperty("Authorization").toString();
			}
			// Invalid Base64 raises IllegalArgumentException, which falls back to anonymous; the
			// decoded bytes become text with the platform default charset.
			try {
				byte[] decode = Base64.getDecoder().decode(authorization);
				String userStr = new String(decode);
				String[] u = userStr.split(":");
				username = u[0];
			} catch (IllegalArgumentException e) {
				username = "anonymous";
			}
			
			
		}
		instLog.append("<con:username>" + escapeXml(username) + "</con:username>\r\n"
				+ "</con:transportClient>\r\n");
		instLog.append("</con:security>\r\n"
				+ "</xml-fragment>\r\n"
				+ "</logIB>\r\n"
				+ "<logHD>\r\n"
				+ "<xml-fragment/>\r\n"
				+ "</logHD>\r\n"
				+ "<logBD>\r\n"
				+ " <soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");
		
		// The payload is appended without escaping, so logBD holds it as markup rather than as
		// text.
		String payload = event.getMessage().getPayloadForLogging("UTF-8");
		
		// Dropping the XML declaration keeps a second <?xml ...?> out of the record; split keeps
		// the text between the first and second "?>", e.g. "<?xml version="1.0"?><a/>" becomes
		// "<a/>".
		if (payload.contains("<?xml") && payload.contains("?>")) {
			payload = payload.split("[?]>")[1];
		}

		instLog.append(payload + "\r\n"
				+ "</soapenv:Body>\r\n"
				+ "</logBD>\r\n"
				+ "</esbLog>\r\n"
				);
		return instLog.toString();
	}

	/**
	 * 生成客户端请求日志
	 */
	public static String getObLog(MuleEvent event, Map<String, String> param) {

		StringBuffer ObLog = new StringBuffer();
		ObLog.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		// 日志主体标签
		ObLog.append("<esbLog>\r\n" + "<logType>OB</logType>\r\n");
		ObLog.append("<logMsgId>" + event.getMessage().getMessageRootId() + "</logMsgId>\r\n");
		ObLog.append("<logTime>"+System.currentTimeMillis()+"</logTime>\r\n");
		// ob 基本信息
		ObLog.append("<logOBId>" + event.getId() + "</logOBId>\r\n" + "<logToSystem>"
				+ event.getFlowVariable("toSystem")+"" + "</logToSystem>\r\n" + "<logOB>\r\n"
				+ "<xml-fragment name=\""+(String) event.getMessage().getInboundProperty("http.listener.path")+"\">\r\n" + 
				"<con:service xmlns:con=\"http://www.bea.com/wli/sb/context\">\r\n");
		ObLog.append("<con:operation>execute</con:operation>\r\n" + "</con:service>\r\n"
				+ "<con:transport xmlns:con=\"http://www.bea.com/wli/sb/context\">\r\n");

		// ob请求目标路径
		String uri = (String)event.getFlowVariable("uri");
		if (param.get("uri") != null &&!"".equals(param.get("uri"))) {
			uri = param.get("uri");
		}
		System.out.println("--OB-uri->"+uri);
		ObLog.append("<con:uri>" + escapeXml(uri) + "</con:uri>\r\n"
				+ "<con:mode>request-response</con:mode>\r\n" + "<con:qualityOfService>best-effort</con:qualityOfService>\r\n"
				+ "<con:request xmlns:http=\"http://www.bea.com/wli/sb/transports/http\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"http:HttpRequestMetaData\">\r\n"
				+ "<tran:headers xmlns:tran=\"http://www.bea.com/wli/sb/transports\" xsi:type=\"http:HttpRequestHeaders\">\r\n"
				+ "<http:Content-Type>" + escapeXml((String)event.getMessage().getInboundProperty("content-type")) + "</http:Content-Type>\r\n");
		
		String payload = event.getMessage().getPayloadForLogging("UTF-8");
		String soapOper = "";
		if (event.getFlowVariable("cxf_operation") != null) {
			String soapaction = event.getFlowVariable("cxf_operation").toString();
			soapOper = soapaction.substring(soapaction.lastIndexOf("}") + 1);
		}
		// ob请求头部信息
		ObLog.append("<http:SOAPAction>" + soapOper + "</http:SOAPAction>\r\n");
		String reqFrom = "N/A";
		if(event.getMessage().getInboundProperty("reqFrom")!=null) {
			reqFrom = event.getMessage().getInboundProperty("reqFrom").toString();
		}
		ObLog.append("<tran:user-header name=\"reqFrom\" value=\"" + escapeXml(reqFrom) + "\"/>\r\n" );
		String reqId = "N/A";
		if(event.getMessage().getInboundProperty("reqId")!=null) {
			reqId = event.getMessage().getInboundProperty("reqId").toString();
		}
		ObLog.append("<tran:user-header name=\"reqId\" value=\"" + escapeXml(reqId) + "\"/>\r\n" );
		String reqTime = "";
		if(event.getMessage().getInboundProperty("reqTime") != null) {
			reqTime = event.getMessage().getInboundProperty("reqTime").toString();
		}
		ObLog.append("<tran:user-header name=\"reqTime\" value=\"" + escapeXml(reqTime) + "\"/>\r\n" );
		ObLog.append("</tran:headers>\r\n" + "<http:absolute-URI>"
				+ event.getEncoding() + "</http:absolute-URI>\r\n");

		String hostAddress = "0.0.0.0:0";
		if(event.getMessage().getInboundProperty("http.remote.address") != null) {
			hostAddress = event.getMessage().getInboundProperty("http.remote.address").toString();
		}
		String client_host = hostAddress.substring(1, hostAddress.lastIndexOf(":"));
		ObLog.append("<http:client-host>" + client_host
				+ "</http:client-host>\r\n");
		// Unlike getInstLog, client-address keeps the full remote address including its port.
		String client_address = "" + ( null == event.getMessage()
						.getInboundProperty("http.remote.address") ? "localhost" 
						: event.getMessage().getInboundProperty("http.remote.address").toString());
		ObLog.append("<http:client-address>"
				+ client_address + "</http:client-address>");
		String http_method = ""
				+ event.getMessage().getInboundProperty("http.method");
		ObLog.append("<http:http-method>" + escapeXml(http_method)
				+ "</http:http-method>\r\n" + "</con:request>\r\n");
		ObLog.append("</con:transport>\r\n" + "<con:security xmlns:con=\"http://www.bea.com/wli/sb/context\">\r\n"
				+ "<con:doOutboundWss>true</con:doOutboundWss>\r\n"
				+ "</con:security>\r\n" + "</xml-fragment>\r\n"
				+ "</logOB>\r\n" + "<logHD>\r\n" + "<xml-fragment/>\r\n"
				+ "</logHD>\r\n" + "<logBD>\r\n"
				+ "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");

		// getSoapBody runs before the declaration check, so a payload with no SOAP Body still has
		// its leading <?xml ...?> removed here.
		payload = getSoapBody(payload);
		if (payload.contains("<?xml") && payload.contains("?>")) {
			payload = payload.split("[?]>")[1];
		}
		ObLog.append(payload + "\r\n" + "</soapenv:Body>\r\n" + "</logBD>\r\n"
				+ "</esbLog>\r\n");
		return ObLog.toString();
	}

	/**
	 * 生成客户端响应日志
	 */
	public static String getObResLog(MuleEvent event, Map<String, String> param) {
		StringBuffer ObResLog = new StringBuffer();

		ObResLog.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		ObResLog.append("<esbLog>\r\n" 
				+ "<logType>OB_RES</logType>\r\n"
				+ "<logMsgId>" + event.getMessage().getMessageRootId()
				+ "</logMsgId>\r\n" 
				+ "<logTime>"+System.currentTimeMillis()+"</logTime>\r\n" 
				+ "<logOBId>" + event.getId() + "</logOBId>\r\n" 
				+ "<logToSystem>" + event.getFlowVariable("toSystem")+"" + "</logToSystem>\r\n");
		// Only param "uri" serves as a fallback here; there is no http.request.path lookup.
		String uri = (String) event.getFlowVariable("uri");
		if (uri == null || "".equals(uri)) {
			uri = param.get("uri");
		}
		System.out.println("--OB-RES-uri->"+uri);
		
		ObResLog.append("<con:transport xmlns:con=\"http://www.bea.com/wli/sb/context\">\r\n");
		// This record has no logOB section, only the uri, the trimmed body and the fault element.
		ObResLog.append("<con:uri>" + escapeXml(uri) + "</con:uri>\r\n"
				+ "</con:transport>" 
				+ "<logBD>\r\n"
				+ " <soap-env:Body xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n"
		);

		String payload = event.getMessage().getPayloadForLogging("UTF-8");
		payload = getSoapBody(payload);
		if (payload.contains("<?xml") && payload.contains("?>")) {
			payload = payload.split("[?]>")[1];
		}
		ObResLog.append(payload + "\r\n" 
				+ "</soap-env:Body>\r\n" 
				+ "</logBD>\r\n");
		
		String exceptionMsg = "";
		// The root exception's message is escaped like escapeXml does, with & first so the
		// entities added after it are not escaped again.
		if(event.getMessage().getExceptionPayload()!=null) {
			Throwable exception = event.getMessage().getExceptionPayload()
					.getRootException();
			exceptionMsg = ExceptionUtil.getExceptionMessage(exception)
					.replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;")
					.replace("'", "&apos;")
					.replace("\"", "&quot;");
		}
		// An empty <logFault/> is written when there is no exception payload or its message is
		// empty; <logCustFault/> is always empty.
		String fault = "<logFault/>\n";
		if(!"".equals(exceptionMsg) && exceptionMsg!=null) {
			fault = "<logFault>"+exceptionMsg+"</logFault>\n";
		}
		ObResLog.append(fault+ "<logCustFault/>\r\n"
				+ "</esbLog>\r\n");
		return ObResLog.toString();
	}

	/**
	 * 生成接入层响应日志
	 */
	public static String getInstResLog(MuleEvent event, Map<String, String> param) {
		StringBuffer instResLog = new StringBuffer();

		instResLog.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		// logOBId reuses the root message id here, not event.getId() as in the OB records.
		instResLog.append("<esbLog>\r\n" 
				+ "<logType>INST_RES</logType>\r\n"
				+ "<logMsgId>" + event.getMessage().getMessageRootId()
				+ "</logMsgId>\r\n" 
				+ "<logTime>"+System.currentTimeMillis()+"</logTime>\r\n" 
				+ "<logOBId>" + event.getMessage().getMessageRootId() + "</logOBId>\r\n" 
				+ "<logToSystem>" + event.getFlowVariable("toSystem")+"" + "</logToSystem>\r\n");
		String uri = (String) event.getFlowVariable("uri");
		if (uri == null || "".equals(uri)) {
			uri = param.get("uri");
		}
		System.out.println("--INST_RES-uri->"+uri);
		
		instResLog.append("<con:transport xmlns:con=\"http://www.bea.com/wli/sb/context\">\r\n");
		instResLog.append("<con:uri>" + escapeXml(uri) + "</con:uri>\r\n"
				+ "</con:transport>\r\n" 
				+ "<logBD>\r\n"
				+ " <soap-env:Body xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n"
		);

		String payload = event.getMessage().getPayloadForLogging("UTF-8");
		
		payload = getSoapBody(payload);
		if (payload.contains("<?xml") && payload.contains("?>")) {
			payload = payload.split("[?]>")[1];
		}
		instResLog.append(payload + "\r\n" 
				+ "</soap-env:Body>\r\n" 
				+ "</logBD>\r\n");
		
		// Fault handling matches getObResLog.
		String exceptionMsg = "";
		if(event.getMessage().getExceptionPayload()!=null) {
			Throwable exception = event.getMessage().getExceptionPayload()
					.getRootException();
			exceptionMsg = ExceptionUtil.getExceptionMessage(exception)
					.replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;")
					.replace("'", "&apos;")
					.replace("\"", "&quot;");
		}
		String fault = "<logFault/>\n";
		if(!"".equals(exceptionMsg) && exceptionMsg!=null) {
			fault = "<logFault>"+exceptionMsg+"</logFault>\n";
		}
		instResLog.append(fault+ "<logCustFault/>\r\n"
				+ "</esbLog>\r\n");
		return instResLog.toString();
	}

	// 取 SOAP Body 中第一个元素的标签内容，无法解析时返回 "null"
	public static String getSoapOppr(String payload) {
		String oppr = "";
		try {
			// The Body tag must be exactly <soapenv:Body> with no attributes; otherwise split
			// yields one piece, index 1 throws and the catch returns "null". The result is
			// everything inside the first child tag, attributes included: "<soapenv:Body><ns:op
			// a="1">" gives "ns:op a="1"".
			if (payload.contains("soapenv:Body")) {
				oppr = payload
						.split("<soapenv:Body>")[1]
						.split("</soapenv:Body>")[0].split(">")[0].split("<")[1];
			} else if (payload.contains("soap-env:Body")) {
				oppr = payload.split("<soap-env:Body>")[1]
						.split("</soap-env:Body>")[0].split(">")[0]
						.split("<")[1];
			}else {
				return "null";
			}
		} catch (Exception e) {
			// Any parsing failure is printed and reported as "null" rather than rethrown.
			e.printStackTrace();
			return "null";
		}
		return oppr;
	}

	// 取 SOAP Body 内容，并把 Envelope 与 Body 上的命名空间声明追加到首个元素上
	public static String getSoapBody(String payload) {
		String body = "";
		// The check matches "soapenv:Body" anywhere, but the rewrite below also needs
		// "<soapenv:Envelope" and "<soapenv:Body" in the payload, or split(...)[1] throws.
		if (payload.contains("soapenv:Body")) {
			
			String body1 = bodyContent(payload, "soapenv:Body");
			// Only a body holding an element is rewritten: the attribute text of the Envelope and
			// Body tags is inserted after the first element's name. Example: Envelope attributes '
			// xmlns:soapenv="S" xmlns:ns="N"', a plain <soapenv:Body> and body
			// "<ns:op><a>1</a></ns:op>" give "<ns:op  xmlns:soapenv="S"
			// xmlns:ns="N"><a>1</a></ns:op>", so the fragment carries its namespace prefixes.
			if( body1.contains("<") && body1.contains(">")) {
				String names1 = payload.split("<soapenv:Envelope")[1].split(">")[0];
				String names2 = payload.split("<soapenv:Body")[1].split(">")[0];
				body1 = body1.split(">")[0] + " "+ names1 + names2 + body1.split(body1.split(">")[0])[1];
			}
			body = body1;
			
			
		} else if (payload.contains("soap-env:Body")) {
			// Same steps for the soap-env prefix.
			String body1 = bodyContent(payload, "soap-env:Body");
			if( body1.contains("<") && body1.contains(">")) {
				String names1 = payload.split("<soap-env:Envelope")[1].split(">")[0];
				String names2 = payload.split("<soap-env:Body")[1].split(">")[0];
				body1 = body1.split(">")[0] + " "+ names1 + names2 + body1.split(body1.split(">")[0])[1];
			}
			body = body1;
		}else {
			// A payload with neither Body marker is returned unchanged.
			return payload;
		}

		return body;
	}

	/**
	 * Returns the text between the first <tag ...> opening tag and the next </tag>, or the rest of
	 * the payload when no closing tag follows; a missing or self-closing tag gives "". The pattern
	 * needs whitespace before any attributes, so <soapenv:BodyX> does not match.
	 */
	private static String bodyContent(String payload, String tag) {
		Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?/?>").matcher(payload);
		if (!m.find() || m.group().endsWith("/>")) {
			return "";
		}
		// Searching from m.end() makes sure the closing tag found lies after the opening one.
		int end = payload.indexOf("</" + tag + ">", m.end());
		return end < 0 ? payload.substring(m.end()) : payload.substring(m.end(), end);
	}

	/**
	 * Replaces & first so the ampersands of entities added afterwards are not escaped again; null
	 * is returned as null, which string concatenation then prints as "null".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;")
				.replace("\"", "&quot;");
	}
}
