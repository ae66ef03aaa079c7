/*
 * Static lookups of service settings held in the ConfigCacheStore singleton, across the
 * SERVNO_URI_CFG, SERVICE_CFG, LOG_SOA_SERVICE_CFG, SERVICE_ACCESS_CFG and LOG_VALID_RESULT_CFG
 * entries. Every method catches any exception, prints its stack trace and returns a default
 * instead. Lookup keys join a service URI and an operation with "_", or a service number and a
 * target system with ",".
 */
package com.minedex.dsgc.common.cache.helper;

import com.minedex.dsgc.common.cache.store.ConfigCacheStore;

import java.util.Set;

public class SvcInfoCacheHelper {

    public static String getServNo(String servUri, String soapOper) {
        // "N/A" survives only when the first lookup throws; if the SERVNO_URI_CFG entry is not
        // loaded, the cache returns an empty string instead.
        String servNo="N/A";
        try{
            //首先使用serviceUri直接获取ServieNo
            servNo= ConfigCacheStore.getInstance().getConfigValue("SERVNO_URI_CFG", "SERV_URI", servUri+"_", "SERV_NO");
            // Example: servUri "/svc/order" and soapOper "create" try the key "/svc/order_" first,
            // and "/svc/order_create" only if that gave nothing.
            if(servNo==null || servNo.length()==0){
                //若获取不到，则按照Operation再次获取ServiceNo
                soapOper =soapOper==null?"":soapOper ;
                // A null operation becomes "", so the retry repeats the first key.
                servNo= ConfigCacheStore.getInstance().getConfigValue("SERVNO_URI_CFG", "SERV_URI", servUri+"_"+soapOper, "SERV_NO");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return servNo;
    }

    public static String getServUri(String servNo) {
        // Keeps "N/A" only when the lookup throws; an unloaded SERVICE_CFG entry gives "".
        String servUri="N/A";
        try{
            servUri= ConfigCacheStore.getInstance().getConfigValue("SERVICE_CFG", "SERV_NO", servNo, "SERV_URI");
        }catch(Exception e){
            e.printStackTrace();
        }
        return servUri;
    }
    public static String getServName(String servNo){
        String servName="";
        try{
            servName= ConfigCacheStore.getInstance().getConfigValue("LOG_SOA_SERVICE_CFG", "SERV_NO", servNo, "SERV_NAME");
        }catch(Exception e){
            e.printStackTrace();
        }
        return servName;
    }

    public static String getPayloadStoreType(String servNo) {
        // Falls back to "DB" when the lookup throws or yields null or an empty string.
        String bodyStoreType="DB";
        try{
            bodyStoreType= ConfigCacheStore.getInstance().getConfigValue("LOG_SOA_SERVICE_CFG", "SERV_NO", servNo, "BODY_STORE_TYPE");
        }catch(Exception e){
            e.printStackTrace();
        }
        if(bodyStoreType==null || bodyStoreType.length()==0){
            bodyStoreType="DB";
        }
        return bodyStoreType;
    }

    public static boolean getIsBizResolve(String servNo){
        boolean res=false;
        try{
            String tmp= ConfigCacheStore.getInstance().getConfigValue("LOG_SOA_SERVICE_CFG", "SERV_NO", servNo, "BIZ_RESOLVE");
            // Only the exact value "Y" gives true; "y", "1" or a missing entry all give false.
            if("Y".equals(tmp)){
                res=true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public static Set<String> getServiceValidAccessSystemSet(String servUri, String servOper) {
        Set<String> sysSet =null;
        try{
            // Example: servUri "/svc/order" with servOper "create" first tries the key
            // "/svc/order_create", then "/svc/order_" if that returned null.
            if(servOper!=null && servOper.length()>0){
                //首先获取对具体oper的配置信息
                sysSet= ConfigCacheStore.getInstance().getConfigColumnSetValue("SERVICE_ACCESS_CFG", "KEY_URI", servUri+"_"+servOper);
            }
            // The fallback runs only on a null result; an empty set from the operation-level key
            // is returned as it is.
            if(sysSet==null){
                //不存在对具体oper的配置，则使用SERV_URI进行获取
                sysSet= ConfigCacheStore.getInstance().getConfigColumnSetValue("SERVICE_ACCESS_CFG", "KEY_URI", servUri+"_");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return sysSet;
    }

    public static Set<String> getServiceValidAccessSystemSet(String servNo) {
        // Null when the lookup throws, servNo is null or the SERVICE_ACCESS_CFG entry is not
        // loaded.
        Set<String> sysSet =null;
        try{
            sysSet= ConfigCacheStore.getInstance().getConfigColumnSetValue("SERVICE_ACCESS_CFG", "SERV_NO", servNo);
        }catch(Exception e){
            e.printStackTrace();
        }
        return sysSet;
    }
    /**
     * 是否针对SOA服务内容进行压缩，默认值为需要压缩的，所以如果该设置不为1的时候，该服务就不需要压缩
     * @param servNo
     * @return
     */
    public static String getIsNeedCompress(String servNo) {
        // An exception, a null or an empty value leaves the result at "1"; any other value is
        // returned unchanged.
        String logCompress="1";
        try{
            logCompress= ConfigCacheStore.getInstance().getConfigValue("LOG_SOA_SERVICE_CFG", "SERV_NO", servNo, "LOG_COMPRESS");
        }catch(Exception e){
            e.printStackTrace();
        }
        if(logCompress==null || logCompress.length()==0){
            logCompress="1";
        }
        return logCompress;
    }

    /**
     * 根据服务及目标系统名称，获取日志校验成功condition
     * @param servNo
     * @param toSystem
     * @return
     */
    public static String getValidResultType(String servNo,String toSystem){
        String validResultType="DFT";        //缺省值为DFT，表示使用系统提供的成功逻辑。
        try{
            // Example: servNo "S001" and toSystem "SYS_A" look up the key "S001,SYS_A"; a null
            // argument is joined in as the text "null".
            validResultType = ConfigCacheStore.getInstance().getConfigValue("LOG_VALID_RESULT_CFG", "VALID_KEY", servNo+","+toSystem, "VALID_TYPE");
            if(validResultType==null || validResultType.length()<=0){
                //对于没有设置该配置项的值，统一按照“DFT”进行处理
                validResultType="DFT";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return validResultType;
    }

    /**
     * 获取日志校验结果的表达式的值
     * @param servNo
     * @param toSystem
     * @return
     */
    public static String[] getValidResExpressValue(String servNo,String toSystem){
        String validResultColumn="";        //返回值的列名(元素名)
        String validResultValue="";        //判断成功的值
        try{
            validResultColumn = ConfigCacheStore.getInstance().getConfigValue("LOG_VALID_RESULT_CFG", "VALID_KEY", servNo+","+toSystem, "VALID_COLUMN");
            validResultValue = ConfigCacheStore.getInstance().getConfigValue("LOG_VALID_RESULT_CFG", "VALID_KEY", servNo+","+toSystem, "VALID_VALUE");
        }catch(Exception e){
            e.printStackTrace();
        }
        return new String[]{"//*[local-name()='"+validResultColumn+"']", validResultValue};
    }

    public static String[] getValidResNodeName(String servNo,String toSystem){
        String validResultColumn="";        //返回值的列名(元素名)
        String validResultValue="";        //判断成功的值
        try{
            validResultColumn = ConfigCacheStore.getInstance().getConfigValue("LOG_VALID_RESULT_CFG", "VALID_KEY", servNo+","+toSystem, "VALID_COLUMN");
            validResultValue = ConfigCacheStore.getInstance().getConfigValue("LOG_VALID_RESULT_CFG", "VALID_KEY", servNo+","+toSystem, "VALID_VALUE");
        }catch(Exception e){
            e.printStackTrace();
        }
        // Same two lookups as getValidResExpressValue, but the column name is returned raw,
        // without the XPath wrapper.
        return new String[]{validResultColumn, validResultValue};
    }
}
