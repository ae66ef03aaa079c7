/*
 * Routes a service-exception notice to users by reading per-service warning rules, then per-user
 * channel settings, and publishing a hand-built JSON text message to a RabbitMQ queue for each
 * channel chosen. sendNtyNotice picks the recipients, sendContent builds one payload per channel
 * named in the user's MN_WAY, and sendContentToMq creates a sender for the queue and sends.
 * escapeJson escapes the notice text and login URL before they are spliced into the JSON. The
 * class keeps no state of its own; all settings come from the cache and property helpers.
 */
package com.minedex.dsgc.ystar.util;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.cache.helper.MyNtyCacheHelper;
import com.minedex.dsgc.mq.MQSender;
import com.minedex.dsgc.mq.MQSenderFactory;

import java.util.List;
import java.util.Map;

public class SendNtyUtil {

    /**
     * Queue names passed to MQSenderFactory.createRabbitMQSender, one per channel.
     */
    public static final String ESB_NTY_DD_MQ="ESB-NTY-DD-MQ";
    public static final String ESB_NTY_QYWX_MQ="ESB-NTY-QYWX-MQ";

    /**
     * 发送通知
     * @param svcCode 服务代码
     * @param instStatus 实例状态
     * @param ntyCnt  通知内容
     */
    public static void sendNtyNotice(String svcCode,String instStatus,String ntyCnt){
        List<Map<String,String>> mnCfgList = MyNtyCacheHelper.getSvcWarringRuleCfg(svcCode);
        // An empty rule list sends nothing.
        if(mnCfgList.size()>0){
            for(Map<String,String>mnCfg:mnCfgList){
                String bizFail=mnCfg.get("BIZ_FAIL");
                String errFail=mnCfg.get("ERROR_FAIL");
                String userId=mnCfg.get("USER_ID");
                // The first matching branch decides: both flags N never sends, both Y always
                // sends, and a single N flag sends only for its own status case. For example,
                // BIZ_FAIL=N with ERROR_FAIL=Y sends when instStatus is "2" but not when it is
                // "1". A rule with Y and a missing value matches no branch and sends nothing.
                if("N".equals(bizFail) && "N".equals(errFail)){
                    continue;
                }else if("Y".equals(bizFail) && "Y".equals(errFail)){
                    sendContent(userId,ntyCnt);
                }else if("N".equals(bizFail) && !"1".equals(instStatus)){
                    sendContent(userId,ntyCnt);
                }else if("N".equals(errFail) && "1".equals(instStatus)){
                    sendContent(userId,ntyCnt);
                }
            }
        }
    }


    /**
     * 封装推送内容方法
     * @param userId ：用户ID
     * @param ntyCnt ：通知内容
     */
    public static void sendContent(String userId,String ntyCnt){
        Map<String,String> cfgMap = MyNtyCacheHelper.getUserNtyCfg(userId);
        System.out.println(cfgMap);
        String way=cfgMap.get("MN_WAY");
        String level=cfgMap.get("MN_LEVEL");
        String sour=cfgMap.get("NTY_SOUR");
        String loginUrl=FndPropertiesHelper.getPropertyValue("DSGC_NTY_LOGIN_URL");
        // A blank or absent MN_WAY sends nothing. The two channel checks are independent substring
        // tests, so a value like "QYWX,DD" publishes two messages.
        if(StringUtil.isNotBlack(way)){
            if(way.contains("QYWX")){//企业微信
                // The agent id is spliced in unquoted, so the payload carries it as a JSON number
                // when the cached value is numeric, whereas the DD payload quotes its agent_id.
                String agentId = MyNtyCacheHelper.getNtyUrlCfg("QYWX_AGENT_ID");
                // The user config is read again here only to take WE_CHAT as the touser value.
                String sendTo = MyNtyCacheHelper.getUserNtyCfg(userId).get("WE_CHAT");
                // The content and login URL are escaped before being concatenated into the JSON.
                String bodyArr = "{\"touser\":\""+sendTo+"\",\"msgtype\":\"text\",\"agentid\":"+agentId+",\"safe\": 0,\"text\":{\"content\":\"服务异常通知"+escapeJson(ntyCnt)+";【报文详情可登录监控平台["+escapeJson(loginUrl)+"]-服务日志模块，根据token进行检索！】\"} }" ;
                System.out.println(bodyArr);
                sendContentToMq(ESB_NTY_QYWX_MQ,bodyArr);
            }
            if(way.contains("DD")){//钉钉
                String agentId = MyNtyCacheHelper.getNtyUrlCfg("DD_AGENT_ID");
                String phone = MyNtyCacheHelper.getUserNtyCfg(userId).get("USER_PHONE");
                // The embedded newlines fall between JSON tokens, not inside strings.
                String bodyArr = "{\"phone\":\""+phone+"\",\"agent_id\":\""+agentId+"\",\"msg\":{\"msgtype\":\"text\",\n" +
                        "\"text\":{\n" +
                        "\"content\":\"服务异常通知:"+escapeJson(ntyCnt)+";报文详情可登录监控平台["+escapeJson(loginUrl)+"]-服务日志模块，根据token进行检索！】\"}\n" +
                        "}\n" +
                        " }";
                System.out.println(bodyArr);
                sendContentToMq(ESB_NTY_DD_MQ,bodyArr);
            }
        }
    }

    /**
     * 推送内容到MQ
     * @param mqName MQ名称
     * @param message 推送内容
     */
    public static void sendContentToMq(String mqName,String message){
        // A new sender is created on every call and is never cached or reused.
        MQSender mqSender = null;
        try{
            // A failure to create the sender is rethrown with its cause.
            mqSender = MQSenderFactory.createRabbitMQSender(mqName);
        }catch (Exception e){
            throw new IllegalStateException("create MQ sender failed: "+mqName, e);
        }
        // This line is reached only when sender creation did not throw.
        mqSender.doSend(message);
    }

    private static String escapeJson(String s){
        // Null is returned unchanged, so string concatenation writes the text null into the
        // payload.
        if(s==null){
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for(char c : s.toCharArray()){
            switch(c){
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if(c < 0x20){
                        sb.append(String.format("\\u%04x", (int) c));
                    }else{
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

}
