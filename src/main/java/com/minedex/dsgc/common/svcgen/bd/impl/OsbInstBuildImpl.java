/*
 * Packages files under a work directory into a jar. It takes each file path's first folder as a
 * project directory, writes the tool settings through ConfigJarSettings, then runs ConfigJarExec
 * with the home path read from the WLS_ORACLE_HOME property. The settings must be written before
 * execution, because the tool reads them from the work directory. Success puts the jar path in
 * rtnValue1; failure puts a message or the exception detail in rtnMsg.
 */
package com.minedex.dsgc.common.svcgen.bd.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.svcgen.bd.Builder;
import com.minedex.dsgc.common.svcgen.bd.impl.configjar.ConfigJarExec;
import com.minedex.dsgc.common.svcgen.bd.impl.configjar.ConfigJarSettings;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OsbInstBuildImpl extends Builder {
    private static final String ORACLE_HOME_KEY = "WLS_ORACLE_HOME";

    @Override
    public RtnMsgBean build(String loginUser, String workDir, String[] buildFiles) {
        RtnMsgBean rmb = new RtnMsgBean();
        rmb.setRtnCodeFailed();
        // The jar path is written into the settings and returned to the caller; the millisecond
        // suffix separates repeated builds in one directory.
        String jarFileOutputPath = workDir + File.separator + "dsgcjar" + System.currentTimeMillis() + ".jar";
        if (buildFiles.length == 0) {
            rmb.setRtnCodeFailed();
            rmb.setRtnMsg("can not build with 0 fils.");
            return rmb;
        }
        List<String> projectPathList = new ArrayList<>();
        for(int i=0; i< buildFiles.length;i++){
            if(buildFiles[i] == null || buildFiles[i].trim().length() == 0){
                rmb.setRtnCodeFailed();
                rmb.setRtnMsg("the file's path is null");
                return rmb;
            }
            // Each path must contain '/' and is taken relative to workDir, e.g.
            // "ProjA/proxy/a.proxy" gives workDir/ProjA. The list check keeps each project once; a
            // path with no '/' makes substring throw before the try.
            String projectPath = workDir + "/" + buildFiles[i].substring(0,buildFiles[i].indexOf("/"));
            if(!projectPathList.contains(projectPath)){
                projectPathList.add(projectPath);
            }
        }
        String[] projectPathArray = projectPathList.toArray(new String[projectPathList.size()]);
        try {
            // The raw file paths become include entries, and null excludes adds none.
            new ConfigJarSettings().create(workDir, projectPathArray, jarFileOutputPath, null, buildFiles);//创建settings.xml
            String oracleHome = FndPropertiesHelper.getPropertyValue(ORACLE_HOME_KEY);
            boolean buildRes = new ConfigJarExec().execute(new File(DFileUtils.replaceFileSeparator(oracleHome)).toString(), workDir);//执行打包
            if (buildRes) {//如果打包成功返回信息
                rmb.setRtnCodeSuccess();
                rmb.setRtnMsg("build succes!");
                rmb.setRtnValue1(jarFileOutputPath);
            } else {
                rmb.setRtnCodeFailed();
                // This log path is the same workDir/configjar/configjar.log that ConfigJarExec
                // writes.
                rmb.setRtnMsg("打包失败，请查看日志："+workDir+File.separator+"configjar"+File.separator+"configjar.log");
            }
        } catch (Exception e) {
            rmb.setRtnCodeFailed();
            rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return rmb;
    }


    /**
     * A standalone check that prints whether a fixed path is a file; it plays no part in build.
     */
    public static void main(String[] args){
        String ss = "/sss/tttt/sssff/ss/ss/ss";
        File s = new File(ss);
        System.out.println(s.isFile());

    }


}
