/*
 * Mutable holder for a path, text content, suffix, flag string, last-update timestamp and updater
 * name, with a plain getter and setter for each and no validation.
 */
package com.minedex.dsgc.svcgen.bean;

import java.sql.Timestamp;

public class CodeFileBean {
    /**
     * These Strings start as null explicitly, which matches their default; nothing in the class
     * replaces a null with anything else.
     */
    private String fileNamePath=null;
    private String fileContent=null;
    private String fileSuffix=null;
    private String deployProfilesFlag=null;
    /**
     * The Timestamp reference is stored and returned as given, not copied, so changes made through
     * either reference are visible in the bean.
     */
    private Timestamp lastUpdatedDate;
    private String lastUpdateBy;

    public CodeFileBean() {
    }

    public String getFileNamePath() {
        return this.fileNamePath;
    }

    public void setFileNamePath(String value) {
        this.fileNamePath = value;
    }

    public String getFileContent() {
        return this.fileContent;
    }

    public void setFileContent(String value) {
        this.fileContent = value;
    }

    public String getFileSuffix() {
        return this.fileSuffix;
    }

    public void setFileSuffix(String value) {
        this.fileSuffix = value;
    }
    public String getDeployProfilesFlag() {
        return this.deployProfilesFlag;
    }

    public void setDeployProfilesFlag(String deployProfilesFlag) {
        this.deployProfilesFlag = deployProfilesFlag;
    }

    public Timestamp getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Timestamp lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }
}
