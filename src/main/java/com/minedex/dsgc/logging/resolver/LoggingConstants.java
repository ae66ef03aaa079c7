/*
 * Holds shared string and number constants for the logging resolvers. They cover log type codes,
 * the property key that picks a resolver mode, and element names and XPath expressions for the
 * esbLog XML and for incoming message context. They also cover report-variable node names, payload
 * type, store and compress codes, and fallback values. Most are literals; the three NODE_RESDFT
 * values are read from properties once, when the class is first initialized.
 */
package com.minedex.dsgc.logging.resolver;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;

/**
 * Every member is public static final, so other code reads them directly without an instance.
 */
public class LoggingConstants {
    
	//日志插入方法
	public static final String LOG_TYPE_INST = "INST"; // INST方式插入日志
	/**
	 * The _RES suffix marks the response counterpart of the type without it, as the OB_RES and
	 * SOB_RES comments state for their pairs.
	 */
	public static final String LOG_TYPE_INST_RES = "INST_RES";
	public static final String LOG_TYPE_INST_OB = "INST_OB";
	public static final String LOG_TYPE_INST_OB_RES = "INST_OB_RES";
	public static final String LOG_TYPE_OB = "OB"; // DSP各种请求后端系统时的日志
	public static final String LOG_TYPE_OB_RES = "OB_RES"; // DSP各种请求后端系统时的日志返回日志
	public static final String LOG_TYPE_SOB = "SOB"; // 同步的OUTBOUND(OSB emit)
	public static final String LOG_TYPE_SOB_RES = "SOB_RES"; // 同步的OUTBOUND返回(OSB emit)
	public static final String LOG_TYPE_V1_INST = "V1_INST"; // V1格式INST日志
	public static final String LOG_TYPE_V1_INST_OB = "V1_INST_OB"; // V1格式INST_OB日志
	public static final String LOG_TYPE_V1_OB = "V1_OB"; // V1格式OB日志
	public static final String LOG_TYPE_V1_SOB = "V1_SOB"; // V1格式SOB日志

    // Resolver模式
    public final static String LOGGING_RESOLVER_MODE="LOGGING_RESOLVER_MODE";
	

	// XML ESB LOG
	public static final String XML_NODE_ROOT = "esbLog";
	/**
	 * Element names of the esbLog document rooted at XML_NODE_ROOT; the XPATH_ESBLOG_ paths below
	 * spell out the same names, so renaming one means changing both.
	 */
	public static final String XML_NODE_MSGID = "logMsgId";
	public static final String XML_NODE_INBOUND = "logIB";
	public static final String XML_NODE_OUTBOUND = "logOB";
	public static final String XML_NODE_LOG_TIME = "logTime";
	public static final String XML_NODE_LOG_RES_TIME = "logResTime";
	public static final String XML_NODE_HN = "hn";
	public static final String XML_NODE_HEADER = "logHD";
	public static final String XML_NODE_BODY = "logBD";
	public static final String XML_NODE_RES_BODY = "logResBD";
	public static final String XML_NODE_LOGTYPE = "logType";
	public static final String XML_NODE_OBID = "logOBId";
	public static final String XML_NODE_FAULT = "logFault";
	public static final String XML_NODE_CUSTFAULT = "logCustFault";
	public static final String XML_NODE_TOSYSTEM = "logToSystem";
	public static final String XML_NODE_SPYSERVNO = "sn";
	public static final String XML_NODE_REPORTVAR = "srpv";
	public static final String XML_NODE_RES_REPORTVAR = "resSrpv";
	

	
	
	// LOG COLUMNS
	public static final String LOG_COL_REQ_FROM = "reqFrom"; // 请求来源
	/**
	 * Unlike its neighbours this is an HTTP header name, the same one matched inside
	 * XPATH_CLIENT_IP.
	 */
	public static final String LOG_COL_CLIENT_IP = "X-Forwarded-For";
	public static final String LOG_COL_REQ_ID = "reqId"; // 前端令牌
	public static final String LOG_COL_TRACK_ID = "trackId"; // 追踪ID
	public static final String LOG_COL_RUNTIMES = "runTimes"; // 请求次数
	
	// XPATH
	public static final String XPATH_REQ_URI = "//ctx:transport/ctx:uri";
	/**
	 * The ctx, tp and http prefixes must be bound in the namespace context of whatever evaluates
	 * these expressions, or they cannot match.
	 */
	public static final String XPATH_CONTENT_TYPE = "/*/ctx:transport/ctx:request/tp:headers/http:Content-Type";
	public static final String XPATH_ACCESS_USER = "/*/ctx:security/ctx:transportClient/ctx:username";
	/**
	 * A second source for the user name: message-level security instead of the transport client.
	 */
	public static final String XPATH_ACCESS_USER1 = "/*/ctx:security/ctx:messageLevelClient/ctx:username";
	public static final String XPATH_HTTP_OPERATION = "/*/ctx:transport/ctx:request/http:http-method";
	public static final String XPATH_URL_PARAMS = "/*/ctx:transport/ctx:request/http:query-string";
	public static final String XPATH_USER_HEADERS = "/*/ctx:transport/ctx:request/tp:headers/tp:user-header";
	/**
	 * Reads the client address from the X-Forwarded-For user header; XPATH_CLIENT_IP_DEFAULT reads
	 * the transport's client address instead.
	 */
	public static final String XPATH_CLIENT_IP = "/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name = 'X-Forwarded-For']/@value";
	public static final String XPATH_CLIENT_IP_DEFAULT = "//ctx:transport/ctx:request/http:client-address";
	/**
	 * The TOKEN, REQFROM, SPY_TRACKID and SPY_RUNTIME groups each come in three forms. Form 1
	 * reads an HTTP query parameter. Form 2 takes any element with that local name anywhere in the
	 * document, whatever its namespace. Form 3 reads a transport user header.
	 */
	public static final String XPATH_TOKEN1 = "/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqId']/@value";
	public static final String XPATH_TOKEN2 = "//*[local-name()='reqId']";
	public static final String XPATH_TOKEN3 = "/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqId']/@value";
	public static final String XPATH_REQFROM1 = "/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='reqFrom']/@value";
	public static final String XPATH_REQFROM2 = "//*[local-name()='reqFrom']";
	public static final String XPATH_REQFROM3 = "/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='reqFrom']/@value";
	public static final String XPATH_SPY_TRACKID1 = "/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='trackId']/@value";
	public static final String XPATH_SPY_TRACKID2 = "//*[local-name()='trackId']";
	public static final String XPATH_SPY_TRACKID3 = "/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='trackId']/@value";
	public static final String XPATH_SPY_RUNTIME1 = "/*/ctx:transport/ctx:request/http:query-parameters/http:parameter[@name='runTimes']/@value";
	public static final String XPATH_SPY_RUNTIME2 = "//*[local-name()='runTimes']";
	public static final String XPATH_SPY_RUNTIME3 = "/*/ctx:transport/ctx:request/tp:headers/tp:user-header[@name='runTimes']/@value";
	/**
	 * Selects the child elements of any extraParams element, not the element itself.
	 */
	public static final String XPATH_SPY_EXTRAPARAMETERS = "//*[local-name()='extraParams']/*";
	/**
	 * Absolute paths into the esbLog document, each built from the matching XML_NODE_ name.
	 */
	public static final String XPATH_ESBLOG_INBOUND = "/esbLog/logIB";
	public static final String XPATH_ESBLOG_HEADER = "/esbLog/logHD";
	public static final String XPATH_ESBLOG_BODY = "/esbLog/logBD";
	public static final String XPATH_ESBLOG_OUTBOUND = "/esbLog/logOB";
	public static final String XPATH_ESBLOG_MSGID = "/*/logMsgId";
	public static final String XPATH_ESBLOG_LOGTIME = "/esbLog/logTime";
	public static final String XPATH_ESBLOG_LOGTYPE = "/esbLog/logType";
	public static final String XPATH_ESBLOG_ENDTIME = "/*/endtime";
	public static final String XPATH_ESBLOG_RESTIME = "/*/restime";
	public static final String XPATH_ESBLOG_MSGSIZE = "/*/msgsize";
	public static final String XPATH_ESBLOG_FAULT = "/esbLog/logFault";
	public static final String XPATH_ESBLOG_CUSTFAULT = "/esbLog/logCustFault";
	public static final String XPATH_ESBLOG_TOSYSTEM = "/esbLog/logToSystem";
	public static final String XPATH_ESBLOG_OBID = "/esbLog/logOBId";
	public static final String XPATH_ESBLOG_OBOPERATION = "/*/ctx:service/ctx:operation";
    /**
     * local-name() matches rtnCode at any depth regardless of namespace prefix.
     */
    public static final String XPATH_ESBLOG_RTNCODE = "//*[local-name()='rtnCode']";
    public static final String XPATH_ESBLOG_RTNMSG = "//*[local-name()='rtnMsg']";
    /**
     * Read from properties once when the class initializes; a later property change does not reach
     * these fields.
     */
    public static final String NODE_RESDFT_RTNCODE=FndPropertiesHelper.getPropertyValue("LOGGING_RES_DFT_RTNCODE");
    public static final String NODE_RESDFT_RTNMSG=FndPropertiesHelper.getPropertyValue("LOGGING_RES_DFT_RTNMSG");
    /**
     * A comma is appended to the property value, so "0000" becomes "0000,"; if the lookup returns
     * null, Java string concatenation makes it "null,".
     */
    public static final String NODE_RESDFT_SUCCESS=FndPropertiesHelper.getPropertyValue("LOGGING_RES_DFT_SUCCESS")+",";
    
    
    /**
     * Each path selects a child of any msgHeader element by local name, so namespaced and
     * unprefixed messages match alike.
     */
    public static final String XPATH1_ESBLOG_transID = "//*[local-name()='msgHeader']/*[local-name()='transID']";
    public static final String XPATH1_ESBLOG_messageID = "//*[local-name()='msgHeader']/*[local-name()='messageID']";
    public static final String XPATH1_ESBLOG_sender = "//*[local-name()='msgHeader']/*[local-name()='sender']";
    public static final String XPATH1_ESBLOG_receiver = "//*[local-name()='msgHeader']/*[local-name()='receiver']";
    public static final String XPATH1_ESBLOG_count = "//*[local-name()='msgHeader']/*[local-name()='count']";
    public static final String XPATH1_ESBLOG_comment = "//*[local-name()='msgHeader']/*[local-name()='comment']";
    public static final String XPATH1_ESBLOG_resultType = "//*[local-name()='msgHeader']/*[local-name()='resultType']";
    public static final String XPATH1_ESBLOG_resultCode = "//*[local-name()='msgHeader']/*[local-name()='resultCode']";
    public static final String XPATH1_ESBLOG_resultMessage = "//*[local-name()='msgHeader']/*[local-name()='resultMessage']";

	
	// DB REPORTVAR NODE
	public static final String NODE_RPT_TOKEN = "MessageID";
	public static final String NODE_RPT_REQFROM = "Sender";
	public static final String NODE_RPT_SENDTO = "Receiver";
	public static final String NODE_RPT_BIZKEY1 = "BusinessKey";
	public static final String NODE_RPT_BIZKEY2 = "BusinessKey1";
	public static final String NODE_RPT_BIZTYPE = "BusinessType";
	public static final String NODE_RPT_RTNCODE = "ReturnCode";
	public static final String NODE_RPT_RTNMSG = "ReturnMsg";
	
	/**
	 * XML names are case-sensitive, so pairs here such as businessKey and BusinessKey name
	 * distinct nodes.
	 */
	public static final String NODE_transID = "transID";
    public static final String NODE_messageID = "messageID";
    public static final String NODE_sender = "sender";
    public static final String NODE_receiver = "receiver";
    public static final String NODE_count = "count";
    public static final String NODE_comment = "comment";
    public static final String NODE_resultType = "resultType";
    public static final String NODE_resultCode = "resultCode";
    public static final String NODE_resultMessage = "resultMessage";
    public static final String NODE_source = "source";
    public static final String NODE_Sender = "Sender";
    public static final String NODE_target = "target";
    public static final String NODE_Rece = "Receiver";
    public static final String NODE_docType = "docType";
    public static final String NODE_docCode = "docCode";
    public static final String NODE_businessType = "businessType";
    public static final String NODE_property = "property";
    public static final String NODE_businessKey = "businessKey";
    public static final String NODE_businessKey1 = "businessKey1";
    public static final String NODE_returnCode = "returnCode";
    public static final String NODE_returnMsg = "returnMsg";
	public static final String NODE_ConversationIdentifier = "ConversationIdentifier";
	public static final String NODE_objectKey = "objectKey";
	public static final String NODE_BusinessType = "BusinessType";
	public static final String NODE_BusinessKey = "BusinessKey";
	public static final String NODE_BusinessKey1 = "BusinessKey1";
	public static final String NODE_serviceName = "serviceName";
	
	// PAYLOAD LOB TYPE
	public static final String PL_TYPE_BODY = "BP";
	public static final String PL_TYPE_HEADER = "HP";
	public static final String PL_TYPE_ERROR = "EP";
	
	// PAYLOAD STORE  TYPE
	public static final String PL_STORE_TYPE_NON = "NON"; //不存报文和数据
	public static final String PL_STORE_TYPE_FILE = "FILE"; //只存文件
	public static final String PL_STORE_TYPE_DB = "DB"; //只存数据库
    public static final String PL_STORE_TYPE_BOTH = "BOTH"; //既存文件也存数据库
    /**
     * The default holds the same "DB" value as PL_STORE_TYPE_DB, so a default setting cannot be
     * told apart from an explicit DB choice.
     */
    public static final String PL_STORE_TYPE_DFT = "DB"; //默认存数据库
    
  //PAYLOAD COMPRESS TYPE
	public static final String PL_COMPRESS_NEED = "1";
	public static final String PL_COMPRESS_NO_NEED = "0";
    /**
     * The default equals PL_COMPRESS_NEED, not PL_COMPRESS_NO_NEED.
     */
    public static final String PL_COMPRESS_DFT = "1";
	
    /**
     * These four defaults share the same fallback text "N/A".
     */
    public final static String SERV_NO_DFT_VALUE="N/A";
    
    public final static String SYSTEM_CODE_DFT_VALUE="N/A";
    
    public final static String TOKEN_DFT_VALUE="N/A";

    public final static String REQ_FROM_DFT_VALUE="N/A";
    
    // 3天 = 259200000毫秒
    public static final long PART_TIME_DIFF_DFT = 259200000;
}
