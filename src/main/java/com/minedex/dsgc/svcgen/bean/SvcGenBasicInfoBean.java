/*
 * Carries one service's code-generation summary as a plain mutable bean: the service number and
 * name, its owning system, the template in use and the version-control status. Two values come as
 * pairs: each code comes with a readable meaning, and the bean keeps who last updated it and when.
 * All fields are independent and are filled only through setters, with no checks.
 */
package com.minedex.dsgc.svcgen.bean;

import java.sql.Timestamp;

/**
 * The service's current code-generation info: service, system, template and version-control state.
 */
public class SvcGenBasicInfoBean {
    private String servNo;
    private String servName;
    private String servSystemCode;
    private String servSystemName;
    /**
     * Template code; its display text is held separately in tmplCodeMeaning, and the bean does
     * nothing to keep the two consistent.
     */
    private String tmplCode;
    private String tmplCodeMeaning;
    /**
     * Version-control status code; vcStatMeaning holds its display text and is set independently.
     */
    private String vcStat;
    private String vcStatMeaning;
    private String lastUpdateBy;
    /**
     * java.sql.Timestamp is mutable and is kept by reference, so changing the passed object later
     * also changes what the getter returns.
     */
    private Timestamp lastUpdatedDate;

    public String getServNo() {
        return servNo;
    }

    public void setServNo(String servNo) {
        this.servNo = servNo;
    }

    public String getServName() {
        return servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    public String getServSystemCode() {
        return servSystemCode;
    }

    public void setServSystemCode(String servSystemCode) {
        this.servSystemCode = servSystemCode;
    }

    public String getServSystemName() {
        return servSystemName;
    }

    public void setServSystemName(String servSystemName) {
        this.servSystemName = servSystemName;
    }

    public String getTmplCode() {
        return tmplCode;
    }

    public void setTmplCode(String tmplCode) {
        this.tmplCode = tmplCode;
    }

    public String getTmplCodeMeaning() {
        return tmplCodeMeaning;
    }

    public void setTmplCodeMeaning(String tmplCodeMeaning) {
        this.tmplCodeMeaning = tmplCodeMeaning;
    }

    public String getVcStat() {
        return vcStat;
    }

    public void setVcStat(String vcStat) {
        this.vcStat = vcStat;
    }

    public String getVcStatMeaning() {
        return vcStatMeaning;
    }

    public void setVcStatMeaning(String vcStatMeaning) {
        this.vcStatMeaning = vcStatMeaning;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Timestamp getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Timestamp lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }
}
