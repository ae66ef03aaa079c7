/*
 * Holds one service call's identifiers, status codes, URL parameters and headers, and uses them to
 * decide whether the call matches a notification rule and to render it as JSON for display.
 * doFilter builds an XML document on first use from the URL parameters, user headers and sh
 * headers merged into one map, plus reqFrom and both status values. It caches that document in
 * xmlCntDoc and evaluates the rule as an XPath predicate on the single param element. The document
 * is built only while xmlCntDoc is null, so setters called after the first successful build are
 * not seen by later filters. getJsonStrCnt emits a flat JSON object and, for program exceptions
 * only, adds the stored error message Base64-encoded.
 */
package com.minedex.dsgc.nty.entities.mynty.impl.beans;

import com.minedex.dsgc.common.cache.helper.SvcInfoCacheHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.nty.utils.ServExceptionDBUtils;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;

public class ServExceptionInstBean {
    private String trackId;
    private String token;
    private String servNO;
    private String reqFrom;
    /**
     * An instStatus of "0" marks a program exception; a bizStatus of "0" marks a business failure
     * only when instStatus is not "0".
     */
    private String instStatus;
    private String bizStatus;
    private String bizDetail;

    private String urlParams;
    private String userHeaders;
    private String shHeaders;

    private Timestamp startTime;
    private Timestamp endTime;

    /**
     * Null until the first doFilter call with a non-blank rule; if building it leaves it null,
     * each later doFilter call tries again and returns false.
     */
    private Document xmlCntDoc;

    /**
     * 当前满足的通知规则的级别.
     */
    private int mnLevel	= -1;

    private static final String ROOT_NODE = "paramsRoot";
    private static final String SUB_NODE = "param";

    public ServExceptionInstBean() {

    }

    public boolean getIsProgramException(){
        // Only the exact string "0" counts; null or any other value gives false.
        if("0".equals(this.instStatus))
            return true;
        return false;
    }

    public boolean getIsBizFailed(){
        // A program exception takes precedence, so instStatus "0" together with bizStatus "0"
        // returns false here.
        if(getIsProgramException())
            return false;
        if("0".equals(this.bizStatus))
            return true;
        return false;
    }

    /**
     * 根据规则内容进行通知过滤，是否满足通知需求.<br/>
     */
    public boolean doFilter(String expr){
        // A null or blank rule matches every instance without building the document.
        if(expr == null || expr.trim().length() == 0)
            return true;
        if(xmlCntDoc == null)
            initXmlCntDoc()	;
        if(xmlCntDoc == null)
            return false;
        boolean res = false;
        try{
            // The rule is spliced in unescaped as a predicate, e.g. "reqFrom='web' and
            // bizStat='0'" becomes /paramsRoot/param[reqFrom='web' and bizStat='0'], which matches
            // when that single param element satisfies it.
            XPath xpathObj = xmlCntDoc.createXPath("/"+ROOT_NODE+"/"+SUB_NODE+"["+expr.trim()+"]");
            Node findedNode = xpathObj.selectSingleNode(xmlCntDoc);
            if(findedNode != null)
                res = true;
        }catch(Exception e){
            // Invalid XPath or evaluation errors are logged with the document text and not
            // rethrown, so res stays false.
            DSGCLogger.error("DSGC_LOGGING",e, "my notification filter execute failed! track_id=" + this.trackId
                    + ",expr=" + expr + ",xmldoc:[" + xmlCntDoc.asXML() + "]");
        }
        return res;
    }

    /**
     * 将url参数、请求头及状态信息组装为用于过滤的xml文档.<br/>
     */
    private void initXmlCntDoc(){
        // The three sources are folded into one map, each call's result feeding the next.
        Map<String,String> keyValues = CommonUtils.covertUrlParamsToMap(this.urlParams,null);
        keyValues = CommonUtils.covertUrlParamsToMap(this.userHeaders,keyValues);
        keyValues = CommonUtils.covertUrlParamsToMap(this.shHeaders,keyValues);

        // 构造过程
        StringBuilder xmlStrBd = new StringBuilder();
        xmlStrBd.append( "<" + ROOT_NODE + ">")
                .append("<"+SUB_NODE + ">");

        // Put after the merge, so reqFrom replaces any same-named key taken from parameters or
        // headers.
        keyValues.put("reqFrom", this.reqFrom);
        if(keyValues != null  && keyValues.size() > 0){
            Iterator<String> keys = keyValues.keySet().iterator();
            while(keys.hasNext()){
                String key = keys.next();
                // Keys are written as element names unescaped, so a key that is not a valid element
                // name is skipped; only values go through escapeXml.
                if(key == null || !key.matches("[\\p{L}_][\\p{L}\\p{N}._-]*"))
                    continue;
                xmlStrBd.append("<").append(key).append(">")
                        .append(escapeXml(keyValues.get(key)))
                        .append("</").append(key).append(">");
            }
        }



        // Status children let rules test instStat and bizStat; a null status is appended as the
        // text "null".
        xmlStrBd.append("<instStat>").append(this.instStatus)
                .append("</instStat>")
                .append("<bizStat>").append(this.bizStatus)
                .append("</bizStat>");
        xmlStrBd.append("</"+SUB_NODE + ">")
                .append("</" + ROOT_NODE + ">");
        // The result is cached in xmlCntDoc for every later doFilter call.
        xmlCntDoc = DomXmlUtils.parseToXML(xmlStrBd.toString());
    }

    /**
     * 转义xml文本中的特殊字符.
     */
    private static String escapeXml(String value){
        if(value == null)
            return null;
        // "&" is replaced first so the entities produced for "<" and ">" are not escaped again,
        // e.g. "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
    }

    /**
     * 转义json字符串中的特殊字符.
     */
    private static String escapeJson(String value){
        if(value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for(char c : value.toCharArray()){
            if(c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if(c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 返回可以用于前端显示的json string.<br/>
     */
    public String getJsonStrCnt(Connection loggingConn){
        // Field values are JSON-escaped before being appended.
        StringBuilder sbd = new StringBuilder();
        // A null field makes escapeJson return null, which StringBuilder writes as the text "null"
        // between the quotes.
        sbd.append("{\"servNo\":\"").append(escapeJson(this.servNO))
                .append("\",\"servName\":\"").append(escapeJson(SvcInfoCacheHelper.getServName(this.servNO)))
                .append("\",\"trackId\":\"").append(escapeJson(this.trackId))
                .append("\",\"token\":\"").append(escapeJson(this.token))
                .append("\",\"reqFrom\":\"").append(escapeJson(this.reqFrom))
                .append("\",\"instStatus\":\"").append(escapeJson(this.instStatus))
                .append("\",\"bizStatus\":\"").append(escapeJson(this.bizStatus))
                .append("\",\"bizDetail\":\"").append(escapeJson(this.bizDetail))
                .append("\",\"startTime\":\"").append(CommonUtils.formatDateToStr(this.startTime, null))
                .append("\",\"endTime\":\"").append(CommonUtils.formatDateToStr(this.endTime, null))
                .append("\",\"error\":\"");
        // The error message is fetched only for program exceptions; in every other case "error" is
        // an empty string.
        if("0".equals(this.instStatus)){
            // One database lookup per call on the caller's connection, which is not closed here.
            String errorMsg = ServExceptionDBUtils.getErrorMsgByTrackId(loggingConn, this.trackId);
            if(errorMsg != null)
            {
                // Base64 of the UTF-8 bytes keeps quotes and line breaks in the message from
                // breaking the JSON, so the reader must decode it.
                sbd.append(Base64.getEncoder().encodeToString(errorMsg.getBytes(Charset.forName("utf-8"))));
            }
        }
        sbd.append("\"}");
        return sbd.toString();
    }



    /********************************** 字段簇 ****************************************************/

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getServNO() {
        return servNO;
    }

    public void setServNO(String servNO) {
        this.servNO = servNO;
    }

    public String getInstStatus() {
        return instStatus;
    }

    public void setInstStatus(String instStatus) {
        this.instStatus = instStatus;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public String getBizDetail() {
        return bizDetail;
    }

    public void setBizDetail(String bizDetail) {
        this.bizDetail = bizDetail;
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    public String getUserHeaders() {
        return userHeaders;
    }

    public void setUserHeaders(String userHeaders) {
        this.userHeaders = userHeaders;
    }

    public String getShHeaders() {
        return shHeaders;
    }

    public void setShHeaders(String shHeaders) {
        this.shHeaders = shHeaders;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public String getReqFrom() {
        return reqFrom;
    }

    public void setReqFrom(String reqFrom) {
        this.reqFrom = reqFrom;
    }

    public int getMnLevel() {
        return mnLevel;
    }

    public void setMnLevel(int mnLevel) {
        this.mnLevel = mnLevel;
    }
}
