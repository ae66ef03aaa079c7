/*
 * Mutable bean that carries one notification's display data: a source with its meaning and color,
 * a level color and meaning, a host, an environment code and a list of Detail entries. It has only
 * plain getters and setters, with no validation or defaults, so every field stays null until it is
 * set.
 */
package com.minedex.dsgc.ystar.nty.bean;

import java.util.List;

public class NtyInfo {

    private String ntySourMean;
    private String ntySourColor;
    private String MnLevelColor;
    private String MnLevelMean;
    private String DSGCHost;
    private String ntySour;
    private String envCode;

    public String getEnvCode() {
        return envCode;
    }

    public void setEnvCode(String envCode) {
        this.envCode = envCode;
    }

    /**
     * The getter returns the same list object that was passed to the setter, so a caller's later
     * changes to that list show up in this bean.
     */
    private List<Detail> detailList;

    public List<Detail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<Detail> detailList) {
        this.detailList = detailList;
    }

    public String getNtySour() {
        return ntySour;
    }

    public void setNtySour(String ntySour) {
        this.ntySour = ntySour;
    }

    public String getDSGCHost() {
        return DSGCHost;
    }

    public void setDSGCHost(String DSGCHost) {
        this.DSGCHost = DSGCHost;
    }

    public String getNtySourMean() {
        return ntySourMean;
    }

    public void setNtySourMean(String ntySourMean) {
        this.ntySourMean = ntySourMean;
    }

    public String getNtySourColor() {
        return ntySourColor;
    }

    public void setNtySourColor(String ntySourColor) {
        this.ntySourColor = ntySourColor;
    }

    public String getMnLevelColor() {
        return MnLevelColor;
    }

    /**
     * The field is capitalized and the parameter is not, so the plain assignment still targets the
     * field without needing this.
     */
    public void setMnLevelColor(String mnLevelColor) {
        MnLevelColor = mnLevelColor;
    }

    public String getMnLevelMean() {
        return MnLevelMean;
    }

    public void setMnLevelMean(String mnLevelMean) {
        MnLevelMean = mnLevelMean;
    }

}
