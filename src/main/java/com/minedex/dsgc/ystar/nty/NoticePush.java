/*
 * Sends a monitoring alert to one user through each channel named in that user's notification
 * settings: mail, SMS, enterprise WeChat and DingTalk. push reads the settings over a database
 * connection and drops the alert unless the level or source matches. It then turns the JSON detail
 * list in cntFormat into a numbered text summary, looks up each channel's endpoint in
 * fnd_properties and calls the matching sender. Each sender reports success by checking the
 * response code. When several channels run, the last of mail, SMS and WeChat sets the result, and
 * DingTalk never changes it. getErrorMsg pulls a reason text out of an error XML CLOB.
 */
package com.minedex.dsgc.ystar.nty;

import com.alibaba.fastjson.JSONArray;
import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.http.ApiCallUtil;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ystar.nty.bean.Detail;
import com.minedex.dsgc.ystar.nty.bean.NtyInfo;
import com.minedex.dsgc.ystar.nty.bean.User;
import com.minedex.dsgc.ystar.util.DingTalkUtil;
import com.minedex.dsgc.ystar.util.PushDBUtil;

import java.net.URLEncoder;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class NoticePush {
    /**
     *
     * @param sendTo        	接收人
     * @param ntyTitle         	通知主题
     * @param ntySour         	通知来源
     * @param mnLevel         	监控等级
     * @param cntShort			通知简要内容
     * @param cntText			通知内容详情
     * @param cntFormat			通知内容分析结果
     * @return
     */
    public static boolean push(String sendTo, String ntyTitle, String ntySour, String mnLevel,
                               String cntShort, String cntText, String cntFormat){
        Connection conn = null;
        User user = new User();
        boolean rtn = true;
        try {
            conn = DSUtils.getDSGCDBConnect();
            user = PushDBUtil.getUserNtyCfg(conn, sendTo);	//获取用户信息
            System.out.println(user.toString());

            String way = user.getMnWay();			//通知方式
            String level = user.getMnlevel();		//通知等级
            String sour = user.getNtySour();		//通知来源
            //判断用户配置，若满足则发送
            if(user == null || !StringUtils.isNotBlank(way) || !(
                    (StringUtils.isNotBlank(level) && level.contains(mnLevel)
                            ||  (StringUtils.isNotBlank(sour)) && sour.contains(ntySour)))
            ){
                DSGCLogger.error("DSGC_LOGGING", null,"用户通知推送配置忽略发送！");
                return false;
            }

            // cntFormat must be a JSON object with a "details" array; a parse failure lands in the
            // catch below and push returns false.
            List<Detail> details = getDetailList(cntFormat);
            StringBuilder sb = new StringBuilder(cntShort + ";详情如下：");
            for(int i = 0; i < details.size(); i++){
                Detail detail = details.get(i);
                DSGCLogger.info("DSGC_LOGGING", null, "Detail->" + detail.toString());
                // Each detail becomes an entry such as "[1] name(no),". Token and trackId are
                // appended only when both are non-blank.
                sb.append("[").append(i + 1).append("] ")
                        .append(detail.getServName()).append("(").append(detail.getServNo()).append("),");
                if(StringUtils.isNotBlank(detail.getTrackId()) && StringUtils.isNotBlank(detail.getToken())){
                    sb.append("token=").append(detail.getToken()).append(",trackId=").append(detail.getTrackId()).append(";");
                }
            }
            // From here on, every channel sends this readable summary instead of the raw JSON.
            cntFormat = sb.toString();

            // The returned map is keyed by the column names in the last array, and the MAIL, SMS
            // and QYWX branches read the contact value they need from it.
            Map<String, String> map = PushDBUtil.getValueByKey(
                    null,
                    "select USER_MAIL,USER_PHONE,WE_CHAT from DSGC_USER where USER_ID = ? ",
                    new String[]{sendTo},
                    new String[]{"USER_MAIL","USER_PHONE","WE_CHAT"}
            );
            ConfigCacheStore.getInstance();
            String[] valueArr = new String[]{"PROPERTY_KEY","PROPERTY_VALUE","PROPERTY_DESCRIPTION"};
            //邮件通知
            if (way.contains("MAIL")){
                sendTo = map.get("USER_MAIL");
                String[] keyArr = new String[]{"MN_NTY_EMAIL_URL"};
                Map<String, String> map0 = PushDBUtil.getValueByKey(
                        null,
                        " select PROPERTY_KEY,PROPERTY_VALUE,PROPERTY_DESCRIPTION from fnd_properties s where s.PROPERTY_KEY = ? ",
                        keyArr,
                        valueArr
                );
                String emailUrl = map0.get("PROPERTY_VALUE");
                rtn = sendNtyByMail(emailUrl, sendTo, ntyTitle, cntFormat);
            }
            //短信通知
            if (way.contains("SMS")){
                sendTo = map.get("USER_PHONE");
                String[] keyArr = new String[]{"MN_NTY_SMS_URL"};
                Map<String, String> map0 = PushDBUtil.getValueByKey(
                        null,
                        " select PROPERTY_KEY,PROPERTY_VALUE,PROPERTY_DESCRIPTION from fnd_properties s where s.PROPERTY_KEY = ? ",
                        keyArr,
                        valueArr
                );
                String smsUrl = map0.get("PROPERTY_VALUE");
                rtn = sendNtyByShortMsg(smsUrl, sendTo, ntyTitle, cntFormat);
            }
            //企业微信通知
            if (way.contains("QYWX")){
                sendTo = map.get("WE_CHAT");
                String[] keyArr1 = new String[]{"MN_NTY_WECHAT_URL"};
                String[] keyArr2 = new String[]{"WECHAT_AGENNT_ID"};
                // The property query takes one key, so the URL and the agent id are fetched in two
                // separate calls.
                Map<String, String> map1 = PushDBUtil.getValueByKey(
                        null,
                        " select PROPERTY_KEY,PROPERTY_VALUE,PROPERTY_DESCRIPTION from fnd_properties s where s.PROPERTY_KEY = ? ",
                        keyArr1,
                        valueArr
                );
                Map<String, String> map2 = PushDBUtil.getValueByKey(
                        null,
                        " select PROPERTY_KEY,PROPERTY_VALUE,PROPERTY_DESCRIPTION from fnd_properties s where s.PROPERTY_KEY = ? ",
                        keyArr2,
                        valueArr
                );
                String smsUrl = map1.get("PROPERTY_VALUE");
                String agentId = map2.get("PROPERTY_VALUE");
                rtn = sendNtyByQiYeWeChat(smsUrl, sendTo, agentId, ntyTitle, cntFormat);
            }

            //发送钉钉通知
            if(way.contains("DD")){
                // DingTalk's outcome does not reach rtn, because that method catches its own
                // errors and returns nothing.
                sendNtyByDingDing(conn, user, ntyTitle, ntySour, mnLevel, cntShort, cntText, cntFormat);
            }

        }catch (Exception e){
            // Any exception from a lookup, a parse or a sender makes push return false; the
            // finally block still closes the connection.
            DSGCLogger.error("DSGC_LOGGING", e, "服务预警通知发送失败！");
            return false;
        } finally {
            DSUtils.close(conn);
        }
        return rtn;
    }

    private static void getExcptMsgUrl(Connection conn, NtyInfo ntyInfo, String trackId){

    }
    /**
     * 发送Mail
     * @param mailUrl
     * @param mailTo
     * @param ntyTitle
     * @param cntShort
     * @return
     */
    private static boolean sendNtyByMail(String mailUrl, String mailTo, String ntyTitle,
                                         String cntShort){
        // Keys and values are matched by position. The copy field is sent empty and the outbox
        // code is fixed to "esb".
        String[] keyArr = new String[]{"mailTo", "subject", "content","cc","emailOutboxCode"};
        String[] valueArr = new String[]{mailTo, ntyTitle, cntShort,"","esb"};
        RtnMsgBean rtnMsgBean = ApiCallUtil.sendHttpPost(mailUrl, keyArr, valueArr, null);
        DSGCLogger.info("DSGC_LOGGING", null, "邮件通知：" + rtnMsgBean.toString());
        // Only a return code of "0" counts as success.
        if(!"0".equals(rtnMsgBean.getRtnCode())){
            return false;
        }
        return true;
    }
    /**
     * 发送短信
     * @param smsUrl
     * @param phone
     * @param ntyTitle
     * @param cntFormat
     * @return
     * @throws Exception
     */
    private static boolean sendNtyByShortMsg(String smsUrl, String phone, String ntyTitle,
                                             String cntFormat) throws Exception{

        // Title and content are URL-encoded as UTF-8 before they go into the GET request, then
        // joined with ":".
        ntyTitle = URLEncoder.encode(ntyTitle, "UTF-8");
        cntFormat = URLEncoder.encode(cntFormat, "UTF-8");
        String[] keyArr = new String[]{"phone", "content"};
        String[] valueArr = new String[]{phone, ntyTitle+":"+cntFormat};
        RtnMsgBean rtnMsgBean = ApiCallUtil.sendGet(smsUrl, keyArr, valueArr);
        DSGCLogger.info("DSGC_LOGGING", null, "短信通知：" + rtnMsgBean.toString());
        if(!"0".equals(rtnMsgBean.getRtnCode())){
            return false;
        }
        return true;
    }

    /**
     * 发送企业微信通知
     * @param qywxUrl
     * @param touser
     * @param agentId
     * @param ntyTitle
     * @param cntFormat
     * @return
     * @throws Exception
     */
    private static boolean sendNtyByQiYeWeChat(String qywxUrl, String touser, String agentId,
                                               String ntyTitle, String cntFormat) throws Exception{

        // 内容按JSON字符串转义，避免引号或换行破坏报文
        String content = com.alibaba.fastjson.JSON.toJSONString(ntyTitle+":"+cntFormat);
        // The body is built by hand. touser is placed inside quotes without escaping, and agentId
        // is placed without quotes, so it must be numeric text to keep the JSON valid. For
        // example, touser "u1", agentId "1000003" and content "a:b" give
        // {"touser":"u1","msgtype":"text","agentid":1000003,"safe": 0,"text":{"content":"a:b"} }.
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"touser\":\"" + touser).append("\",\"msgtype\":\"text\",")
                .append("\"agentid\":" + agentId);
        sb.append(",\"safe\": 0,\"text\":{\"content\":" + content + "} }");
        String bodyArr = sb.toString();
        System.out.println("qywxUrl->"+qywxUrl+" bodyArr->"+bodyArr);
        // The prebuilt JSON is sent as the raw body, with no form fields.
        RtnMsgBean rtnMsgBean = ApiCallUtil.sendHttpPost(qywxUrl, null, null, bodyArr);
        DSGCLogger.info("DSGC_LOGGING", null, "企业微信通知：" + rtnMsgBean.toString());
        // This channel reports success as "S", unlike the "0" checked by mail and SMS.
        if(!"S".equals(rtnMsgBean.getRtnCode())){
            return false;
        }
        return true;
    }

    private static void sendNtyByDingDing(Connection conn, User user, String ntyTitle,
                                          String ntySour, String mnLevel, String cntShort,
                                          String cntText, String cntFormat){

        // Reads the DingTalk key, secret and agent id from configuration, gets an access token,
        // and resolves the user's DingTalk id from their phone number.
        Map<String, String> configMap =  PushDBUtil.getDingDingCfg(conn);
        String key = configMap.get("DSGC_DD_KEY");
        String secret = configMap.get("DSGC_DD_SECRET");
        String agentid = configMap.get("DSGC_DD_AGENTID");
        String dingToken = null;
        try {
            dingToken = DingTalkUtil.dingTalkGetToken(key, secret);
            String userId = DingTalkUtil.dingTalkGetUseIdByMobile(user.getUserPhone(), dingToken);
            String text = "## " + ntyTitle + "  \n  **预警类型:** "+ntySour+"  \n  **预警等级:** " + mnLevel;
            // These calls throw when ntySour is null; like every other failure in this method, the
            // exception is printed and not passed back to push.
            if(ntySour.equals("SERV_EXCPT")){
                text += "  \n  **错误信息:** ";
            }else if(ntySour.equals("SERV_RTNF")){
                text += "  \n  [错误信息]()  \n  ";
            }
            // A null or empty cntText gives the short layout with cntShort only. Otherwise both
            // the short text and the full text are included.
            if(cntText==null||cntText.equals("")){
                text += "  \n  **预警通知信息:** "+ cntShort + "  \n  [ESB平台地址](";
            }else{
                text += "  \n  **通知简要信息:** "+ cntShort + "  \n  **通知内容详情:** "
                        + cntText + "  \n  [SOA平台地址]()  \n  ";
            }
            // agentid must parse as an int; the message is sent as markdown to the single resolved
            // user.
            JSONObject reqStr = DingTalkUtil.buildReqStr(userId, Integer.parseInt(agentid), "markdown", ntyTitle,text);
            String resStr = DingTalkUtil.sendDingTalk(dingToken, reqStr);
            System.out.println(resStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析通知内容
     * @param JSONStr
     * @return
     */
    public static List<Detail> getDetailList(String JSONStr){
        // Takes the "details" value as a string, then parses that string again as a JSON array.
        String ArrayJson = com.alibaba.fastjson.JSONObject.
                parseObject(JSONStr).getString("details");
        JSONArray arr = com.alibaba.fastjson.JSONObject.parseArray(ArrayJson);
        List<Detail> resList = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSONObject.
                    parseArray(ArrayJson).getJSONObject(i);
            // Each array element is mapped onto Detail by field name.
            Detail detail = obj.toJavaObject(Detail.class);
            resList.add(detail);
        }
        return resList;
    }

    public static String getErrorMsg(Clob clob, int limit) throws SQLException {
        // CLOB positions start at 1, so this reads the whole content into one string.
        String errorXml = clob.getSubString(1, (int) clob.length());
        // Keeps what follows the opening reason tag in that namespace. If the tag is absent,
        // substringAfter returns an empty string.
        errorXml = StringUtils.substringAfter(errorXml, "<con:reason xmlns:con=\"http://www.bea.com/wli/sb/context\">");
        // Cuts at the closing tag; if there is none, substringBefore returns the remaining text
        // unchanged.
        String errorMsg = StringUtils.substringBefore(errorXml, "</con:reason>");
        // A message longer than limit gives null instead of being shortened. A reason of "timeout"
        // returns "timeout" with limit 100, but null with limit 3.
        if (errorMsg.length() > limit) {
            return null;
        }
        return errorMsg;
    }

    public static void main(String[] args) throws Exception {
        // Manual run of the enterprise WeChat sender with fixed sample arguments.
        String sendTo = "1b57e9b7d8cd4138b41f28dab41549b5";
        String ntyTitle = "服务总线平台服务接口异常通知";
        String ntySour = "SERV_EXCPT";
        String mnLevel = "1";
        String cntShort = "总线平台检测到服务接口共出现1次失败！检测时间为：2020-12-01 08:55:14";
        String cntText = "物料主数据接收(SAP_SRC_001001)发生1次失败";
        String cntFormat = "eyJkZXRhaWxzIjpbeyJzZXJ2Tm8iOiJTQVBfU1JDXzAwMTAwMSIsInNl" +
                "cnZOYW1lIjoi54mp5paZ5Li75pWw5o2u5o6l5pS2IiwidHJhY2tJZCI6" +
                "ImRiYTNiZWEwLTMzNmYtMTFlYi05OWQ1LTAwNTA1NmIzY2U0ZCIsInRv" +
                "a2VuIjoiTi9BIiwicmVxRnJvbSI6Ik4vQSIsImluc3RTdGF0dXMiOiIw" +
                "IiwiYml6U3RhdHVzIjoiMCIsImJpekRldGFpbCI6IkVTQjowIiwic3RhcnRU" +
                "aW1lIjoiMjAyMC0xMi0wMSAwODo1NTowOCIsImVuZFRpbWUiOiIyMDIwLTEy" +
                "LTAxIDA4OjU1OjA4IiwiZXJyb3IiOiJbQkA2ZjQ0MTU3NyJ9XX0=";
        sendNtyByQiYeWeChat("123", "TestUser01", "1000003", "测试", "eyJkZXRhaWxzIjpbeyJzZXJ2Tm8iOiJTQVBfU1JDXzAwMTAwMSIsInNl" +
                "cnZOYW1lIjoi54mp5paZ5Li75pWw5o2u5o6l5pS2IiwidHJhY2tJZCI6" +
                "ImRiYTNiZWEwLTMzNmYtMTFlYi05OWQ1LTAwNTA1NmIzY2U0ZCIsInRv" +
                "a2VuIjoiTi9BIiwicmVxRnJvbSI6Ik4vQSIsImluc3RTdGF0dXMiOiIw" +
                "IiwiYml6U3RhdHVzIjoiMCIsImJpekRldGFpbCI6IkVTQjowIiwic3RhcnRU" +
                "aW1lIjoiMjAyMC0xMi0wMSAwODo1NTowOCIsImVuZFRpbWUiOiIyMDIwLTEy" +
                "LTAxIDA4OjU1OjA4IiwiZXJyb3IiOiJbQkA2ZjQ0MTU3NyJ9XX0");
    }

}
