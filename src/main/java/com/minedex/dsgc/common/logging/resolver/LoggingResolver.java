/*
 * Base for resolvers that turn one reported log message into stored log data. The constructor cuts
 * tagged sections out of the message's data value: inbound context, body, SOAP header, outbound
 * context, service number and report variables. It parses the XML ones into dom4j documents and
 * collects well-known header values into fields as it goes. Subclasses implement startResolver to
 * write records over a JDBC connection, reading values through the protected getters, several of
 * which fall back from query parameters to collected headers to report variables. The
 * header-derived fields are filled only during construction, so every getter sees the complete
 * header state.
 */
package com.minedex.dsgc.common.logging.resolver;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.common.logging.utils.PayloadUtils;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;

public abstract class LoggingResolver {

	/**
	 * Property key for the root directory under which savePayload1 writes payload files.
	 */
	private static final String KEY_LOG_PL_STORE_ROOT_DIR="LOG_PL_STORE_ROOT_DIR";
		
	protected String logType = null;

	protected ReportMsgEntity rptMsg = null;

	protected Document inboundDoc = null; // service bus 入方UOW的内容

	protected Document headerDoc = null; // soap头

	protected Document bodyDoc = null;

	protected String reportVarStr = null; // reportVariable的内容

	protected String bodyStr = null;

	/**
	 * Running byte count of the body and SOAP header text in the platform default charset;
	 * getMsgSizeInKB reports it in kilobytes.
	 */
	protected double msgSizeInByte = 0D;

	protected Document outBoundDoc = null; // service bus 出方UOW的内容

	private String spyServNo = null;

	private String contentType = null;

	/**
	 * Either "XML" or "JSON", chosen in the constructor and passed on whenever values are picked
	 * out of bodyStr.
	 */
	protected String bodyFormatType = "XML";
	
	/**
	 * Prefix-to-URI bindings shared by all instances. The static block fills inbound and outbound
	 * with ctx, tp and http; this class puts nothing into bodyNSMP, headerNSMP or rptMsgMP, so its
	 * header XPaths match on local-name() instead.
	 */
	protected static Map<String, String> inboundNSMP = new HashMap<String, String>();

	protected static Map<String, String> outboundNSMP = new HashMap<String, String>();

	protected static Map<String, String> bodyNSMP = new HashMap<String, String>();

	protected static Map<String, String> headerNSMP = new HashMap<String, String>();

	protected static Map<String, String> rptMsgMP = new HashMap<String, String>();
	
	/**
	 * Read from the property cache each time an instance is created.
	 */
	protected String plStoreRootDir = FndPropertiesHelper.getPropertyValue(KEY_LOG_PL_STORE_ROOT_DIR);

	/**
	 * Values of the five well-known headers, filled by setCommonLogHeaders, where the first
	 * non-blank value seen wins.
	 */
	private String hReqFrom = null;

	private String hClientIp = null;

	private String hToken = null;

	private String hTrackId = null;

	private String hRuntimes = null;

	/**
	 * '&'-joined name=value pairs of inbound user headers that are not well-known; e.g. headers
	 * a=1 then b=2 give "a=1&b=2".
	 */
	protected String hOhters = null;

	/**
	 * Same format as hOhters, but built from the children of the SOAP header's extraParams
	 * element.
	 */
	protected String shHeaders = null;

	static {
		inboundNSMP.put("ctx", "http://www.bea.com/wli/sb/context");
		inboundNSMP.put("tp", "http://www.bea.com/wli/sb/transports");
		inboundNSMP.put("http", "http://www.bea.com/wli/sb/transports/http");
		
		outboundNSMP.put("ctx", "http://www.bea.com/wli/sb/context");
		outboundNSMP.put("tp", "http://www.bea.com/wli/sb/transports");
		outboundNSMP.put("http", "http://www.bea.com/wli/sb/transports/http");
	}
	
	/**
	 * Order matters here. Inbound user headers are collected before SOAP header ones, so for a
	 * well-known name present in both, the inbound value wins. getContentType reads inboundDoc, so
	 * it must run after that document is parsed.
	 */
	public LoggingResolver(ReportMsgEntity rptMsg, String logType) {
		this.logType = logType;
		this.rptMsg = rptMsg;
		String inboundNodeTxt = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logIB");
		if (null != inboundNodeTxt) {
			this.inboundDoc = DomXmlUtils.parseToXML(inboundNodeTxt);
			resolveUserHeadersFromInbound();
		}
		this.bodyStr = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD");
		if (this.bodyStr != null) {
			// Size is taken from the raw body, before any Body wrapper below is added.
			this.msgSizeInByte += (double) this.bodyStr.getBytes().length;
			// For service-bus types, a body without a ':Body' element is wrapped in a SOAP 1.1
			// Body element so it has a single root; e.g. "<a/>" ends up as the child of
			// soapenv:Body.
			if ("SOB".equals(logType) || "SOB_RES".equals(logType)) {
				int idx = this.bodyStr.indexOf(":Body");
				if (idx == -1) {
					this.bodyStr = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + this.bodyStr + "\n</soapenv:Body>";
				}
			}
		}
		
		String headerNodeTxt = getSoapHeaderStr();
		if (headerNodeTxt != null) {
			this.msgSizeInByte += (double) headerNodeTxt.getBytes().length;
			this.headerDoc = DomXmlUtils.parseToXML(headerNodeTxt);
			resolveLogHeaderInSoapHeaders();
		}
		
		String outBoundNodeTxt = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logOB");
		if (null != outBoundNodeTxt) {
			this.outBoundDoc = DomXmlUtils.parseToXML(outBoundNodeTxt);
		}
				
		this.spyServNo = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "sn");
		this.contentType = this.getContentType();
		// Format choice: an XML content type wins; otherwise the body is tested for an XML root;
		// anything else is treated as JSON.
		if (this.contentType != null && CommonUtils.getIsXMLByContentType(this.contentType)) {
			this.bodyFormatType = "XML";
		} else if (CommonUtils.getRootNodeValueIsXml(this.bodyStr)) {
			this.bodyFormatType = "XML";
		} else {
			this.bodyFormatType = "JSON";
		}
		
		this.reportVarStr = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "srpv");
		// An empty report-variable section is normalised to null, so readers of reportVarStr only
		// need to handle the absent case.
		if ("".equals(this.reportVarStr)) {
			this.reportVarStr = null;
		}

	}

	/**
	 * Per-log-type processing of the parsed message against the given connection; each subclass
	 * decides what the boolean means.
	 */
	public abstract boolean startResolver(Connection conn);

	
	protected String getLogOBid() {
		return DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(), "logOBId");
	}



	/**
	 * Evaluates the XPath against inboundDoc with the ctx, tp and http prefixes bound. Returns
	 * null when there was no inbound section or nothing matched.
	 */
	protected Node getSingeNodeFromInbound(String xpathExpr) {
		Node x = null;
		if (this.inboundDoc != null) {
			XPath xpathObj = this.inboundDoc.createXPath(xpathExpr);
			xpathObj.setNamespaceURIs(inboundNSMP);
			x = xpathObj.selectSingleNode(this.inboundDoc);
		}
		return x;

	}

	/**
	 * Walks every transport user-header of the inbound request and reads its name and value
	 * attributes. Well-known names go to the h* fields and the rest are appended to hOhters. A
	 * missing attribute appears as the text "null" in the pair. Exceptions are printed and
	 * swallowed, so a malformed inbound section does not abort construction.
	 */
	@SuppressWarnings("unchecked")
	protected void resolveUserHeadersFromInbound() {
		try {
			if (null != this.inboundDoc) {
				XPath xpathObj = this.inboundDoc
						.createXPath("/*/ctx:transport/ctx:request/tp:headers/tp:user-header");
				xpathObj.setNamespaceURIs(inboundNSMP);
				List<Node> uhNodeList = xpathObj.selectNodes(this.inboundDoc);
				if (uhNodeList != null) {
					Iterator<Node> iters = uhNodeList.iterator();
					while (iters.hasNext()) {
						Node uh = (Node) iters.next();
						Node nameNode = uh.selectSingleNode("@name");
						Node valueNode = uh.selectSingleNode("@value");
						String name = null, value = null;
						if (nameNode != null) {
							name = nameNode.getText();
						}
						if (valueNode != null) {
							value = valueNode.getText();
						}
						boolean isCommon = this.setCommonLogHeaders(name, value);
						if (isCommon == false) {
							if (this.hOhters != null) {
								this.hOhters += "&" + name + "=" + value;
							} else {
								this.hOhters = name + "=" + value;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes every child element of any extraParams element, matched by local name so its namespace
	 * does not matter. These are routed like the inbound user headers, and the leftovers are
	 * collected in shHeaders.
	 */
	@SuppressWarnings("unchecked")
	private void resolveLogHeaderInSoapHeaders() {
		try {
			if (this.headerDoc != null) {
				XPath xpathObj = this.headerDoc.createXPath("//*[local-name()='extraParams']/*");
				xpathObj.setNamespaceURIs(headerNSMP);
				List<Node> nodes = xpathObj.selectNodes(this.headerDoc);
				if (nodes != null) {
					Iterator<Node> iters = nodes.iterator();
					while (iters.hasNext()) {
						Node n = iters.next();
						boolean isCommon = this.setCommonLogHeaders(n.getName(), n.getText());
						if (isCommon == false) {
							if (this.shHeaders != null) {
								this.shHeaders += "&" + n.getName() + "=" + n.getText();
							} else {
								this.shHeaders = n.getName() + "=" + n.getText();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true for any of the five well-known names, even when the field already held a value
	 * and this one was ignored. Null, blank and unknown names return false, so callers keep them
	 * as extra pairs.
	 */
	private boolean setCommonLogHeaders(String name, String value) {
		boolean isFound = true;
		if (name != null && name.trim().length() > 0) {
			// 客户端IP
			if ("X-Forwarded-For".equals(name)) {
				// Only the first non-blank value is kept; e.g. X-Forwarded-For seen inbound and
				// again in extraParams keeps the inbound value.
				if (this.hClientIp == null || this.hClientIp.trim().length() == 0)
					this.hClientIp = value;
			} else
			// 请求来源
			if ("reqFrom".equals(name)) {
				if (this.hReqFrom == null || this.hReqFrom.trim().length() == 0)
					this.hReqFrom = value;
			} else
			// token
			if ("reqId".equals(name)) {
				if (this.hToken == null || this.hToken.trim().length() == 0)
					this.hToken = value;
			} else
			// 执行次数
			if ("runTimes".equals(name)) {
				if (this.hRuntimes == null || this.hRuntimes.trim().length() == 0)
					this.hRuntimes = value;
			} else
			// 跟踪号
			if ("trackId".equals(name)) {
				if (this.hTrackId == null || this.hTrackId.trim().length() == 0)
					this.hTrackId = value;
			} else {
				isFound = false;
			}
		} else {
			isFound = false;
		}
		return isFound;
	}

	protected String getOtherUserHeaders() {
		// Both joined header strings are limited to 480 through CommonUtils before being logged.
		return CommonUtils.splitSpecifyLengthStr(this.hOhters, 480);
	}

	protected String getSoapHeaderLogHeaders() {
		return CommonUtils.splitSpecifyLengthStr(this.shHeaders, 480);
	}

	protected Node getSingeNodeFromOutbound(String xpathExpr) {
		Node x = null;
		if (this.outBoundDoc != null) {
			XPath xpathObj = this.outBoundDoc.createXPath(xpathExpr);
			xpathObj.setNamespaceURIs(outboundNSMP);
			x = xpathObj.selectSingleNode(this.outBoundDoc);
		}
		return x;
	}

	/**
	 * Looks the value up in the raw body text, using the XML/JSON format chosen in the
	 * constructor.
	 */
	protected String getNodeValueFromBodyStr(String nodeName) {
		return CommonUtils.getNodeValueBySubString(this.bodyStr, this.bodyFormatType, nodeName);
	}

	/**
	 * Report variables are always read as XML; reportVarStr is null when the section was missing
	 * or empty.
	 */
	protected String getNodeValueFromReportVar(String nodeName) {
		return CommonUtils.getNodeValueBySubString(this.reportVarStr, "XML", nodeName);
	}
	
	protected Node getSingeNodeFromHeader(String xpathExpr) {
		Node x = null;
		if (this.headerDoc != null) {
			XPath xpathObj = this.headerDoc.createXPath(xpathExpr);
			xpathObj.setNamespaceURIs(headerNSMP);
			x = xpathObj.selectSingleNode(this.headerDoc);
		}
		return x;
	}

	/**
	 * Parses the logTime section as epoch milliseconds. A missing or non-numeric value gives 0,
	 * which both save methods replace with the current time.
	 */
	protected long getLogTimeInMillis() {
		long res = 0L;
		try {
			res = Long.parseLong(DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(), "logTime"));
		} catch (Exception e) {
		}
		return res;
	}
	
	/**
	 * Message id precedence is the trackId query parameter, then the trackId header, then the
	 * logMsgId section. A present but empty query parameter still falls through to logMsgId.
	 */
	protected String getMsgId() {
		String msgId = null;
		Node msgIdNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='trackId']/@value");
		if (msgIdNode == null) {
			msgId = this.hTrackId;
		} else {
			msgId = msgIdNode.getText();
		}

		if (msgId == null || msgId.length() == 0) {
			msgId = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logMsgId");
		}
		return msgId;
	}

	/**
	 * Stores the payload section named by plExpr according to plStoreType. "DB" writes only to the
	 * statement and "FILE" writes only a file. Any other value writes both, including "NON" when
	 * forced by the business-resolve phase for a flagged service. Returns plId when a payload
	 * existed, else null. The statement must take id, message id, payload and two timestamps as
	 * parameters 1 to 5.
	 */
	protected String savePayload1(PreparedStatement ps, String servNo, long logTimeInMillis, String plId, String msgId, String plStoreType,
			String isNeedCompress, String plExpr, boolean bizResolvePhase) throws Exception {
		String hasSavedId = null;
		if (!"NON".equals(plStoreType) || (bizResolvePhase && bizResolvePhase && SvcInfoCacheHelper.getIsBizResolve(servNo))) {
			if (logTimeInMillis == 0) {
				logTimeInMillis = System.currentTimeMillis();
			}
			String payload = DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(), plExpr);
			
			// The empty-fragment marker counts as no payload.
			if (payload != null && !("<xml-fragment/>".equals(payload))) {
				hasSavedId = plId;
				// Only "1" enables compression, applied before either store so the database and
				// the file hold the same text.
				if ("1".equals(isNeedCompress)) {
					if (payload != null && payload.length() > 0) {
						payload = MsgCompressUtil.compress(payload);
					}
				}
				if (!"FILE".equals(plStoreType)) {
					ps.setString(1, plId);
					ps.setString(2, msgId);
					if (payload != null) {
						ps.setString(3, payload);
					} else {
						ps.setString(3, "");
					}
					Timestamp logDate = new Timestamp(logTimeInMillis);
					ps.setTimestamp(4, logDate);
					ps.setTimestamp(5, logDate);
					ps.executeUpdate();
				}
				if (!"DB".equals(plStoreType)) {
					// Files go under root/yyyyMM/yyyyMMdd/servNo/plId, dated from the log time; a
					// missing service number is stored under "non".
					if (servNo == null || servNo.length() < 1) {
						servNo = "non";
					}
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(logTimeInMillis);
					String servFileTimeDate = new SimpleDateFormat("yyyyMMdd")
							.format(cal.getTime());
					String servFileTimeMoth = servFileTimeDate.substring(0, 6);
					File fileStore = new File(this.plStoreRootDir,
							servFileTimeMoth + File.separator + servFileTimeDate
									+ File.separator + servNo + File.separator + plId);
					String fileAbsolutePath = fileStore.getAbsolutePath();
					DFileUtils.saveFile(fileAbsolutePath, payload);
				}
			}
		}
		return hasSavedId;
	}
	
	/**
	 * Picks the body ("BP") or SOAP header ("HP") section and returns the result of
	 * PayloadUtils.storePayload. Any other plType, or a missing section, stores nothing and
	 * returns null. The header comes through getSoapHeaderStr, so an empty-fragment header is
	 * skipped.
	 */
	protected String savePayload(Connection conn, String servNo, long logTimeInMillis, String plId, String msgId, String plStoreType,
			String isNeedCompress,boolean bizResolvePhase,String plType) throws Exception {
		String hasSavedId = null;
		if (!"NON".equals(plStoreType) || (bizResolvePhase && bizResolvePhase && SvcInfoCacheHelper.getIsBizResolve(servNo))) {
			if (logTimeInMillis == 0) {
				logTimeInMillis = System.currentTimeMillis();
			}
			String payload =null;
			if("BP".equals(plType)){
				payload=DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(),"logBD");
			}else if("HP".equals(plType)){
				payload=getSoapHeaderStr();
			}
			
			if (payload != null ) {
				hasSavedId = PayloadUtils.storePayload(conn, servNo, msgId, plId, payload, plType, plStoreType,isNeedCompress, new Timestamp(logTimeInMillis));
			}
		}
		return hasSavedId;
	}
	

	

	/**
	 * Returns the logHD section, or null when it is absent or begins with the empty-fragment
	 * marker, so callers treat an empty header like a missing one.
	 */
	private String getSoapHeaderStr() {
		String headerTxt = DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(),"logHD");
		if(headerTxt!=null){
			if(headerTxt.startsWith("<xml-fragment/>")){
				return null;
			}
		}
		return headerTxt;
	}

	/**
	 * Target system comes from logToSystem, falling back to the Receiver report variable when that
	 * is missing or empty.
	 */
	protected String getToSystemCode() {
		String toSystem = DomXmlUtils.getNodeTextBySubString(this.rptMsg.getDataValue(), "logToSystem");
		if (toSystem == null || toSystem.length() == 0) {
			toSystem = getNodeValueFromReportVar("Receiver");
		}
		return toSystem;
	}
	
	/**
	 * Run count comes from the runTimes query parameter, else the runTimes header. A missing,
	 * empty or non-integer value gives 1; e.g. "3" gives 3 and "x" gives 1.
	 */
	protected int getRunTimes() {
		String runTimesStr = null;
		Node runTimesNode = getSingeNodeFromInbound(
				"/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='runTimes']/@value");
		if (runTimesNode == null) {
			runTimesStr = this.hRuntimes;
		}
		if (runTimesNode != null) {
			runTimesStr = runTimesNode.getText();
		}
		if (runTimesStr != null && !"".equals(runTimesStr)) {
			try {
				return Integer.parseInt(runTimesStr);
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	/**
	 * Token precedence is the reqId query parameter, then the reqId header, then the MessageID
	 * report variable, and finally "N/A", so the result is never null or empty.
	 */
	@SuppressWarnings("null")
	protected String getToken() {
		String token = null;
		Node tokenNode = (Node) this
				.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
		if (tokenNode == null) {
			token = this.hToken;
		} else {
			token = ((Node) tokenNode).getText();
		}
		if (null == token || "".equals(token)) {
			token = getNodeValueFromReportVar("MessageID");
		}
		if (null == token || "".equals(token)) {
			token = "N/A";
		}

		return token;
	}
	
	/**
	 * Tries the outbound reqId query parameter, then any reqId element in the SOAP header, then
	 * the outbound reqId user header. If none yields a non-empty value, it falls back to the
	 * getToken chain, so the result is never null.
	 */
	@SuppressWarnings("null")
	protected String getOBToken() {
		String token = null;
		Node tokenNode = (Node) this.getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
		if(tokenNode==null){
			tokenNode=this.getSingeNodeFromHeader("//*[local-name()='reqId']");
		}
		if(tokenNode==null){
			tokenNode=this.getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");
		}
		if(tokenNode!=null)	
			token = ((Node) tokenNode).getText();
		if(null==token){
			token = getToken();
		}else if(token.length()==0){
			token = getToken();
		}

		return token;
	}

	protected String getServerName() {
		return this.rptMsg.getHostName();
	}

	/**
	 * Kilobytes rounded up at three decimals; e.g. 1500 bytes is 1.46484375 KB, reported as 1.465.
	 */
	protected double getMsgSizeInKB() {
		BigDecimal b = new BigDecimal(this.msgSizeInByte / 1024.0D);
		b = b.setScale(3, RoundingMode.UP);
		return b.doubleValue();
	}

	protected double getMsgSizeInByte() {
		return this.msgSizeInByte;
	}
	
	/**
	 * Request source comes from the reqFrom query parameter, then the reqFrom header. If the value
	 * is blank it falls back to the Sender report variable, and may still be null.
	 */
	protected String getReqFrom() {
		String reqFrom = null;
		Node reqFromNode = (Node) this
				.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
		if (reqFromNode == null) {
			reqFrom = this.hReqFrom;
		} else {
			reqFrom = reqFromNode.getText();
		}

		if (null == reqFrom || reqFrom.trim().length() == 0) {
			reqFrom = getNodeValueFromReportVar("Sender");
		}

		return reqFrom;
	}
	
	/**
	 * Uses the same lookup order as getOBToken, falling back to the inbound getReqFrom chain when
	 * nothing non-empty is found.
	 */
	protected String getOBReqFrom() {
		String reqFrom = null;
		Node reqFromNode =this.getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
		if(reqFromNode==null){
			reqFromNode=this.getSingeNodeFromHeader("//*[local-name()='reqFrom']");
		}
		if(reqFromNode==null){
			reqFromNode=this.getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
		}
		if(reqFromNode!=null)
			reqFrom = (reqFromNode).getText();
		if (null == reqFrom || reqFrom.length() == 0) {
			reqFrom = getReqFrom();
		}
		return reqFrom;
	}


	/**
	 * Any collected X-Forwarded-For value, even an empty one, takes precedence over the transport
	 * client address.
	 */
	protected String getClientIP() {
		if (this.hClientIp != null) {
			return this.hClientIp;
		}
		Node clientIpNode = this.getSingeNodeFromInbound("//ctx:transport/ctx:request/http:client-address");
		if (clientIpNode != null)
			return clientIpNode.getText();
		return null;
	}

	protected String getContentType() {
		String contentType = null;
		Node contentTypeNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/http:Content-Type");
		if (contentTypeNode != null) {
			contentType = contentTypeNode.getText();
		}
		return contentType;
	}

	/**
	 * Transport-level client username first, then message-level; null when neither is present in
	 * the inbound context.
	 */
	protected String getAccessUser() {
		String res = null;
		Node findNode;
		findNode = this.getSingeNodeFromInbound("/*/ctx:security/ctx:transportClient/ctx:username");
		if (findNode == null)
			findNode = this.getSingeNodeFromInbound("/*/ctx:security/ctx:messageLevelClient/ctx:username");
		if (findNode != null)
			res = findNode.getText();
		return res;
	}

	protected String getHttpOperation() {
		String res = null;
		Node findNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:http-method");
		if (findNode != null)
			res = findNode.getText();
		return res;
	}
	
	protected String getUrlParams() {
		String res = null;
		Node findNode = this.getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-string");
		if (findNode != null) {
			res = findNode.getText();
		}
		return res;
	}

	/**
	 * Service number comes from the sn section, else from a lookup by inbound service URI and
	 * operation. The result is kept in spyServNo for later calls, and is "N/A" when both sources
	 * fail.
	 */
	protected String getServNo() {
		if (null == this.spyServNo || this.spyServNo.length() <= 0) {
			this.spyServNo = SvcInfoCacheHelper.getServNo(this.rptMsg.getInboundServiceUri(),
					this.rptMsg.getInboundOperation());
			if (null == this.spyServNo || this.spyServNo.length() <= 0) {
				this.spyServNo = "N/A";
			}
		}
		return spyServNo;
	}

	protected String getOBOperation() {
		String oper = null;
		Node operNode = this.getSingeNodeFromOutbound("/*/ctx:service/ctx:operation");
		if (operNode != null)
			oper = operNode.getText();
		return oper;
	}

	/**
	 * Both message counters are zero at this level; subclasses can override them.
	 */
	protected long getReqMsgNum() {
		return 0l;
	}

	protected long getResMsgNum() {
		return 0l;
	}

	/**
	 * Business keys come from report variables and are limited to 90 through CommonUtils; the
	 * business type is limited to 40.
	 */
	protected String getBizKey1() {
		return CommonUtils.splitSpecifyLengthStr(getNodeValueFromReportVar("BusinessKey"), 90);
	}

	protected String getBizKey2() {
		return CommonUtils.splitSpecifyLengthStr(getNodeValueFromReportVar("BusinessKey1"), 90);
	}

	protected String getBizType() {
		return CommonUtils.splitSpecifyLengthStr(getNodeValueFromReportVar("BusinessType"), 40);
	}

	/**
	 * The extra attributes pass null, so each returns whatever CommonUtils gives for null.
	 */
	protected String getExtraAttr1() {
		return CommonUtils.splitSpecifyLengthStr(null, 90);
	}

	protected String getExtraAttr2() {
		return CommonUtils.splitSpecifyLengthStr(null, 90);
	}

	protected String getExtraAttr3() {
		return CommonUtils.splitSpecifyLengthStr(null, 90);
	}
	
}
