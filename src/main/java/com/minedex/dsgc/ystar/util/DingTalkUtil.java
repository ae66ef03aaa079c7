/*
 * Wraps DingTalk open-API calls made through HttpSendBean and ApiCallUtil. An access token from
 * dingTalkGetToken feeds both dingTalkGetUseIdByMobile and sendDingTalk, and sendDingTalk posts
 * the JSON built by buildReqStr. The three HTTP calls build their URLs from getDingTalkHost.
 */
package com.minedex.dsgc.ystar.util;

import com.minedex.dsgc.common.bean.HttpSendBean;
import com.minedex.dsgc.common.cache.helper.MyNtyCacheHelper;
import com.minedex.dsgc.common.http.ApiCallUtil;
import com.minedex.dsgc.ystar.nty.bean.Markdown;
import com.minedex.dsgc.ystar.nty.bean.Msg;
import com.minedex.dsgc.ystar.nty.bean.ReqStr;

import net.sf.json.JSONObject;

public class DingTalkUtil {

    /**
     * 钉钉开放平台地址：取 FND_PROPERTIES 的 DSGC_NTY_DD_URL，未配置时为 https://oapi.dingtalk.com
     */
    private static String getDingTalkHost(){
        // A null, empty or whitespace-only value falls back to the public host; any other value is
        // used untrimmed.
        String host = MyNtyCacheHelper.getNtyUrlCfg("DD");
        return host == null || host.trim().length() == 0 ? "https://oapi.dingtalk.com" : host;
    }
    
    /**
     * 发送钉钉消息；
     */
    public static String sendDingTalk(String dingtalk_token, JSONObject reqStr) throws Exception
    {
        String retMsg = "";
        String url = getDingTalkHost()+"/topapi/message/corpconversation/asyncsend_v2?access_token="+ dingtalk_token;
        HttpSendBean hsb = new HttpSendBean();
        hsb.setHttpUrl(url);
        hsb.setRequestConent(reqStr.toString());
        hsb.setContentType("application/json; charset=UTF-8");
        hsb.setHttpOperation("POST");
        // The raw response body is returned unparsed, so the caller must read the API's result
        // from it.
        retMsg = ApiCallUtil.execute(hsb);
        return retMsg;
    }

    /**
     * Nests a Markdown holding title and content inside a Msg with the msgtype, then inside a
     * ReqStr with the agent and user ids, and json-lib serialises it through the beans'
     * properties.
     */
    public static JSONObject buildReqStr(String userId, int agentId, String msgtype, String title, String content)
    {
        ReqStr rs = new ReqStr();
        Msg m = new Msg();
        Markdown md = new Markdown();
        m.setMsgtype(msgtype);
        rs.setAgent_id(agentId);
        rs.setUserid_list(userId);
        md.setText(content);
        md.setTitle(title);
        m.setMarkdown(md);
        rs.setMsg(m);
        return JSONObject.fromObject(rs);
    }
    
    public static String dingTalkGetToken(String app_key,String app_secret) throws Exception
    {
        String url = getDingTalkHost()+"/gettoken?appkey="+app_key+"&appsecret="+app_secret;
        String c = "";
        HttpSendBean hsb = new HttpSendBean();
        hsb.setHttpUrl(url);
        hsb.setHttpOperation("GET");
        c = ApiCallUtil.execute(hsb);
        // A missing access_token field gives null, and a non-JSON response makes parseObject
        // throw.
        return com.alibaba.fastjson.JSONObject.parseObject(c).getString("access_token");
    }
    
    public static String dingTalkGetUseIdByMobile(String mobile, String token) throws Exception
    {
        String retStr = "";
        String url = getDingTalkHost()+"/user/get_by_mobile?access_token="+token+"&mobile="+mobile;
        HttpSendBean hsb = new HttpSendBean();
        hsb.setHttpUrl(url);
        hsb.setHttpOperation("GET");
        retStr = ApiCallUtil.execute(hsb);
        String userId = com.alibaba.fastjson.JSONObject.parseObject(retStr).getString("userid");
        return userId;
    }
    
}
