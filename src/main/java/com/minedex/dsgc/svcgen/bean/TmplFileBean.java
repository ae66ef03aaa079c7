/*
 * Mutable holder for six strings, all null until set, with a getter and setter for each and no
 * logic.
 */
package com.minedex.dsgc.svcgen.bean;

/**
 * No constructor is declared, so Java supplies a public no-arg one and new TmplFileBean() works.
 */
public class TmplFileBean {
    private String tmplCode;
    private String tmplFileCode;
    private String fileNameFormat;
    private String fileSuffix;
    private String parentDir;
    /**
     * The content is one String reference; setting it again replaces the old value rather than
     * adding to it.
     */
    private String tmplFileContent;

    public String getTmplCode() {
        return tmplCode;
    }

    public void setTmplCode(String tmplCode) {
        this.tmplCode = tmplCode;
    }

    public String getTmplFileCode() {
        return tmplFileCode;
    }

    public void setTmplFileCode(String tmplFileCode) {
        this.tmplFileCode = tmplFileCode;
    }

    public String getFileNameFormat() {
        return fileNameFormat;
    }

    public void setFileNameFormat(String fileNameFormat) {
        this.fileNameFormat = fileNameFormat;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getParentDir() {
        return parentDir;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }

    public String getTmplFileContent() {
        return tmplFileContent;
    }

    public void setTmplFileContent(String tmplFileContent) {
        this.tmplFileContent = tmplFileContent;
    }
}
