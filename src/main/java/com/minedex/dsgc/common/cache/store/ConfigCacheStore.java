/*
 * Process-wide cache of configuration: a map from config code to ConfigBean, held by one instance
 * built eagerly when the class loads. The constructor loads every entry from the database through
 * ConfigDBUtil and writes a file snapshot through ConfigCachePersistent; on failure it restores
 * from that snapshot. The get methods check their arguments, look up the bean by config code and
 * delegate to it, returning a fixed default when either is missing. The synchronized refresh
 * methods either replace the whole map or put one reloaded entry into it, and each passes a log
 * record to insertLog.
 */
package com.minedex.dsgc.common.cache.store;

import com.minedex.dsgc.common.cache.bean.ConfigBean;
import com.minedex.dsgc.common.cache.utils.ConfigDBUtil;
import com.minedex.dsgc.common.logger.DSGCLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.jaxp.JXDocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigCacheStore {

    /**
     * Starts false; within this class only stopOrStartMQSender writes it, and being static it is
     * shared by every instance.
     */
    public static boolean MQ_SENDER_STOP = false;

    /**
     * Keyed by config code; a full reload replaces this reference, while refreshSpecifyConfig puts
     * single entries into whichever map is current.
     */
    private Map<String, ConfigBean> configCacheStore = new HashMap<String, ConfigBean>();

    /**
     * Created during class initialization, so the first use of this class waits for the database
     * load in the constructor, including any file recovery.
     */
    private static ConfigCacheStore ccs = new ConfigCacheStore();

    static {
        // getInstance only returns the field set just above, so this block adds no further work.
        getInstance();
    }

    /**
     * The constructor is public, and each new instance runs its own full load, snapshot write and
     * log record.
     */
    public ConfigCacheStore(){
        initConfigCacheStore();
    }

    public static ConfigCacheStore getInstance(){
        return ccs;
    }

    /**
     * 根据配置类别及搜索条件，获取配置中的指定cloum的值
     * @param configCode	配置缓存对照编号
     * @param searchKey		查询条件列名
     * @param searchKeyValue	查询条件列值
     * @param configColumn	返回结果列名
     * @return
     * @throws Exception
     */
    public String getConfigValue(String configCode, String searchKey,String searchKeyValue,String configColumn) throws Exception{
        // Gives "" when any argument is null or the config code is not loaded; exceptions from the
        // bean propagate to the caller.
        String vaule = "";
        if(configCode!=null && searchKey!=null && searchKeyValue!=null && configColumn !=null){
            ConfigBean cacheBean = configCacheStore.get(configCode);
            if(cacheBean!=null){
                try{
                    vaule = cacheBean.getConfigValue(searchKey, searchKeyValue, configColumn);
                }catch(Exception e){
                    throw e;
                }
            }
        }
        return vaule;
    }
    public String getConfigIsExist(String configCode, String searchKey, String searchKeyValue, String configColumn, String valueList) throws Exception{
        // "0" is the default flag when an argument is null or the code is not loaded; otherwise
        // the bean's answer is returned.
        String isExist = "0";
        if(configCode!=null && searchKey!=null && searchKeyValue!=null && configColumn !=null && valueList!=null){
            ConfigBean cacheBean = configCacheStore.get(configCode);
            if(cacheBean!=null){
                try{
                    isExist = cacheBean.getConfigIsExist(searchKey, searchKeyValue, configColumn, valueList);
                }catch(Exception e){
                    throw e;
                }
            }
        }
        return isExist;
    }

    public List<Map<String,String>> getConfigRowListValue(String configCode,String searchKey, String searchKeyValue) throws Exception{
        // Null when an argument is null or the code is not loaded.
        List<Map<String,String>> retData =null;
        if(configCode!=null && searchKey!=null && searchKeyValue!=null){
            ConfigBean cacheBean = configCacheStore.get(configCode);
            if(cacheBean!=null){
                try{
                    retData = cacheBean.getConfigRowListValue(searchKey, searchKeyValue);
                }catch(Exception e){
                    throw e;
                }
            }
        }
        return  retData;
    }


    /**
     * 根据配置类别及搜索条件，获取配置中的整行信息，封装到一个Element对象中
     * @param configCode
     * @param searchKey
     * @param searchKeyValue
     * @return
     * @throws Exception
     */
    public Element getConfigRowEleValue(String configCode, String searchKey,String searchKeyValue,String nodeName) throws Exception{
        // A fresh document is built on each call only to supply an empty configCache element as
        // the default; when the bean exists, its own element is returned instead, and nodeName is
        // passed on without a null check.
        DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
        try {
            Document doc = factory.newDocumentBuilder().newDocument();
            Element configCacheRoot = doc.createElement("configCache");
            if(configCode!=null && searchKeyValue !=null && searchKey !=null){
                //如果缓存中，该配置存在的情况下
                ConfigBean cacheBean = configCacheStore.get(configCode);
                if(cacheBean!=null){
                    configCacheRoot = cacheBean.getConfigRowEleValue(searchKey, searchKeyValue, nodeName);
                }
            }
            return configCacheRoot;
        } catch (ParserConfigurationException e) {
            throw e;
        }
    }

    public String getConfigRowValue(String configCode, String searchKey, String searchKeyValue, String nodeName) throws Exception {
        // Returned as it is when an argument is null or the code is not loaded.
        String res="<configCache/>";
        try {

            if(configCode!=null && searchKeyValue !=null && searchKey !=null){
                //如果缓存中，该配置存在的情况下
                ConfigBean cacheBean = configCacheStore.get(configCode);
                if(cacheBean!=null){
                    res= cacheBean.getConfigRowValue(searchKey, searchKeyValue, nodeName) ;
                }
            }
            return res;
        } catch (ParserConfigurationException e) {
            throw e;
        }
    }


    /**
     * 根据配置类别及搜索条件，获取配置中的指定cloum的所有值，封装为List。
     * @param configCode
     * @param searchKey
     * @param searchKeyValue
     * @param configColumn
     * @return
     * @throws Exception
     */
    public List<String> getConfigColumnListValue(String configCode, String searchKey,String searchKeyValue,String configColumn) throws Exception{
        // Unlike the Set variants, this defaults to an empty list rather than null; configColumn
        // is passed on without a null check.
        List<String> res =new ArrayList<String>();
        try {
            if(configCode!=null && searchKeyValue !=null && searchKey !=null){
                //如果缓存中，该配置存在的情况下
                ConfigBean cacheBean = configCacheStore.get(configCode);
                if(cacheBean!=null){
                    res= cacheBean.getConfigColumnListValue(searchKey, searchKeyValue, configColumn);
                }
            }
            return res;
        } catch (ParserConfigurationException e) {
            throw e;
        }
    }

    /**
     * 根据配置类别及搜索条件，获取配置中的指定cloum的所有值，封装为Set。
     * @param configCode
     * @param searchKey
     * @param searchKeyValue
     * @param configColumn
     * @return
     * @throws Exception
     */
    public Set<String> getConfigColumnSetValue(String configCode, String searchKey,String searchKeyValue,String configColumn) throws Exception{
        // Null when an argument is null or the code is not loaded, so callers must check before
        // iterating.
        Set<String> res =null;
        try {
            if(configCode!=null && searchKeyValue !=null && searchKey !=null){
                //如果缓存中，该配置存在的情况下
                ConfigBean cacheBean = configCacheStore.get(configCode);
                if(cacheBean!=null){
                    res= cacheBean.getConfigColumnSetValue(searchKey, searchKeyValue, configColumn);
                }
            }
            return res;
        } catch (ParserConfigurationException e) {
            throw e;
        }
    }
    /**
     * 根据配置类别及搜索条件，获取匹配记录的值，封装为Set。
     * @param configCode
     * @param searchKey
     * @param searchKeyValue
     * @return
     * @throws Exception
     */
    public Set<String> getConfigColumnSetValue(String configCode, String searchKey,String searchKeyValue) throws Exception{
        // Same defaults as the four-argument form; SvcInfoCacheHelper relies on the null result to
        // fall back to a broader key.
        Set<String> res =null;
        try {
            if(configCode!=null && searchKeyValue !=null && searchKey !=null){
                //如果缓存中，该配置存在的情况下
                ConfigBean cacheBean = configCacheStore.get(configCode);
                if(cacheBean!=null){
                    res= cacheBean.getConfigColumnSetValue(searchKey, searchKeyValue);
                }
            }
            return res;
        } catch (ParserConfigurationException e) {
            throw e;
        }
    }

    /**
     * 根据配置类别及搜索条件，获取配置中的值
     * @param configCode
     * @param searchKey
     * @param searchKeyValue
     * @return
     * @throws Exception
     */
    public String getConfigColumnValue(String configCode, String searchKey, String searchKeyValue) throws Exception{
        // "" on null arguments or an unloaded code; BasicAuthCacheHelper passes this value
        // straight to its callers.
        String vaule = "";
        if(configCode!=null && searchKey!=null && searchKeyValue!=null){
            ConfigBean cacheBean = configCacheStore.get(configCode);
            if(cacheBean!=null){
                try{
                    //如果缓存中，该配置存在的情况下
                    vaule = cacheBean.getConfigColumnValue(searchKey, searchKeyValue);
                }catch(Exception e){
                    throw e;
                }
            }
        }
        return vaule;
    }

    /**
     * 只刷新指定的配置入缓存
     * @param configCode
     * @return
     */
    public synchronized String refreshSpecifyConfig(String configCode){
        // The start log and the load are attributed to user "-1", while the log record uses the
        // user parsed from the code.
        String result="0";
        try{
            String user =null ;
            if(configCode ==null) return result;
            // A code may carry a user after its first comma: "SERVICE_CFG,admin" gives code
            // "SERVICE_CFG" and user "admin"; any later commas stay in the user part.
            if(configCode.contains(",")){
                user =configCode.substring(configCode.indexOf(",")+1,configCode.length());
                configCode = configCode.substring(0,configCode.indexOf(","));
            }
            // Only the exact, case-sensitive code "ALL" triggers a full reload; anything else
            // reloads that one entry.
            if(configCode==null || !"ALL".equals(configCode)){
                DSGCLogger.infoConfigCacheRefresh("-1", configCode);
                long startTime = System.currentTimeMillis();
                ConfigDBUtil dbUtil = new ConfigDBUtil();
                ConfigBean cacheBean = dbUtil.loadSpecifyCacheFromDB(configCode,"-1") ;
                ConfigDBUtil config = new ConfigDBUtil();
                Map<String, ConfigBean> cacheLogMap = new HashMap<String, ConfigBean>();
                // The log map holds the code even when loading returned null, so insertLog then
                // sees a null bean with status "0".
                cacheLogMap.put(configCode, cacheBean);
                if(cacheBean!=null){
                    // The entry is put into the current map, leaving every other code untouched,
                    // and no file snapshot is written for single-entry reloads; on a null load the
                    // old entry for this code stays cached.
                    configCacheStore.put(configCode,cacheBean);
                    result="1";
                    //记录刷新日志
                    config.insertLog(cacheLogMap,result,user);
                }else{
                    config.insertLog(cacheLogMap,"0",user);
                }
                DSGCLogger.infoConfigCacheRefreshFinished(System.currentTimeMillis()-startTime+"");
            }else{
                // Without a comma, user is null here, which makes refreshAllConfigCache skip its
                // start and finish info logs.
                return  refreshAllConfigCache(user);
            }
        }catch(Exception e){
            // Exceptions are logged and swallowed, so callers see only the "0" result.
            DSGCLogger.errorConfigCacheRefreshFinished(e);
        }
        return result;
    }

    /**
     * 只刷新指定的配置入缓存
     * @param configCode
     * @return
     * @throws SQLException
     */
    public synchronized String refreshSpecifyConfig(String configCode,String user) throws SQLException{
        // Same steps as the one-argument form, but the given user is used for the start log, the
        // load and the log record; text after a comma in the code replaces it.
        String result="0";
        try{
            if(configCode ==null) return result;
            if(configCode.contains(",")){
                user =configCode.substring(configCode.indexOf(",")+1,configCode.length());
                configCode = configCode.substring(0,configCode.indexOf(","));
            }
            if(configCode==null || !"ALL".equals(configCode)){
                DSGCLogger.infoConfigCacheRefresh(user, configCode);
                long startTime = System.currentTimeMillis();
                ConfigDBUtil dbUtil = new ConfigDBUtil();
                ConfigBean cacheBean = dbUtil.loadSpecifyCacheFromDB(configCode,user) ;
                ConfigDBUtil config = new ConfigDBUtil();
                Map<String, ConfigBean> cacheLogMap = new HashMap<String, ConfigBean>();
                cacheLogMap.put(configCode, cacheBean);
                if(cacheBean!=null){
                    configCacheStore.put(configCode,cacheBean);
                    result="1";
                    //记录刷新日志
                    config.insertLog(cacheLogMap,result,user);
                }else{
                    config.insertLog(cacheLogMap,"0",user);
                }
                DSGCLogger.infoConfigCacheRefreshFinished(System.currentTimeMillis()-startTime+"");
            }else{
                return  refreshAllConfigCache(user);
            }
        }catch(Exception e){
            DSGCLogger.errorConfigCacheRefreshFinished(e);
        }
        return result;
    }

    public synchronized String refreshConfigCacheStore(){
        // Returns "1" even when the load gives a null map; the cache then stays unchanged and
        // insertLog receives null.
        String result="0";
        try{
            DSGCLogger.infoConfigCacheRefresh("-1", "ALL");
            long startTime = System.currentTimeMillis();
            ConfigDBUtil dbUtil = new ConfigDBUtil();
            Map<String, ConfigBean> allConfig = dbUtil.loadAllCacheFromDB("-1") ;
            if(allConfig!=null){
                setConfigCacheStore(allConfig);
                // The map is installed before the snapshot is written, so if writing throws, the
                // new map is already live, the result is "0", and the failure log lists the new
                // map.
                ConfigCachePersistent.backupInFileStore(allConfig);
            }
            result="1";
            DSGCLogger.infoConfigCacheRefreshFinished(System.currentTimeMillis()-startTime+"");

            ConfigDBUtil config = new ConfigDBUtil();
            config.insertLog(allConfig,"1","N/A");
        }catch(Exception e){
            ConfigDBUtil config = new ConfigDBUtil();
            // Logs whatever map is current at the time of failure, with status "0".
            config.insertLog(configCacheStore,"0","N/A");

            DSGCLogger.errorConfigCacheRefreshFinished(e);
        }
        return result;
    }

    /**
     * 第一次初始化，当发生错误后，尝试再次从最后一次刷新的镜像文件中复原
     * @return
     */
    private synchronized String initConfigCacheStore(){
        // Same steps as refreshConfigCacheStore, plus recovery from the file snapshot when the
        // load fails.
        String result="0";
        boolean initSuccess = false ;
        try{
            DSGCLogger.infoConfigCacheRefresh("-1", "ALL");
            long startTime = System.currentTimeMillis();
            ConfigDBUtil dbUtil = new ConfigDBUtil();
            Map<String, ConfigBean> allConfig = dbUtil.loadAllCacheFromDB("-1") ;
            if(allConfig!=null){
                setConfigCacheStore(allConfig);
                ConfigCachePersistent.backupInFileStore(allConfig);
                // Set only after the snapshot write also succeeds; if that write throws, the
                // recovery below replaces the freshly loaded map with the saved snapshot when one
                // exists, while a failure in the final log write skips recovery because the flag
                // is already set.
                initSuccess = true ;
            }
            result="1";
            DSGCLogger.infoConfigCacheRefreshFinished(System.currentTimeMillis()-startTime+"");

            ConfigDBUtil config = new ConfigDBUtil();
            config.insertLog(allConfig,"1","N/A");
        }catch(Exception e){
            ConfigDBUtil config = new ConfigDBUtil();
            config.insertLog(configCacheStore,"0","N/A");
            DSGCLogger.errorConfigCacheRefreshFinished(e);

            if(!initSuccess){
                try{
                    // Errors while recovering are ignored, so without a usable snapshot the cache
                    // keeps whatever map it held and the result stays "0".
                    Map<String, ConfigBean> allConfig = ConfigCachePersistent.recoverFromFileStore();
                    if(allConfig!=null){
                        setConfigCacheStore(allConfig);
                        result="1";
                        DSGCLogger.infoConfigCacheRecoverySuccess();
                    }
                }catch(Exception e1){}

            }
        }
        return result;
    }

    public synchronized String refreshAllConfigCache(String user){
        String result="0";
        try{
            // A null user or "-2" suppresses the start and finish info logs, but the log record is
            // still written with that user.
            if(user != null && !"-2".equals(user)){
                DSGCLogger.infoConfigCacheRefresh(user, "ALL");
            }
            long startTime = System.currentTimeMillis();
            ConfigDBUtil dbUtil = new ConfigDBUtil();
            // The user is also handed to the database load.
            Map<String, ConfigBean> allConfig = dbUtil.loadAllCacheFromDB(user) ;
            if(allConfig!=null){
                setConfigCacheStore(allConfig);
                // As in refreshConfigCacheStore, a snapshot failure leaves the new map live with
                // result "0".
                ConfigCachePersistent.backupInFileStore(allConfig);
            }
            result="1";
            if(user != null && !"-2".equals(user)){
                DSGCLogger.infoConfigCacheRefreshFinished(System.currentTimeMillis()-startTime+"");
            }
            ConfigDBUtil config = new ConfigDBUtil();
            config.insertLog(allConfig,"1",user);
        }catch(Exception e){
            DSGCLogger.errorConfigCacheRefreshFinished(e);
            ConfigDBUtil config = new ConfigDBUtil();
            config.insertLog(configCacheStore,"0",user);
        }
        return result;
    }

    public void setConfigCacheStore(Map<String, ConfigBean> configCacheStore) {
        // Stores the given map itself, not a copy, so later changes to it show up in lookups.
        this.configCacheStore = configCacheStore;
    }

    public Map<String, ConfigBean> getConfigCacheStore() {
        // Returns the live map, so changes made by the caller affect every lookup.
        return configCacheStore;
    }

    public static void main(String[] args) {
        // Loading the class is enough to run the initial full load.
        getInstance();
    }



    public void stopOrStartMQSender(boolean toStart){
        // true clears MQ_SENDER_STOP and false sets it.
        if(toStart){
            MQ_SENDER_STOP = false;
        }else{
            MQ_SENDER_STOP = true;
        }
    }
}
