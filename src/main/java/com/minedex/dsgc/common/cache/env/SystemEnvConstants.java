/*
 * Reads deployment settings once, when the class is first loaded, from environment variables, JVM
 * system properties and a properties helper, and exposes them as public static fields. Defaults
 * are set in the field declarations and the static block overrides them only when a source is set.
 * The order inside the block matters: SERVER_NAME, ENV_CODE and DSGC_HOME are resolved before the
 * log and cache directories that are built from them, and the resolved directories are printed at
 * the end.
 */
package com.minedex.dsgc.common.cache.env;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.utils.CommonUtils;

import java.io.File;
import java.net.InetAddress;

public class SystemEnvConstants {
    
    //是否采用XA类型的数据源，默认为否    
    public static boolean USE_XA_DS = false;
    //报文处理方式，默认采用异步方式
    public static boolean RPTMSG_HANDLE_WAY_ASYN = true;
    public static String KAFKA_SERVER_LIST = null;
    public static boolean SENDER_INIT_SUCCESS = false;


    public static String DSGC_HOME = null;
    public static String DSGC_LOG_HOME = null;
    public static String HOST_NAME = null;
	public static String DSGC_CACHE_STORE_DIR = null;
    public static String SERVER_NAME = null;
    public static String ENV_CODE = null;
    public static final String UNKNOWN = "UNKNOWN";
    public static final String ESB_CALL_ACCOUNT = "Retryer";
    public static final String ESB_CALL_ACCOUNT_PD_REF = "DSGC_RETRYER_PD";


    public static String DB_TYPE = "MYSQL";
    public static final String DB_TYPE_ORACLE = "ORACLE";
    public static final String DB_TYPE_MYSQL = "MYSQL";


    //表示是否使用JNDI方式去调用数据源，默认为true
    public static boolean DS_USE_JNDI = true;

    public static String ESB_TYPE = "MULE";
    public static final String ESB_TYPE_MULE = "MULE";
    public static final String ESB_TYPE_ORACLE = "ORACLE";

    static{
        String dsUseJndi = System.getenv("DS_USE_JNDI");
        if("false".equals(dsUseJndi)){
            DS_USE_JNDI = false;
        }
    	
        // WebLogic's server name is preferred, then the server.Name property, and "UNKNOWN" when
        // neither is set.
        SERVER_NAME = System.getProperty("weblogic.Name", UNKNOWN);
    	if(UNKNOWN.equals(SERVER_NAME)) {
    		SERVER_NAME = System.getProperty("server.Name", UNKNOWN);    		
    	}
    	
        ENV_CODE = System.getenv("DSGC_CURRENT_ENV");
        if(ENV_CODE == null || ENV_CODE.trim().length() == 0) {
            ENV_CODE = FndPropertiesHelper.getPropertyValue("DSGC_CURRENT_ENV");
        }

        String dbType = System.getenv("DB_TYPE");
        // Trimmed and upper-cased so " oracle " becomes "ORACLE" and compares equal to
        // DB_TYPE_ORACLE.
        if(dbType != null && dbType.trim().length() > 0) {
            DB_TYPE = dbType.trim().toUpperCase();
        }

        String handWay = System.getenv("REPORT_HANDLE_ASYN_WAY");
        // Synchronous report handling also switches on XA data sources; both flags change together
        // only here.
        if("false".equals(handWay)){
            RPTMSG_HANDLE_WAY_ASYN = false;
            USE_XA_DS = true;
        }
        
        KAFKA_SERVER_LIST = System.getenv("REPORT_KAFKA_SERVER_LIST");
        // SENDER_INIT_SUCCESS reflects only whether the broker list is non-blank, not whether a
        // connection was made.
        if(KAFKA_SERVER_LIST != null && KAFKA_SERVER_LIST.trim().length() > 0) {
            SENDER_INIT_SUCCESS = true;
        } else {
            SENDER_INIT_SUCCESS = false;
        }

        //获取DSGC主目录，未配置时默认为用户目录下的dsgc目录。
        String dsgcHome = System.getenv("DSGC_HOME");
        if(dsgcHome == null || dsgcHome.length() == 0){
            dsgcHome = System.getProperty("user.home");
            File dsgcDir = new File(dsgcHome,"dsgc");
            dsgcHome = dsgcDir.getAbsolutePath();
        }
        if(dsgcHome == null || dsgcHome.length() == 0){
            dsgcHome = File.separator + "u01" + File.separator + "fmwhome" + File.separator + "dsgc";
        }
        DSGC_HOME = dsgcHome;
        
        //通过环境变量获取日志目录，其中的SERVER_NAME会替换为当前服务器名称。
        String dsgcLogHome = System.getenv("DSGC_LOG_HOME");
        if(dsgcLogHome != null && dsgcLogHome.trim().length() != 0){
            // The placeholder is replaced with the name from CommonUtils, for example
            // "/logs/SERVER_NAME" with server "srv1" becomes "/logs/srv1"; if that name is
            // "UNKNOWN" the placeholder stays as written.
            if(dsgcLogHome.contains("SERVER_NAME")){
                String serverName = CommonUtils.getServerName();
                if(!UNKNOWN.equals(serverName)){
                    dsgcLogHome = dsgcLogHome.replaceAll("SERVER_NAME",serverName);
                }
            }
            DSGC_LOG_HOME = dsgcLogHome;
        }else{
            DSGC_LOG_HOME = new File(dsgcHome,"logs").getAbsolutePath();
        }
		
	// Gives DSGC_HOME/cache/ENV_CODE/SERVER_NAME; string concatenation turns a null ENV_CODE into
	// the segment "null".
	File dsgcCacheFileStore = new File(DSGC_HOME, "cache" + File.separator + ENV_CODE + File.separator + SERVER_NAME);
        DSGC_CACHE_STORE_DIR = dsgcCacheFileStore.getAbsolutePath();
        try {
			// A failed lookup is ignored and leaves HOST_NAME null.
			HOST_NAME = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}	
        System.out.println("=============>DSGC_HOME :" + DSGC_HOME);
	    System.out.println("=============>DSGC_CACHE_HOME :" + DSGC_CACHE_STORE_DIR);
        System.out.println("=============>DSGC_LOG_HOME :" + DSGC_LOG_HOME);
    }

}
