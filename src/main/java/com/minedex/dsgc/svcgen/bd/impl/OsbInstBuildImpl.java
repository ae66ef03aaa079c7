/*
 * Packages a set of OSB resource files into one jar. It derives each file's top-level project
 * folder, writes a configjar settings file through ConfigJarSettings, then runs the configjar tool
 * through ConfigJarExec under the Oracle home read from properties. The outcome and any caught
 * exception come back in a RtnMsgBean, whose first value holds the jar path on success.
 */
package com.minedex.dsgc.svcgen.bd.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.svcgen.bd.Builder;
import com.minedex.dsgc.svcgen.bd.impl.configjar.ConfigJarExec;
import com.minedex.dsgc.svcgen.bd.impl.configjar.ConfigJarSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OsbInstBuildImpl extends Builder {
	
	/**
	 * Oracle安装路径
	 */
	private static final String ORACLE_HOME_KEY = "WLS_ORACLE_HOME";

	/**
	 * 批量部署包OSB jar包。
	 * 
	 * @param loginUser 登陆用户
	 * @param projectPath 项目路径
	 * @param files 需要打包的文件
	 * @return RtnMsgBean
	 */
	@Override
	public RtnMsgBean build(String loginUser, String projectPath, String[] files) {

		// The bean starts as failed, so every early return reports failure without further setup.
		RtnMsgBean rmb = new RtnMsgBean();
		rmb.setRtnCodeFailed();

		// The millisecond timestamp keeps the jar names of successive builds in the same project
		// path apart.
		String jarFileOutputPath = projectPath + File.separator + "dsgcjar" + System.currentTimeMillis() + ".jar";

		if (files.length == 0) {
			rmb.setRtnCodeFailed();
			rmb.setRtnMsg("can not build with 0 fils.");
			return rmb;
		}

		List<String> projectPathList = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			// 此处仅仅是防御，正常不会出现。
			if (files[i] == null || files[i].trim().length() == 0) {
				rmb.setRtnCodeFailed();
				rmb.setRtnMsg("the file's path is null");
				return rmb;
			}
			// 获取项目路径地址
			String projectPath1 = projectPath + "/" + files[i].substring(0, files[i].indexOf("/"));
			// Each file path must begin with its project folder followed by a slash:
			// "ProjA/proxy/Svc.proxy" gives projectPath + "/ProjA". Files from the same folder
			// share one entry, so each project is listed once.
			if (!projectPathList.contains(projectPath1)) {
				projectPathList.add(projectPath1);
			}

		}
		// 将项目路径转换为数组
		String[] projectPathArray = projectPathList.toArray(new String[projectPathList.size()]);
		try {
			// The settings must be written before execute runs, because the tool reads the
			// settings.xml this call writes under projectPath/configjar. The file paths become
			// include patterns, and no excludes are given.
			new ConfigJarSettings().create(projectPath, projectPathArray, jarFileOutputPath, null, files);

			String oracleHome = FndPropertiesHelper.getPropertyValue(ORACLE_HOME_KEY);

			boolean buildRes = new ConfigJarExec().execute(
					new File(DFileUtils.replaceFileSeparator(oracleHome)).toString(), projectPath);

			if (buildRes) {
				rmb.setRtnCodeSuccess();
				rmb.setRtnMsg("build succes!");
				rmb.setRtnValue1(jarFileOutputPath);
			} else {
				rmb.setRtnCodeFailed();
				// Points the user at the log that ConfigJarExec writes in the configjar work
				// folder.
				rmb.setRtnMsg("打包失败，请查看日志：" + projectPath + File.separator + "configjar" + File.separator + "configjar.log");
			}
		} catch (Exception e) {
			rmb.setRtnCodeFailed();
			// Exceptions from settings creation or the tool run become the message text instead of
			// propagating.
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		}

		return rmb;
	}

	public static void main(String[] args) {
		String ss = "/sss/tttt/sssff/ss/ss/ss";
		File  s = new File(ss);
		System.out.println(s.isFile());
	}

}
