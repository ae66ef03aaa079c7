/*
 * Configures log4j once, in a static initializer, from properties built in code, then writes the
 * messages DSGCLogger hands over to named loggers at the requested level. The access-control and
 * reporter loggers each get their own file under SystemEnvConstants.DSGC_LOG_HOME, and the other
 * dsgc loggers share dsgc.log. The root logger writes to the console, or to the WebLogic server
 * log when the ESB type is ORACLE. Loggers are fetched once into LOGGERMP, and each level method
 * resolves its ID there, falling back to a default entry.
 */
package com.minedex.dsgc.common.logger;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DSGCLoggerImpl {
    public static final String LOGGER_DSGC_AC_ID = "minedex.esb.security";
    public static final String LOGGER_DSGC_RPT_ID = "minedex.esb.reporter";
    public static final String LOGGER_DSGC_LOGGING_ID = "minedex.dsgc.logging";
    public static final String LOGGER_DSGC_API_ID = "minedex.dsgc.api";
    public static final String LOGGER_DSGC_CACHE_ID = "minedex.dsgc.cache";
    public static final String LOGGER_DSGC_SVCGEN_ID = "minedex.dsgc.svcgen";
    public static final String LOGGER_DSGC_PROCESS_ID = "minedex.dsgc.process";
    public static final String LOGGER_DSGC_ESS_ID = "minedex.dsgc.ess";
    /**
     * Logger cache keyed by ID, written only in the static block and then read by getLoggerById.
     * "DFT" holds the "minedex.esb" logger, which has no configuration of its own and so inherits
     * the root's INFO level and stdout appender.
     */
    private static Map<String, Logger> LOGGERMP = new HashMap<>();

    static {
        // Layout shared by every appender: date, then level, logger name and the message already
        // tagged by DSGCLogger, for example "<INFO> <minedex.dsgc.process> <DSGC-130004> <the
        // process configuration auto refresh successfully!>" after the date.
        String loyoutFormat = "<%d{MMM dd, yyyy HH:mm:ss,SSS a z}> <%p> <%c> %m%n";
        Properties prop = new Properties();

        // The constant is the receiver of equals, so a null ESB_TYPE falls into the console branch
        // without throwing.
        if("ORACLE".equals(SystemEnvConstants.ESB_TYPE)){
            //oracle esb system appender
            try {
                // Class.forName loads the WebLogic appender only to confirm it is on the
                // classpath. If that throws, the stack trace is printed and none of the four root
                // and stdout entries below are added.
                Class.forName("weblogic.logging.log4j.ServerLoggingAppender");//identify oracle appender is exists or not
                prop.put("log4j.rootLogger", "INFO,stdout");//defined appender stdout target: console and esb server log file
                prop.put("log4j.appender.stdout", "weblogic.logging.log4j.ServerLoggingAppender");//ServerLoggingAppender
                prop.put("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
                prop.put("log4j.appender.stdout.layout.ConversionPattern", loyoutFormat);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            //default system appender
            prop.put("log4j.rootLogger", "INFO,stdout");//defined appender stdout target: console
            prop.put("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");//ConsoleAppender
            prop.put("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
            prop.put("log4j.appender.stdout.layout.ConversionPattern", loyoutFormat);
        }

        //setup esb access control logging 
        prop.put("log4j.logger.minedex.esb.security", "DEBUG,dsgc_ac");
        prop.put("log4j.appender.dsgc_ac", "org.apache.log4j.DailyRollingFileAppender");
        // The path is resolved under DSGC_LOG_HOME and fixed as an absolute path when the
        // configuration is built.
        File f = new File(SystemEnvConstants.DSGC_LOG_HOME, "access_control.log");
        prop.put("log4j.appender.dsgc_ac.File", f.getAbsolutePath());
        prop.put("log4j.appender.dsgc_ac.Append", "true");
        prop.put("log4j.appender.dsgc_ac.layout", "org.apache.log4j.PatternLayout");
        prop.put("log4j.appender.dsgc_ac.layout.ConversionPattern", loyoutFormat);

        //setup esb reporter logging
        prop.put("log4j.logger.minedex.esb.reporter", "DEBUG,dsgc_rpt");
        prop.put("log4j.appender.dsgc_rpt", "org.apache.log4j.RollingFileAppender");
        f = new File(SystemEnvConstants.DSGC_LOG_HOME, "dsgc_reporter.log");
        prop.put("log4j.appender.dsgc_rpt.File", f.getAbsolutePath());
        // Size-based rollover: 10240KB is 10 MB per file, so with 10 backups the reporter log
        // takes about 110 MB at most.
        prop.put("log4j.appender.dsgc_rpt.MaxFileSize", "10240KB");
        prop.put("log4j.appender.dsgc_rpt.Append", "true");
        prop.put("log4j.appender.dsgc_rpt.MaxBackupIndex", "10");
        prop.put("log4j.appender.dsgc_rpt.layout", "org.apache.log4j.PatternLayout");
        prop.put("log4j.appender.dsgc_rpt.layout.ConversionPattern", loyoutFormat);

        //setup esb common logging
        prop.put("log4j.logger.minedex.dsgc.logging", "DEBUG,dsgc");
        prop.put("log4j.logger.minedex.dsgc.api", "DEBUG,dsgc");
        // The cache logger also names stdout, so its events appear on the console as well as in
        // dsgc.log.
        prop.put("log4j.logger.minedex.dsgc.cache", "DEBUG,stdout,dsgc");
        prop.put("log4j.logger.minedex.dsgc.svcgen", "DEBUG,dsgc");
        prop.put("log4j.logger.minedex.dsgc.process", "DEBUG,dsgc");
        prop.put("log4j.logger.minedex.dsgc.ess", "DEBUG,dsgc");
        prop.put("log4j.appender.dsgc", "org.apache.log4j.RollingFileAppender");
        f = new File(SystemEnvConstants.DSGC_LOG_HOME, "dsgc.log");
        prop.put("log4j.appender.dsgc.File", f.getAbsolutePath());
        // 102400KB is 100 MB per file, so with 10 backups dsgc.log can use about 1.1 GB.
        prop.put("log4j.appender.dsgc.MaxFileSize", "102400KB");
        prop.put("log4j.appender.dsgc.Append", "true");
        prop.put("log4j.appender.dsgc.MaxBackupIndex", "10");
        prop.put("log4j.appender.dsgc.layout", "org.apache.log4j.PatternLayout");
        prop.put("log4j.appender.dsgc.layout.ConversionPattern",loyoutFormat);

        // Applies the whole configuration in one call; the loggers cached below are the same log4j
        // instances it has just configured.
        PropertyConfigurator.configure(prop);
        //cache the loggers
        LOGGERMP.put("DFT", Logger.getLogger("minedex.esb"));
        LOGGERMP.put(LOGGER_DSGC_AC_ID, Logger.getLogger(LOGGER_DSGC_AC_ID));
        LOGGERMP.put(LOGGER_DSGC_RPT_ID, Logger.getLogger(LOGGER_DSGC_RPT_ID));
        LOGGERMP.put(LOGGER_DSGC_LOGGING_ID, Logger.getLogger(LOGGER_DSGC_LOGGING_ID));
        LOGGERMP.put(LOGGER_DSGC_API_ID, Logger.getLogger(LOGGER_DSGC_API_ID));
        LOGGERMP.put(LOGGER_DSGC_CACHE_ID, Logger.getLogger(LOGGER_DSGC_CACHE_ID));
        LOGGERMP.put(LOGGER_DSGC_SVCGEN_ID, Logger.getLogger(LOGGER_DSGC_SVCGEN_ID));
        LOGGERMP.put(LOGGER_DSGC_PROCESS_ID, Logger.getLogger(LOGGER_DSGC_PROCESS_ID));
        LOGGERMP.put(LOGGER_DSGC_ESS_ID, Logger.getLogger(LOGGER_DSGC_ESS_ID));
    }

    public static void info(String loggerId, String localizerTxt, Throwable throwable) {

        Logger logger = getLoggerById(loggerId);
        if (logger != null) logger.info(localizerTxt, throwable);
    }

    public static void warning(String loggerId, String localizerTxt, Throwable throwable) {

        Logger logger = getLoggerById(loggerId);
        if (logger != null) logger.warn(localizerTxt, throwable);
    }

    public static void error(String loggerId, String localizerTxt, Throwable throwable) {

        Logger logger = getLoggerById(loggerId);
        if (logger != null) logger.error(localizerTxt, throwable);
    }

    public static void debug(String loggerId, String localizerTxt, Throwable throwable) {

        Logger logger = getLoggerById(loggerId);
        if (logger != null) logger.debug(localizerTxt, throwable);
    }

    public static void trace(String loggerId, String localizerTxt, Throwable throwable) {

        Logger logger = getLoggerById(loggerId);
        if (logger != null) logger.trace(localizerTxt, throwable);
    }

    private static Logger getLoggerById(String loggerId) {
        Logger logger = LOGGERMP.get(loggerId);
        // A null or unknown ID gets the DFT logger, and HashMap.get accepts a null key without
        // throwing. For example, a module missing from DSGCLogger's map lands here, and the
        // inherited INFO level then drops its debug and trace calls.
        logger = logger == null ? LOGGERMP.get("DFT") : logger;
        return logger;

    }
}
