/*
 * Runs the configjar script in a "configjar" folder under the output directory. It copies the Unix
 * and Windows scripts from class resources and builds an environment from the blank base entries
 * plus MW_HOME, the tool home and a temp folder. It points the script at settings.xml in the same
 * folder and sends its output to configjar.log. Settings must already be written, by
 * ConfigJarSettings through SETTINGS_FILE, before execute runs.
 */
package com.minedex.dsgc.common.svcgen.bd.impl.configjar;

import com.minedex.dsgc.common.svcgen.bd.impl.exec.Exec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ConfigJarExec {

    /**
     * Base environment with blank values; execute copies it per call, so the shared map is never
     * changed.
     */
    private static Map<String, String> ENV = new HashMap<String, String>();
    private static final String ENV_MW_HOME = "MW_HOME";
    private static final String ENV_CFG_HOME = "MVN_CONFIGJAR_HOME";
    private static final String ENV_CFG_TMPDIR = "MVN_CONFIGJAR_TMPDIR";
    /**
     * Resolved under mw_home, e.g. /opt/mw becomes /opt/mw/osb/tools/configjar on Unix.
     */
    private static final String CONFIGJAR_HOME = "osb" + File.separator + "tools" + File.separator + "configjar";
    private static final String WORK_DIR = "configjar";
    private static final String CONFIGFWK_DIR = "configfwk";
    private static final String SCRIPT_NAME = "configjar";
    private static final String SCRIPT_FILE_UNIX = SCRIPT_NAME;
    private static final String SCRIPT_FILE_WND = SCRIPT_NAME + ".bat";
    private static final String LOG_FILE = "configjar.log";
    /**
     * Public so ConfigJarSettings writes settings.xml to the same relative path that execute
     * passes as -settingsfile.
     */
    public static final String SETTINGS_FILE = WORK_DIR + File.separator + "settings.xml";

    /**
     * The Unix resource is named configjar.sh but is copied as "configjar", the name Exec is
     * given.
     */
    private static final String RES_SCRIPT_UNIX = "configjar.sh";
    private static final String RES_SCRIPT_WND = SCRIPT_FILE_WND;

    static {
        ENV.put("JAVA_HOME", "");
        ENV.put("MW_HOME", "");
        ENV.put("WL_HOME", "");
        ENV.put("OSB_HOME", "");
        ENV.put("CONFIGJAR_HOME", "");
        ENV.put("JAVA_OPTS", "");
        ENV.put("CLASSPATH", "");
        ENV.put("ANT_OPTS", "");
        ENV.put("ANT_CLASSPATH", "");
    }

    public boolean execute(String mw_home, String outputDir) throws Exception {

        Exec exec = new Exec(SCRIPT_NAME);

        File workDir = new File(outputDir, WORK_DIR);
        // The result of mkdirs is ignored, so an existing folder is reused.
        workDir.mkdirs();
        exec.setWorkDir(workDir);

        createScripts(workDir);

        Map<String, String> env = new HashMap<String, String>(ENV);
        env.put(ENV_MW_HOME, mw_home);
        env.put(ENV_CFG_HOME, new File(mw_home, CONFIGJAR_HOME).toString());
        env.put(ENV_CFG_TMPDIR, new File(workDir, CONFIGFWK_DIR).toString());
        exec.setEnv(env);

        File settingsFile = new File(outputDir, SETTINGS_FILE);
        exec.setArgs(new String[]{"-settingsfile", settingsFile.toString()});

        // The finally block closes the log even when the script fails or throws, and execute
        // returns the script's outcome.
        OutputStream logos = createLogStream(workDir);
        try {
            exec.setOutputStream(logos);
            return exec.execute();
        } finally {
            closeLogStream(logos);
        }
    }

    private void createScripts(File workDir) throws Exception {

        URL url = getClass().getResource(RES_SCRIPT_UNIX);
        File file = new File(workDir, SCRIPT_FILE_UNIX);
        FileUtils.copyURLToFile(url, file);

        URL wurl = getClass().getResource(RES_SCRIPT_WND);
        File wfile = new File(workDir, SCRIPT_FILE_WND);
        FileUtils.copyURLToFile(wurl, wfile);
    }

    private OutputStream createLogStream(File workDir) {
        try {
            File log = new File(workDir, LOG_FILE);
            return new FileOutputStream(log);
        } catch (Exception e) {
            // Fall back to stdout without closing it
            return new FilterOutputStream(System.out) {

                @Override
                public void close() throws IOException {
                    flush();
                }
            };
        }
    }

    /**
     * Close errors are swallowed so they cannot replace execute's result or exception.
     */
    private void closeLogStream(OutputStream os) {
        try {
            os.close();
        } catch (Exception e) {
        }
    }

}
