/*
 * Gives the rest of the program one static entry point for logging: each call names a module and
 * either a numbered message ID with arguments or a ready message. The module is mapped to a log4j
 * logger ID through moduleLoggerMp. The ID is looked up in the DSGCLoggerLocalizer bundle and its
 * pattern is filled in with MessageFormat. The text is then wrapped as "<DSGC-id> <text>" and
 * DSGCLoggerImpl writes it at the requested level. The named one-line helpers fix the module and
 * message ID for recurring events, so call sites pass only arguments or a Throwable.
 */
package com.minedex.dsgc.common.logger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class DSGCLogger {
    private static final String BUNDLE_NAME = "com.minedex.dsgc.common.logger.DSGCLoggerLocalizer";  //$NON-NLS-1$
    /**
     * Module name to logger ID. Only the static block below writes to it, and getLoggerId reads
     * it. The three reporter modules share one logger ID, so their output lands in the same log.
     */
    private static Map<String, String> moduleLoggerMp = new HashMap<>();
    /**
     * Module names are passed as the first argument of the level methods and serve as keys of
     * moduleLoggerMp. Several unprefixed constants below repeat the same strings, so either form
     * finds the same entry.
     */
    public static final String MODULE_DSGC_LOGGING="DSGC_LOGGING";
    public static final String MODULE_DSGC_API="DSGC_API";
    public static final String MODULE_DSGC_CACHE="DSGC_CACHE";
    public static final String MODULE_ESB_ACCESS_CONTROL="ESB_AC";
    public static final String MODULE_ESB_RPT_BUILDER="ESB_RPT_BUILDER";
    public static final String MODULE_ESB_RPT_KAFKA_SENDER="ESB_RPT_KAFKA_SENDER";
    public static final String MODULE_ESB_RPT_CUST="ESB_RPT_CUST";
    public static final String MODULE_DSGC_SVCGEN="DSGC_SVCGEN";
    public static final String MODULE_DSGC_PROCESS="DSGC_PROCESS";
    public static final String MODULE_DSGC_ESS="DSGC_ESS";
    public static final String DSGC_LOGGING="DSGC_LOGGING";
    public static final String DSGC_API="DSGC_API";
    public static final String ESB_CACHE="DSGC_CACHE";
    public static final String ESB_ACCESS_CONTROL="ESB_AC";
    public static final String ESB_RPT_BUILDER="ESB_RPT_BUILDER";
    public static final String ESB_RPT_KAFKA_SENDER="ESB_RPT_KAFKA_SENDER";
    public static final String ESB_RPT_CUST="ESB_RPT_CUST";
    /**
     * Prefix of both the printed tag and the bundle key: message ID "130001" gives the tag
     * "<DSGC-130001>" and the key "DSGC-130001".
     */
    public static final String MSG_PREFIX = "DSGC";
    static {
        // The DSGCLoggerImpl IDs are compile-time string constants, so reading them here copies
        // their values without initializing DSGCLoggerImpl; its log4j setup waits until the first
        // write. Any module left out of this block resolves to null and ends up on the default
        // logger.
        moduleLoggerMp.put(DSGC_LOGGING, DSGCLoggerImpl.LOGGER_DSGC_LOGGING_ID);
        moduleLoggerMp.put(DSGC_API, DSGCLoggerImpl.LOGGER_DSGC_API_ID);
        moduleLoggerMp.put(ESB_CACHE, DSGCLoggerImpl.LOGGER_DSGC_CACHE_ID);
        moduleLoggerMp.put(ESB_ACCESS_CONTROL, DSGCLoggerImpl.LOGGER_DSGC_AC_ID);
        moduleLoggerMp.put(ESB_RPT_BUILDER, DSGCLoggerImpl.LOGGER_DSGC_RPT_ID);
        moduleLoggerMp.put(ESB_RPT_KAFKA_SENDER, DSGCLoggerImpl.LOGGER_DSGC_RPT_ID);
        moduleLoggerMp.put(ESB_RPT_CUST, DSGCLoggerImpl.LOGGER_DSGC_RPT_ID);
        moduleLoggerMp.put(MODULE_DSGC_SVCGEN, DSGCLoggerImpl.LOGGER_DSGC_SVCGEN_ID);
        moduleLoggerMp.put(MODULE_DSGC_PROCESS, DSGCLoggerImpl.LOGGER_DSGC_PROCESS_ID);
        moduleLoggerMp.put(MODULE_DSGC_ESS, DSGCLoggerImpl.LOGGER_DSGC_ESS_ID);
    }

    
    // #################################
    //info
    public static void accessControlPassed(String... params) {info(MODULE_ESB_ACCESS_CONTROL,"110001",null,params);}
    // #################################
    //warning
    public static void accessControlRefused(String... params) {warning(MODULE_ESB_ACCESS_CONTROL,"210002",null,params);}

    // #################################
    //error
    public static void CustReportingMDBError(Throwable t) {error(MODULE_ESB_RPT_CUST,"320001",t);}


    //##################################
    //Process
    //--------------------
    //info
    public static void infoStartController(String... params) {info(MODULE_DSGC_PROCESS,"130001",null,params);}
    /**
     * The leading digit of each helper's message ID matches its level: 1 info, 2 warning, 3 error.
     * The params fill the {n} placeholders of the bundle pattern in order.
     */
    public static void infoControllerGetLockFailed(String... params) {info(MODULE_DSGC_PROCESS,"130002",null,params);}
    /**
     * Pattern 130003 uses placeholders {0} through {13}, so 14 params are expected. When fewer are
     * given, MessageFormat prints the missing ones as their literal {n} text.
     */
    public static void infoProcessStatistics(String... params) {info(MODULE_DSGC_PROCESS,"130003",null,params);}
    public static void infoProcessConfigurationAutoRefresh(String... params) {info(MODULE_DSGC_PROCESS,"130004",null,params);}
    //warning
    public static void warningStopController(String... params) {warning(MODULE_DSGC_PROCESS,"230001",null,params);}
    /**
     * Only the varargs overload takes four arguments, so the cast selects the same method the
     * other warnings use.
     */
    public static void warningPurgeControllerThreads(String... params) {warning(MODULE_DSGC_PROCESS,"230002",(Throwable)null,params);}
    public static void warningPurgeControllerCount(String... params) {warning(MODULE_DSGC_PROCESS,"230003",null,params);}
    public static void warningControllerStopingStatus(String... params) {warning(MODULE_DSGC_PROCESS,"230004",null,params);}
    public static void warningControllerStoped(String... params) {warning(MODULE_DSGC_PROCESS,"230005",null,params);}
    //error
    public static void errorProcessConfigurationFailed(Throwable t) {error(MODULE_DSGC_PROCESS,"330001",t);}
    
    //##################################
    //CACHE
    //--------------------
    //info
    public static void infoLoadedConfigCache(String... params) {info(MODULE_DSGC_CACHE,"140001",null,params);}
    public static void infoConfigCacheRefresh(String... params) {info(MODULE_DSGC_CACHE,"140002",null,params);}
    public static void infoConfigCacheRefreshFinished(String... params) {info(MODULE_DSGC_CACHE,"140003",null,params);}
    public static void infoConfigCacheRecoverySuccess(String... params) {info(MODULE_DSGC_CACHE,"140004",null,params);}
    
    //error
    public static void errorConfigCacheRefreshFinished(Throwable t) {error(MODULE_DSGC_CACHE,"340001",t);}
    /**
     * These helpers pass an empty argument array. The 340001 to 340003 patterns have no
     * placeholders, so MessageFormat returns them unchanged and the Throwable goes on to log4j for
     * its stack trace.
     */
    public static void errorCacheFilePersistent(Throwable t){error(MODULE_DSGC_CACHE,"340002",t);}
    public static void errorRecoveryCacheFromFile(Throwable t){error(MODULE_DSGC_CACHE,"340003",t);}
    /**
     * In patterns 340005 and 340006, params[0] names the queue and params[1] the file; 340004 uses
     * only {0}.
     */
    public static void errorQueueFilePersistent(Throwable t, String... params){error(MODULE_DSGC_CACHE,"340004",t,params);}
    public static void errorRecoveryQueueFromFile(Throwable t, String... params){error(MODULE_DSGC_CACHE,"340005",t,params);}
    public static void errorloadObjectFromFile(Throwable t, String... params){error(MODULE_DSGC_CACHE,"340006",t,params);}


    /**
     * common logging control for other modules
     *
     */
    public static void info(String module,Throwable throwable, String msg) {
        // Any Throwable from lookup, formatting or log4j, including a failed initialization of
        // DSGCLoggerImpl, is caught below and dropped, so the log call returns normally.
        try {
            // Plain-message form skips the bundle and tags the text with the placeholder ID. For
            // example, msg "started" becomes "<DSGC-00000> <started>", and a null msg becomes
            // "<DSGC-00000>".
            String loggerId = getLoggerId(module);
            String localizerTxt = getFormatTxt(null, msg);
            DSGCLoggerImpl.info(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void warning(String module,Throwable throwable, String msg) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getFormatTxt(null, msg);
            DSGCLoggerImpl.warning(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void notice(String module,Throwable throwable, String msg) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getFormatTxt(null, msg);
            // Notice has no level of its own and is written at log4j INFO, indistinguishable from
            // info.
            DSGCLoggerImpl.info(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void error(String module,Throwable throwable, String msg) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getFormatTxt(null, msg);
            DSGCLoggerImpl.error(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void debug(String module,Throwable throwable, String msg) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getFormatTxt(null, msg);
            DSGCLoggerImpl.debug(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void trace(String module,Throwable throwable, String msg) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getFormatTxt(null, msg);
            DSGCLoggerImpl.trace(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    /**
     * common logging control for other modules
     *
     */
    public static void info(String module, String msgId,Throwable throwable, String... args) {
        // Example: accessControlPassed("bob","/svc","GET","c1") fills pattern 110001 and writes
        // "<DSGC-110001> <Access control checking passed!
        // [User:"bob",URI:"/svc",OP:"GET",Client:"c1"]>" to the security logger.
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getLocalizerTxt(msgId, args);
            // Only non-null text is tagged. When there is no pattern and the args array is null,
            // log4j receives a null message without the DSGC tag.
            if (localizerTxt != null) localizerTxt = getFormatTxt(msgId, localizerTxt);
            DSGCLoggerImpl.info(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void warning(String module, String msgId,Throwable throwable, String... args) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getLocalizerTxt(msgId, args);
            if (localizerTxt != null) localizerTxt = getFormatTxt(msgId, localizerTxt);
            DSGCLoggerImpl.warning(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void notice(String module, String msgId,Throwable throwable, String... args) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getLocalizerTxt(msgId, args);
            if (localizerTxt != null) localizerTxt = getFormatTxt(msgId, localizerTxt);
            // Like the plain notice, this writes at INFO.
            DSGCLoggerImpl.info(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void error(String module, String msgId,Throwable throwable, String... args) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getLocalizerTxt(msgId, args);
            if (localizerTxt != null) localizerTxt = getFormatTxt(msgId, localizerTxt);
            DSGCLoggerImpl.error(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void debug(String module, String msgId,Throwable throwable, String... args) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getLocalizerTxt(msgId, args);
            if (localizerTxt != null) localizerTxt = getFormatTxt(msgId, localizerTxt);
            DSGCLoggerImpl.debug(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    public static void trace(String module, String msgId,Throwable throwable, String... args) {
        try {
            String loggerId = getLoggerId(module);
            String localizerTxt = getLocalizerTxt(msgId, args);
            if (localizerTxt != null) localizerTxt = getFormatTxt(msgId, localizerTxt);
            // The dsgc loggers are configured at DEBUG, so trace output from them is discarded by
            // log4j.
            DSGCLoggerImpl.trace(loggerId, localizerTxt, throwable);
        } catch (Throwable t) {
        }
    }

    private static String getFormatTxt(String msgId, String localizerTxt) {

        // Builds "<DSGC-id>" and appends " <text>" only for non-null text. A null or blank ID is
        // replaced by 00000, so ("", "x") gives "<DSGC-00000> <x>".
        StringBuilder sd = new StringBuilder();
        sd.append("<");
        sd.append(MSG_PREFIX);
        sd.append("-");
        if (msgId != null && msgId.trim().length() != 0){
            sd.append(msgId);
        }else{
            sd.append("00000");
        }
        if (localizerTxt != null) sd.append("> <").append(localizerTxt);
        sd.append(">");

        return sd.toString();
    }

    private static String getLoggerId(String module) {
        if (module != null) {
            // An unknown module yields null, which DSGCLoggerImpl sends to its default logger.
            return moduleLoggerMp.get(module);
        }
        return null;
    }

    private static String getLocalizerTxt(String msgId, Object[] args) {
        String localizerTxt = null;
        //get localizer txt from resource property
        if (loggerLocalizer != null && msgId != null
                && !msgId.equalsIgnoreCase("00000")) {
            try {
                // getString throws MissingResourceException for an ID absent from the bundle. The
                // catch turns that, and any pattern parse error, into the concatenation fallback
                // below.
                String pattern = loggerLocalizer.getString(MSG_PREFIX + "-" + msgId);
                if (pattern != null) localizerTxt = MessageFormat.format(pattern, args);
            } catch (Throwable t) {
            }
        }
        //resource txt is null
        if (localizerTxt == null && args != null) {
            // The fallback joins args with no separator, so {"a","b"} gives "ab". An empty array
            // gives "", and the final message reads "<DSGC-id> <>".
            StringBuilder sd = new StringBuilder();
            for (int i = 0, n = args.length; i < n; i++) sd.append(args[i]);
            localizerTxt = sd.toString();
        }
        return localizerTxt;
    }

    private static Throwable getThrowable(final Object[] parameters) {
        if (parameters == null || parameters.length == 0) {
            /*
             * No parameters, so no Throwable is present.
             */
            return null;
        }

        /*
         * See if the last parameter is a Throwable.
         */
        final int candidateIndex = parameters.length - 1;
        return parameters[candidateIndex] instanceof Throwable ? (Throwable) parameters[candidateIndex] : null;
    }


    /**
     * Java runs static initializers in source order, so this field is set only after the module
     * map above is filled, and before any outside call can reach getLocalizerTxt.
     */
    private static ResourceBundle loggerLocalizer = null;

    static {
        // Loads DSGCLoggerLocalizer for the default locale. getBundle throws
        // MissingResourceException if no bundle is found, which would make initialization of
        // DSGCLogger fail.
        loggerLocalizer = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
    }

}
