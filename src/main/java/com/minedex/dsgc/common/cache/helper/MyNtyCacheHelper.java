/*
 * Looks up the settings that drive notifications. Service warning rules and per-user notification
 * rows come from ConfigCacheStore, keyed by a config code plus one key column and its value.
 * Channel endpoint values come from the shared property map in FndPropertiesHelper, which is
 * loaded on first use if it is still null. The two cache lookups catch every exception and log it,
 * so callers get an empty list or empty map instead of a failure.
 */
package com.minedex.dsgc.common.cache.helper;

import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.logger.DSGCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNtyCacheHelper {

    /**
     * 服务警告规则配置
     */
    public final static String CODE_SVC_WARRING_RULE_CFG = "SVC_WARRING_RULE_CFG";
    /**
     * Column that warning rule rows are matched on: getSvcWarringRuleCfg passes it with the
     * service number so only that service's rows come back.
     */
    public final static String KEY_SVC_NO = "SVC_NO";
    public static final String VAL_BIZ_FAIL = "BIZ_FAIL";
    public final static String VAL_ERROR_FAIL = "ERROR_FAIL";
    public final static String VAL_USER_ID = "USER_ID";

    /**
     * 用户通知配置
     */
    public final static String CODE_USER_NTY_CFG = "USER_NTY_CFG";
    /**
     * Column that user notification rows are matched on in getUserNtyCfg.
     */
    public final static String KEY_USER_ID = "USER_ID";
    public  final static String VAL_MN_WAY = "MN_WAY";
    public  final static String VAL_MN_LEVEL = "MN_LEVEL";
    public  final static String VAL_MN_NTY_SOUR = "NTY_SOUR";
    public  final static String VAL_MN_USER_EMAIL = "USER_MAIL";
    public  final static String VAL_MN_USER_PHONE = "USER_PHONE";
    public  final static String VAL_MN_WE_CHAT = "WE_CHAT";


    /**
     * 通知渠道接口
     */
    public final static String PRO_KEY_LOGIN_URL = "DSGC_NTY_LOGIN_URL";
    public final static String PRO_KEY_DD_URL = "DSGC_NTY_DD_URL";
    public final static String PRO_KEY_DD_AGENT_ID = "DSGC_NTY_DD_AGENT_ID";
    public final static String PRO_KEY_MAIL_URL = "DSGC_NTY_MAIL_URL";
    public final static String PRO_KEY_QYWX_URL = "DSGC_NTY_QYWX_URL";
    public final static String PRO_KEY_QYWX_AGENT_ID = "DSGC_NTY_QYWX_AGENT_ID";
    public final static String PRO_KEY_SMS_URL = "DSGC_NTY_SMS_URL";

    /***
     *
     *查询指定服务相关配置警告配置信息
     * @param svcNo
     * @return List<Map<String ,String>>
     */
    public static List<Map<String, String>> getSvcWarringRuleCfg(String svcNo) {
        // Starts as an empty list so that, if the cache lookup throws, callers still get a list
        // they can size-check rather than null.
        List<Map<String, String>> ruleCfgList = new ArrayList<>();
        try {
            ruleCfgList = ConfigCacheStore
                    .getInstance()
                    .getConfigRowListValue(CODE_SVC_WARRING_RULE_CFG, KEY_SVC_NO, svcNo);
        } catch (Exception e) {
            DSGCLogger.error("DSGC_MULE_LOGGING", e, "获取服务预警配置信息失败！");
        }
        return ruleCfgList;
    }

    /**
     *
     * 获取指定用户通知配置
     * @param userId
     * @return Map<String,String>
     */
    public static Map<String, String> getUserNtyCfg(String userId) {
        // Empty map is what callers receive when no row matches or the lookup fails.
        Map<String, String> cfgMap = new HashMap<>();
        try {
            List<Map<String, String>> cfgList = ConfigCacheStore
                    .getInstance()
                    .getConfigRowListValue(CODE_USER_NTY_CFG, KEY_USER_ID, userId);
            // Only the first matching row is used, so if two rows share a user id the later ones
            // are ignored; a null list throws here, is caught below and also yields the empty map.
            if(cfgList.size()>0){
                cfgMap = cfgList.get(0);
                System.out.println(cfgMap);
            }
        } catch (Exception e) {
            DSGCLogger.error("DSGC_MULE_LOGGING", e, "获取用户通知推送配置信息失败！");
        }
        return cfgMap;
    }

    /***
     *
     * 获取当前通知渠道地址配置
     * @param type
     * @return String
     */
    public static String getNtyUrlCfg(String type){
        // Reads the static map shared with FndPropertiesHelper; when it has not been loaded yet it
        // is refreshed once and read again.
        Map<String,String> map = FndPropertiesHelper.fndPropertiesMap;
        if(map == null){
            FndPropertiesHelper.refreshPropertiesMap();
            map = FndPropertiesHelper.fndPropertiesMap;
        }
        // Maps a short channel type to its property key, e.g. "QYWX" reads DSGC_NTY_QYWX_URL; a
        // null type throws NullPointerException from the String switch.
        switch (type){
            case "DD":
                return map.get(PRO_KEY_DD_URL);
            case "DD_AGENT_ID":
                return map.get(PRO_KEY_DD_AGENT_ID);
            case "MAIL":
                return map.get(PRO_KEY_MAIL_URL);
            case "QYWX":
                return map.get(PRO_KEY_QYWX_URL);
            case "QYWX_AGENT_ID":
                return map.get(PRO_KEY_QYWX_AGENT_ID);
            case "SMS":
                return map.get(PRO_KEY_SMS_URL);
            // Unrecognised types return null, which callers cannot tell apart from a recognised
            // type whose property is absent from the map.
            default:
                return null;
        }
    }


}
