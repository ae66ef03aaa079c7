/*
 * Turns one reported log message into values for logging tables, with a subclass doing the table
 * writes. The constructor pulls tagged fragments out of the message's data value and parses the
 * inbound, SOAP header and outbound fragments into dom4j documents. It also sums the message sizes
 * and picks the body format. Subclasses implement startResolver and call the protected getters,
 * most of which search the inbound or outbound context first, then header values captured during
 * construction, then report variables, then a default. The payload methods write body or header
 * text to the database, to dated files, or both, depending on the store type.
 */
package com.minedex.dsgc.logging.resolver;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.entitys.ReportMsgEntity;
import com.minedex.dsgc.logging.utils.LoggingDBUtils;
import com.minedex.dsgc.logging.utils.PayloadUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

/**
 * Every field is filled in the constructor, so subclass getters can be called in any order once
 * the object exists.
 */
public abstract class LoggingResolver {

	/**
	 * Property naming the root directory for payload files; it is read once per instance when
	 * plStoreRootDir is initialised.
	 */
	private static final String KEY_LOG_PL_STORE_ROOT_DIR = "LOG_PL_STORE_ROOT_DIR";
	
	protected String logType = null;
	protected ReportMsgEntity rptMsg = null;
	protected Document inboundDoc = null;
	protected Document headerDoc = null;
	protected Document bodyDoc = null;
	protected String reportVarStr = null;
	protected String resReportVarStr = null;
	protected String bodyStr = null;
	protected String soapHeaderStr = null;
	protected String resBodyStr = null;
	/**
	 * Byte count of the request body plus the SOAP header, in the platform default charset, taken
	 * before any soapenv:Body wrapping; resMsgSizeInByte counts only the response body.
	 */
	protected double msgSizeInByte = 0;
	protected double resMsgSizeInByte = 0;
	protected Document outBoundDoc = null;
	private String spyServNo = null;	
	private String contentType = null;
	/**
	 * Starts as XML and is only changed by the constructor's format checks; the response body is
	 * read with this same format.
	 */
	protected String bodyFormatType = "XML";
	/**
	 * These maps are static, so all instances share them; only the inbound and outbound maps get
	 * prefixes (ctx, tp, http), and the header XPaths rely on local-name() instead.
	 */
	protected static Map<String,String> inboundNSMP = new HashMap<String,String>();
	protected static Map<String,String> outboundNSMP = new HashMap<String,String>();
	protected static Map<String,String> bodyNSMP = new HashMap<String,String>();
	protected static Map<String,String> headerNSMP = new HashMap<String,String>();
	protected static Map<String,String> rptMsgMP = new HashMap<String,String>();
	protected String plStoreRootDir = FndPropertiesHelper.getPropertyValue(KEY_LOG_PL_STORE_ROOT_DIR);
	//用户头部信息提取
	private String hReqFrom=null;
	private String hClientIp=null;
	private String hToken=null;
	private String hTrackId=null;
	private String hRuntimes = null;
	/**
	 * Unrecognised user headers joined as name=value pairs separated by '&', for example
	 * "a=1&b=2".
	 */
	protected String hOhters = null;
	//协议头信息提取
	protected String shHeaders = null;
	
	static{
		inboundNSMP.put("ctx", "http://www.bea.com/wli/sb/context");
		inboundNSMP.put("tp", "http://www.bea.com/wli/sb/transports");
		inboundNSMP.put("http", "http://www.bea.com/wli/sb/transports/http");
		outboundNSMP.put("ctx", "http://www.bea.com/wli/sb/context");
		outboundNSMP.put("tp", "http://www.bea.com/wli/sb/transports");
		outboundNSMP.put("http", "http://www.bea.com/wli/sb/transports/http");
	}
	
	/**
	 * Order matters here: inbound user headers are resolved before SOAP header extraParams, so an
	 * inbound value wins for the same name, and getContentType needs inboundDoc to be parsed
	 * already.
	 */
	public LoggingResolver(ReportMsgEntity rptMsg, String logType) {
		super();
		this.logType = logType;
		this.rptMsg = rptMsg;
		String inboundNodeTxt =  DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logIB");
		if (inboundNodeTxt != null){
			this.inboundDoc = DomXmlUtils.parseToXML(inboundNodeTxt);
			resolveUserHeadersFromInbound();
		}
		// 如果body不以soapenv:Body开头，换上开头，以兼容相关处理
		this.bodyStr = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logBD");
		if (this.bodyStr != null) {
			// The size is measured before wrapping, so the added soapenv:Body element is never
			// counted.
			msgSizeInByte += this.bodyStr.getBytes().length;
			if ("SOB".equals(logType) || "SOB_RES".equals(logType)) {
				// For SOB and SOB_RES a body with no ":Body" text is wrapped, so "<a/>" becomes a
				// soapenv:Body element holding "<a/>".
				int idx = this.bodyStr.indexOf(":Body");
				if (idx == -1) {
					this.bodyStr = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + this.bodyStr + "\n</soapenv:Body>";
				}
			}
		}
		
		this.resBodyStr =  DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logResBD");
		if (this.resBodyStr != null){
			resMsgSizeInByte += this.resBodyStr.getBytes().length;
			// The response body is wrapped only for V1_SOB, not for the logTypes that wrap the
			// request body.
			if ("V1_SOB".equals(logType)) {
				int idx = this.resBodyStr.indexOf(":Body");
				if (idx == -1) {
					this.resBodyStr = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + this.resBodyStr + "\n</soapenv:Body>";
				}
			}
		}
		this.soapHeaderStr = getSoapHeaderStr();
			
		if (this.soapHeaderStr != null) {
			msgSizeInByte += this.soapHeaderStr.getBytes().length;
			// A header starting with "<xml-fragment/>" was already turned into null by
			// getSoapHeaderStr, so no headerDoc is built for it.
			this.headerDoc = DomXmlUtils.parseToXML(this.soapHeaderStr);
			resolveLogHeaderInSoapHeaders();
		}
		
		String outBoundNodeTxt = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logOB");
		if (outBoundNodeTxt != null){
			outBoundDoc = DomXmlUtils.parseToXML(outBoundNodeTxt);
		}
		//根据配置内容类型 来判断报文为什么类型的数据
		spyServNo = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "sn");
		contentType = getContentType();
		// An XML content type decides the format first; otherwise the ESB type picks the rule. One
		// branch inspects the body's root node. The other checks for a JSON content type, then for
		// any bracket or brace, then for '<', so "a<b>[1]" counts as JSON. Any other ESB type
		// keeps the XML default.
		if (CommonUtils.getIsXMLByContentType(contentType)) {
			bodyFormatType = "XML";
		}else if ("ORACLE".equals(SystemEnvConstants.ESB_TYPE)){
			if (CommonUtils.getRootNodeValueIsXml(bodyStr)) {
				this.bodyFormatType = "XML";
			}else {
				this.bodyFormatType = "JSON";
			}
		}else if ("MULE".equals(SystemEnvConstants.ESB_TYPE)){
			if (CommonUtils.getIsJsonByContentType(contentType)) {
				this.bodyFormatType = "JSON";
			}else if (bodyStr != null && (bodyStr.contains("{") || bodyStr.contains("}") 
					|| bodyStr.contains("[") || bodyStr.contains("]"))) {
				this.bodyFormatType = "JSON";
			}else if (bodyStr != null && bodyStr.contains("<")) {
				this.bodyFormatType = "XML";
			}else {
				this.bodyFormatType = "JSON";
			}
		}
		
		this.reportVarStr = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "srpv");
		// An empty string becomes null so that the report variable getters treat missing and empty
		// alike.
		if ("".equals(reportVarStr)) {
			reportVarStr = null;
		}
		this.resReportVarStr = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "resSrpv");
		if ("".equals(resReportVarStr)) {
			resReportVarStr = null;
		}
	}
	
	/**
	 * Does the resolver-specific work on the given connection; the boolean result is defined by
	 * each subclass.
	 */
	abstract public boolean startResolver(Connection loggingConn);
	
	protected String getLogOBid(){
		return  DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logOBId");
	}
	
	/**
	 * Returns null when there is no inbound document or nothing matches the expression.
	 */
	protected Node getSingeNodeFromInbound(String xpathExpr){
		Node node = null;
		if (inboundDoc != null){
			XPath xpathObj = inboundDoc.createXPath(xpathExpr);
			xpathObj.setNamespaceURIs(inboundNSMP);
			node = (Node) xpathObj.selectSingleNode(inboundDoc);
		}
		return node;
	}
	/**
	 * Reads the name and value attributes of each inbound user-header element. Exceptions are
	 * printed and swallowed, so headers read before a failure are kept. A header without a name
	 * goes into hOhters as "null=value", because setCommonLogHeaders rejects blank names.
	 */
	protected void resolveUserHeadersFromInbound() {
		try{
			if (inboundDoc != null) {
				XPath xpathObj = inboundDoc.createXPath("/*/ctx:transport/ctx:request/tp:headers/tp:user-header");
				xpathObj.setNamespaceURIs(inboundNSMP);
				List<Node> uhNodeList = xpathObj.selectNodes(inboundDoc);
				if (uhNodeList != null) {
					Iterator<Node> iters = uhNodeList.iterator();
					while (iters.hasNext()) {
						Node uh = iters.next();
						Node nameNode = uh.selectSingleNode("@name");
						Node valueNode = uh.selectSingleNode("@value");
						String value = null, name = null;
						if (nameNode != null){
							name = nameNode.getText();
						}
						if (valueNode != null){
							value = valueNode.getText();
						}
						boolean isCommon = setCommonLogHeaders(name,value);
						if (isCommon == false){
							if (hOhters != null){
								hOhters += "&"+name+"="+value;
							}else{
								hOhters = name + "=" + value;
							}
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes each child of any extraParams element, whatever its prefix, and uses the element name
	 * as the key; unrecognised names build shHeaders the same way hOhters is built.
	 */
	private void resolveLogHeaderInSoapHeaders() {
		try {

			if (headerDoc != null) {
				XPath xpathObj = headerDoc.createXPath("//*[local-name()='extraParams']/*");
				xpathObj.setNamespaceURIs(headerNSMP);
				List<Node> nodes = xpathObj.selectNodes(headerDoc);
				if (nodes != null) {
					Iterator<Node> iters = nodes.iterator();
					while (iters.hasNext()) {
						Node n = iters.next();
						boolean isCommon = setCommonLogHeaders(n.getName(),n.getText());
						if (isCommon == false){
							if (shHeaders != null){
								shHeaders += "&"+n.getName()+"="+n.getText();
							}else{
								shHeaders = n.getName() + "=" + n.getText();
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
	 * Returns true only for the five recognised names. A repeated recognised name keeps the
	 * earlier non-blank value but still returns true, so the later value is dropped and never
	 * reaches the "others" strings.
	 */
	private boolean setCommonLogHeaders(String name, String value){
		boolean isFound = true;
		if (name != null && name.trim().length() > 0){
			if ("X-Forwarded-For".equals(name)){
				if (hClientIp == null || hClientIp.trim().length() == 0){
					hClientIp = value;
				}
			}else if ("reqFrom".equals(name)){
				if (hReqFrom == null || hReqFrom.trim().length() == 0){
					hReqFrom = value;
				}
			}else if ("reqId".equals(name)){
				if (hToken == null || hToken.trim().length() == 0){
					hToken = value;
				}
			}else if ("runTimes".equals(name)){
				if (hRuntimes == null || hRuntimes.trim().length() == 0){
					hRuntimes = value;
				}
			}else if("trackId".equals(name)) {
                if (hTrackId == null || hTrackId.trim().length() == 0){
                    hTrackId = value;
                }
            } else{
				isFound = false;
			}
		}else{
			isFound = false;
		}
		return isFound;
	}
	
	/**
	 * Both header strings go through splitSpecifyLengthStr with a limit of 480.
	 */
	protected String getOtherUserHeaders(){
		return CommonUtils.splitSpecifyLengthStr(hOhters, 480);
	}
	protected String getSoapHeaderLogHeaders(){
		return CommonUtils.splitSpecifyLengthStr(shHeaders, 480);
	}
	protected Node getSingeNodeFromOutbound(String xpathExpr){
		Node node = null;
		if (outBoundDoc != null){
			XPath xpathObj = outBoundDoc.createXPath(xpathExpr);
			xpathObj.setNamespaceURIs(outboundNSMP);
			node = (Node) xpathObj.selectSingleNode(outBoundDoc);
		}
		return node;
	}
	
	/**
	 * Prints the node name, format and whole body to standard output on every call.
	 */
	protected String getNodeValueFromBodyStr(String nodeName){
		System.out.println("nodeName->" + nodeName + " type->" + this.bodyFormatType + " body->" + this.bodyStr);
		return CommonUtils.getNodeValueBySubString(this.bodyStr,this.bodyFormatType,nodeName);
	}

	protected String getNodeValueFromResBodyStr(String nodeName){
		return CommonUtils.getNodeValueBySubString(this.resBodyStr,this.bodyFormatType ,nodeName);
	}

	protected String getNodeValueFromReportVar(String nodeName){
		return CommonUtils.getNodeValueBySubString(this.reportVarStr,"XML",nodeName);
	}

	protected String getNodeValueFromResReportVar(String nodeName){
		return CommonUtils.getNodeValueBySubString(this.resReportVarStr,"XML",nodeName);
	}

	protected Node getSingeNodeFromHeader(String xpathExpr){
		Node node = null;
		if (headerDoc != null){
			XPath xpathObj = headerDoc.createXPath(xpathExpr);
			xpathObj.setNamespaceURIs(headerNSMP);
			node = (Node) xpathObj.selectSingleNode(headerDoc);
		}
		return node;
	}
	
	/**
	 * Returns 0 when the logTime tag is missing or not a number; savePayload, savePayload1 and
	 * getLogTimeStamp treat 0 as the current time.
	 */
	protected long getLogTimeInMillis(){
		long res = 0;
		try{
		res = Long.parseLong(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logTime"));
		}catch (Exception e) {
		}
		
		return res;
	}
	
	protected long getResLogTimeInMillis(){
		long res = 0;
		try{
		res = Long.parseLong(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logResTime"));
		}catch (Exception e) {
		}
		return res;
	}
	
	/**
	 * Precedence is the trackId query parameter, then the trackId header, then the logMsgId tag. A
	 * query parameter that exists but is empty skips the header and goes straight to logMsgId.
	 */
	protected String getMsgId(){
		String msgId = null;
		Node  msgIdNode= getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='trackId']/@value");
		if (msgIdNode == null){
			msgId = hTrackId;
		}else{
			msgId = msgIdNode.getText();
		}
		if (msgId == null || msgId.length() == 0){
			msgId = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logMsgId");
		}
		return msgId; 
	}
	
	/**
	 * "NON" returns null unless this is the business resolve phase and the service is flagged for
	 * it. "DB" only runs the insert, "FILE" only writes a file, and any other value, including NON
	 * in that phase, does both. ps must be an insert taking the id, message id, payload and two
	 * timestamps. The method returns plId once a payload is found, and null otherwise.
	 */
	protected String savePayload1(PreparedStatement ps, String servNo, long logTimeInMillis, String plId, String msgId, String plStoreType, String isNeedCompress, String plExpr, boolean bizResolvePhase) throws Exception{
		String hasSavedId = null;
		//if it is NON and not business resolve, then return
		if ("NON".equals(plStoreType)){
			if (!bizResolvePhase || (bizResolvePhase && !SvcInfoCacheHelper.getIsBizResolve(servNo))){
				return hasSavedId;
			}
		}
		
		if (logTimeInMillis == 0){
			logTimeInMillis = System.currentTimeMillis();
		}
		String payload = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), plExpr);
		if (payload == null || "<xml-fragment/>".equals(payload)) {
			//如果没有日志内容就直接返回
			return hasSavedId;
		}
		hasSavedId = plId;
		// Compression applies to both the database column and the file content.
		if ("1".equals(isNeedCompress) && payload != null && payload.length() > 0){
			payload = MsgCompressUtil.compress(payload);
		}						
		if (!"FILE".equals(plStoreType)){
			ps.setString(1, plId);
			ps.setString(2, msgId);
			if (payload != null) {
				ps.setString(3, payload);
			} else {
				ps.setString(3, "");//避免空
			}
			Timestamp logDate = new Timestamp(logTimeInMillis);
			ps.setTimestamp(4, logDate);
			ps.setTimestamp(5, logDate);
			ps.executeUpdate();
		}
		if (!"DB".equals(plStoreType)){
			//To file
			// 服务编号为空时放到non目录里
			if (servNo == null || servNo.length() < 1) {
				servNo = "non";
			}			
			//save paylaod to file.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(logTimeInMillis);
			// The path is root/month/day/servNo/plId, where day is yyyyMMdd in the default time
			// zone and month is its first six characters.
			String servFileTimeDate = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
			String servFileTimeMoth = servFileTimeDate.substring(0,6);

			File fileStore = new File(this.plStoreRootDir,servFileTimeMoth+File.separator + servFileTimeDate + File.separator + servNo + File.separator + plId);
			String fileAbsolutePath = fileStore.getAbsolutePath();
			DFileUtils.saveFile(fileAbsolutePath, payload);			
		}	
		return hasSavedId;
	}
	
	/**
	 * plType "BP" stores the request body and "HP" the SOAP header; any other plType, or a missing
	 * payload, stores nothing and returns null. Otherwise the result is whatever
	 * PayloadUtils.storePayload returns.
	 */
	protected String savePayload(Connection conn, String servNo, long logTimeInMillis, String plId, String msgId, String plStoreType, String isNeedCompress, boolean bizResolvePhase, String plType) throws Exception{
		String hasSavedId = null;
		if ("NON".equals(plStoreType)){
			return hasSavedId;
		}
		if (logTimeInMillis == 0){
			logTimeInMillis = System.currentTimeMillis();
		}
		String payload = null;
		if ("BP".equals(plType)){
			payload = this.bodyStr;
		}else if("HP".equals(plType)){
			payload = this.soapHeaderStr;
		}
		if (payload != null){
			hasSavedId = PayloadUtils.storePayload(conn, servNo, msgId, plId, payload, plType, plStoreType, isNeedCompress, new Timestamp(logTimeInMillis));
		}
		return hasSavedId;
	}

	/**
	 * The same as savePayload, except "BP" takes the response body.
	 */
	protected String saveResPayload(Connection conn, String servNo, long logTimeInMillis, String plId, String msgId, String plStoreType, String isNeedCompress, boolean bizResolvePhase, String plType) throws Exception{
		String hasSavedId = null;
		if ("NON".equals(plStoreType)){
			return hasSavedId;
		}
		if (logTimeInMillis == 0) {
			logTimeInMillis = System.currentTimeMillis();
		}
		String payload = null;
		if ("BP".equals(plType)) {
			payload = this.resBodyStr;
		} else if ("HP".equals(plType)) {
			payload = this.soapHeaderStr;
		}
		if (payload != null) {
			hasSavedId = PayloadUtils.storePayload(conn, servNo, msgId, plId, payload, plType, plStoreType, isNeedCompress, new Timestamp(logTimeInMillis));
		}
		return hasSavedId;
	}
	
	/**
	 * A header fragment that begins with "<xml-fragment/>" is treated as absent.
	 */
	private String getSoapHeaderStr() {
		String headerTxt = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logHD");
		if (headerTxt != null) {
			if (headerTxt.startsWith("<xml-fragment/>")) {
				return null;
			}
		}
		return headerTxt;
	}
	
	/**
	 * Falls back to the Receiver report variable when the logToSystem tag is missing or empty.
	 */
	protected String getToSystemCode(){
		String toSystem = DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logToSystem");
		if (toSystem == null || toSystem.length() == 0){
			toSystem = getNodeValueFromReportVar("Receiver");
		}
		return toSystem;
	}
	
	/**
	 * The query parameter wins over the runTimes header. Any value that is present but not an
	 * integer yields 1 without trying the other source, and 1 is also the default.
	 */
	protected int getRunTimes(){
		String runTimesStr = null;
		Node runTimesNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='runTimes']/@value");
		if (runTimesNode == null){
			runTimesStr = hRuntimes;
		}
		if (runTimesNode != null) {
			runTimesStr = runTimesNode.getText();
		} 
		if (runTimesStr != null && !"".equals(runTimesStr)) {
			try {
				return Integer.parseInt(runTimesStr);
			} catch (Exception e) {
			}
		}
		return 1;
	}
	
	/**
	 * Tries the query parameter, then the reqId header, then the MessageID report variable, and
	 * finally returns "N/A", so the result is never null or empty.
	 */
	protected String getToken(){
		String token = null;
		Node tokenNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
		if (tokenNode == null){
			token = hToken;
		}else{
			token = tokenNode.getText();
		}
		if (token == null || "".equals(token)) {
			// 尝试从report数据中获取
			token = getNodeValueFromReportVar("MessageID");
		}
		if (token == null || "".equals(token)) {
			token = "N/A";
		}
		return token;
	}
	
	/**
	 * Looks in the outbound query parameters, then for a reqId element anywhere in the SOAP
	 * header, then in the outbound user headers. The last fallback is getToken, so this also never
	 * returns null.
	 */
	protected String getOBToken(){
		String token = null;
		Node tokenNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value");
		if (tokenNode == null){
			tokenNode = getSingeNodeFromHeader("//*[local-name()='reqId']");
		}
		if (tokenNode == null){
			tokenNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value");
		}
		if (tokenNode != null){
			token = tokenNode.getText();
		}
		if (token == null || token.length() == 0){
			token = getToken();
		}
		return token;
	}
	
	protected String getServerName(){
		return DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "hn");
	}
	
	/**
	 * Rounds up to three decimals; for example, 1500 bytes gives 1.46484375, which becomes 1.465.
	 */
	protected double getMsgSizeInKB(){
		BigDecimal b = new BigDecimal(msgSizeInByte/1024d).setScale(3,RoundingMode.UP);
				return b.doubleValue();
	}

	protected double getResMsgSizeInKB(){
		BigDecimal b = new BigDecimal(resMsgSizeInByte/1024d).setScale(3,RoundingMode.UP);
		return b.doubleValue();
	}
	
	protected double getMsgSizeInByte(){
		return msgSizeInByte;
	}
	
	/**
	 * Unlike getToken, this can return null when no source has a non-blank value.
	 */
	protected String getReqFrom(){
		String reqFrom = null;
		Node reqFromNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
		if (reqFromNode == null){
			reqFrom = hReqFrom;
		}else{
			reqFrom = reqFromNode.getText();
		}
		if (reqFrom == null || reqFrom.trim().length() == 0) {
			// 尝试从report数据中获取
			reqFrom = getNodeValueFromReportVar("Sender");
		}
		return reqFrom;
	}	
	
	/**
	 * Searches the outbound side first, in the same order as getOBToken, and then falls back to
	 * getReqFrom.
	 */
	protected String getOBReqFrom(){
		String reqFrom = null;
		Node reqFromNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value");
		if (reqFromNode == null){
			reqFromNode = getSingeNodeFromHeader("//*[local-name()='reqFrom']");
		}
		if (reqFromNode == null){
			reqFromNode = getSingeNodeFromOutbound("/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value");
		}
		if (reqFromNode != null){
			reqFrom = reqFromNode.getText();
		}
		if (reqFrom == null || reqFrom.length() == 0){
			reqFrom = getReqFrom();
		}
		return reqFrom;
	}	
	
	/**
	 * Any captured X-Forwarded-For value, even a blank one, is returned before the transport
	 * client address is consulted.
	 */
	protected String getClientIP(){
		if (hClientIp != null){
			return hClientIp;
		}
		Node clientIpNode = getSingeNodeFromInbound("//ctx:transport/ctx:request/http:client-address");
		if (clientIpNode != null){
			return clientIpNode.getText();
		}
		return null;
	}
	
	/**
	 * The constructor calls this once, after parsing inboundDoc; it yields null when there is no
	 * inbound fragment or no Content-Type element.
	 */
	protected String getContentType() {
		String contentType = null;
		Node contentTypeNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/tp:headers/http:Content-Type");
		if (contentTypeNode != null){
			contentType = contentTypeNode.getText();
		}
		return contentType;
	}
	
	/**
	 * The transport-level client username is preferred over the message-level one.
	 */
	protected String getAccessUser() {
		String res = null;
		Node findNode = getSingeNodeFromInbound("/*/ctx:security/ctx:transportClient/ctx:username");
		if (findNode == null) {
			findNode = getSingeNodeFromInbound("/*/ctx:security/ctx:messageLevelClient/ctx:username");
		}
		if (findNode != null) {
			res = findNode.getText();
		}
		return res;
	}
	
	protected String getHttpOperation() {
		String res = null;
		Node findNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:http-method");
		if (findNode != null) {
			res = findNode.getText();
		}
		return res;
	}
	protected String getUrlParams() {
		String res = null;
		Node findNode = getSingeNodeFromInbound("/*/ctx:transport/ctx:request/http:query-string");
		if (findNode != null) {
			res = findNode.getText();
		}
		return res;
	}
	/**
	 * The sn tag is used first, then a service cache lookup by inbound URI and operation, then
	 * "N/A". The result is stored in spyServNo, so later calls skip the lookup but still print the
	 * values.
	 */
	protected String getServNo(){
		if (spyServNo == null || spyServNo.length() <= 0){
			spyServNo = SvcInfoCacheHelper.getServNo(rptMsg.getInboundServiceUri(), rptMsg.getInboundOperation());        	
			if (spyServNo == null || spyServNo.length() <= 0){
				spyServNo = "N/A";
			}        	
		}
		System.out.println("url->" + rptMsg.getInboundServiceUri() + "\ninboundOperation->" + rptMsg.getInboundOperation() + "\nsvcNo->" + spyServNo);
		return spyServNo;
	}
	
	protected String getOBOperation() {
		String oper = null;
		Node operNode = getSingeNodeFromOutbound("/*/ctx:service/ctx:operation");
		if (operNode != null) {
			oper = operNode.getText();			
		}
		return oper; 
	}
	
//	请求或返回的报文数量，后续再详
	protected long getReqMsgNum(){
		return 0;
	}
	protected long getResMsgNum(){
		return 0;
	}
	
	/**
	 * The business keys are limited to 90 characters and the business type to 40, through
	 * splitSpecifyLengthStr.
	 */
	protected String getBizKey1(){
		return CommonUtils.splitSpecifyLengthStr(getNodeValueFromReportVar("BusinessKey"), 90);
	}
	protected String getBizKey2(){
		return CommonUtils.splitSpecifyLengthStr(getNodeValueFromReportVar("BusinessKey1"), 90);
	}
	protected String getBizKey2InRes() {
		return CommonUtils.splitSpecifyLengthStr(getNodeValueFromResReportVar("BusinessKey1"), 90);
	}
	protected String getBizType() {
		return CommonUtils.splitSpecifyLengthStr(getNodeValueFromReportVar("BusinessType"), 40);
	}
	protected String getExtraAttr1(){
		return CommonUtils.splitSpecifyLengthStr(null, 90);
	}
	protected String getExtraAttr2(){
		return CommonUtils.splitSpecifyLengthStr(null, 90);
	}
	protected String getExtraAttr3(){
		return CommonUtils.splitSpecifyLengthStr(null, 90);
	}	
	/**
	 * A zero time means "now", which matches the 0 returned by the log time getters when parsing
	 * fails.
	 */
	protected Timestamp getLogTimeStamp(long timeInMillis){
		Timestamp logDate = null;
		if (timeInMillis == 0){
			logDate = new Timestamp(System.currentTimeMillis());
		}else{
			logDate = new Timestamp(timeInMillis);
		}
		return logDate;
	}
	/**
	 * Writes a row only when logFault is non-empty, and returns the generated key or 0. The text
	 * is the fault followed by the custom fault and response body tags; a missing tag is appended
	 * as "null" by StringBuilder.
	 */
	protected int saveFaultInfo(Connection loggingConn, Timestamp logDate, String msgId) throws Exception {
		PreparedStatement errorPs = null;
		ResultSet errorRs = null;
		int errorId = 0;
		//获得错误信息
		try{
			String faultText =  DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(), "logFault");
			if (faultText != null && faultText.length() > 0){
				StringBuilder errorbd = new StringBuilder();
				errorbd.append(faultText);
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logCustFault"));
				errorbd.append(DomXmlUtils.getNodeTextBySubString(rptMsg.getDataValue(),"logResBD"));
				//保存错误信息
				errorPs = LoggingDBUtils.getInsertErrorPS(loggingConn);
				errorPs.setString(1, msgId);
				errorPs.setString(2, errorbd.toString());
				errorPs.setTimestamp(3, logDate);
				errorPs.executeUpdate();
				errorRs = errorPs.getGeneratedKeys();
				if(errorRs.next()){
					errorId = errorRs.getInt(1);                		
				}
			}
		}finally{
			DSUtils.close(errorRs);
			DSUtils.close(errorPs);			
		}
		return errorId;
	}
}
