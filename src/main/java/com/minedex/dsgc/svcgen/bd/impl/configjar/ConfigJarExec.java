/*
 * Runs the OSB configjar command-line tool. It prepares a configjar work folder under the output
 * directory and copies the Unix and Windows launch scripts there from class resources. It then
 * builds the environment from a shared base map plus paths derived from the Oracle home, and
 * points the tool at the settings.xml that ConfigJarSettings writes in the same folder. Tool
 * output goes to configjar.log in that folder, and the boolean result of Exec is returned.
 */
package com.minedex.dsgc.svcgen.bd.impl.configjar;

import com.minedex.dsgc.svcgen.bd.impl.exec.Exec;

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
	 * Base environment with empty values; execute copies it on each call, so this shared map is
	 * only filled by the static block and never modified afterwards.
	 */
	private static Map<String,String> ENV = new HashMap<String, String>();
	
	private static final String ENV_MW_HOME = "MW_HOME";
	private static final String ENV_CFG_HOME = "MVN_CONFIGJAR_HOME";
	private static final String ENV_CFG_TMPDIR = "MVN_CONFIGJAR_TMPDIR";
	private static final String CONFIGJAR_HOME = "osb" + File.separator + "tools" + File.separator + "configjar"; 
	private static final String WORK_DIR = "configjar";
	private static final String CONFIGFWK_DIR = "configfwk";
	
	private static final String SCRIPT_NAME = "configjar";
	private static final String SCRIPT_FILE_UNIX = SCRIPT_NAME;
	private static final String SCRIPT_FILE_WND = SCRIPT_NAME + ".bat";
	private static final String LOG_FILE = "configjar.log";  
	
	/**
	 * Shared with ConfigJarSettings so the settings file is written and read at the same path
	 * relative to the output directory.
	 */
	public static final String SETTINGS_FILE = WORK_DIR + File.separator +"settings.xml";
	
	private static final String RES_SCRIPT_UNIX = SCRIPT_NAME + ".sh";
	private static final String RES_SCRIPT_WND = SCRIPT_NAME + ".bat";
	
	static{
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
 	
	/**
	 * 打包osb配置文件到指定目录
	 * @param mw_home oracle 安装目录
	 * @param outputDir 输出目录
	 * @return true-success, else-faild
	 * @throws Exception
	 */
	public boolean execute(String mw_home, String outputDir) throws Exception {
		Exec exec = new Exec(SCRIPT_NAME);
		File workDir = new File(outputDir, WORK_DIR);
		// The work folder must exist before the scripts, the settings file and the log are written
		// into it.
		workDir.mkdirs();
		exec.setWorkDir(workDir);
		
		createScripts(workDir);
		
		Map<String,String> env = new HashMap<String, String>(ENV);
		env.put(ENV_MW_HOME, mw_home);
		// For example, mw_home "/u01/oracle" gives MVN_CONFIGJAR_HOME
		// "/u01/oracle/osb/tools/configjar", while the temp dir is the configfwk subfolder of the
		// work folder.
		env.put(ENV_CFG_HOME, new File(mw_home,CONFIGJAR_HOME).toString());
		env.put(ENV_CFG_TMPDIR, new File(workDir,CONFIGFWK_DIR).toString());
		exec.setEnv(env);
		
		File settingsFile = new File(outputDir, SETTINGS_FILE);
		exec.setArgs( new String[]{ "-settingsfile", settingsFile.toString() });  
		
		OutputStream logos = createLogStream(workDir);
		try{
			exec.setOutputStream(logos);
			// The finally block closes the log even when execute throws.
			return exec.execute();
		}finally{
			closeLogStream(logos);
		}
		
	}
	
	/**
	 * 创建执行脚本
	 */
	private void createScripts(File workDir) throws Exception{
		
		// The .sh resource is saved without its extension as "configjar", the same name given to
		// Exec, while the .bat copy keeps its extension. Both resources are looked up relative to
		// this class's package.
		URL url = getClass().getResource(RES_SCRIPT_UNIX);
		File file = new File( workDir, SCRIPT_FILE_UNIX );
		FileUtils.copyURLToFile(url, file);
		
		URL wurl = getClass().getResource(RES_SCRIPT_WND);
		File wfile = new File( workDir, SCRIPT_FILE_WND );
		FileUtils.copyURLToFile(wurl, wfile);
	}
	
	private OutputStream createLogStream(File workDir){
		try{
			File log = new File(workDir, LOG_FILE);
			return new FileOutputStream(log);
		}catch(Exception e){
			// If the log file cannot be opened, output falls back to standard output, and close is
			// overridden to only flush so closing the log never closes System.out.
			return new FilterOutputStream(System.out){
				@Override
				public void close() throws IOException {
					flush();
				}
			};
		}
	}
	
	private void closeLogStream(OutputStream os){
		try{
			// Close failures are swallowed so they cannot replace the result of the run.
			os.close();
		}catch(Exception e){}
	}
	
}
