package com.minedex.dsgc.svcgen.team.bean;

/**
 * A directory or file in the version-control repository; isDir is "Y" or "N".
 */
public class VCObjBean {
    private String relativePath;
    private String objName;
    /**
     * isDir is a string, not a boolean. Compare it with "Y" using equals, since null or any other
     * value means neither.
     */
    private String isDir;

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getIsDir() {
        return isDir;
    }

    public void setIsDir(String isDir) {
        this.isDir = isDir;
    }
}
