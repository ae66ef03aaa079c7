/*
 * Mutable holder for one deploy profile row, with a getter and setter for each column and no
 * logic. It groups an id and name, the target environment by code and name, deveId, dlpCust, the
 * deploy status with when and by whom the profile was last deployed, an enable flag, audit fields
 * for the last update, and three free text attributes. Any field that is never set stays null.
 */
package com.minedex.dsgc.svcgen.bean;

import java.sql.Timestamp;

/**
 * One deploy profile (DSGC_SVCGEN_DEPLOY_PROFILES).
 */
public class DeployProfileBean {
    private String dpId;
    private String dpName;
    private String envCode;
    /**
     * The environment is held as both code and name; nothing in this class keeps the two
     * consistent.
     */
    private String envName;
    private String deveId;
    private String dlpCust;
    /**
     * dplFlag and isEnable are strings, not booleans; their values come from callers and are not
     * checked here.
     */
    private String dplFlag;
    /**
     * Timestamp, so values pass straight through JDBC setTimestamp and getTimestamp; both dates
     * stay null until set.
     */
    private Timestamp lastDplDate;
    private String lastDplUser;
    private String isEnable;
    private String lastUpdatedBy;
    private Timestamp lastUpdateDate;
    /**
     * The three text attributes have no fixed meaning within this class.
     */
    private String textAttribute1;
    private String textAttribute2;
    private String textAttribute3;

    public String getDpId() {
        return dpId;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getDpName() {
        return dpName;
    }

    public void setDpName(String dpName) {
        this.dpName = dpName;
    }

    public String getEnvCode() {
        return envCode;
    }

    public void setEnvCode(String envCode) {
        this.envCode = envCode;
    }

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public String getDeveId() {
        return deveId;
    }

    public void setDeveId(String deveId) {
        this.deveId = deveId;
    }

    public String getDlpCust() {
        return dlpCust;
    }

    public void setDlpCust(String dlpCust) {
        this.dlpCust = dlpCust;
    }

    public String getDplFlag() {
        return dplFlag;
    }

    public void setDplFlag(String dplFlag) {
        this.dplFlag = dplFlag;
    }

    public Timestamp getLastDplDate() {
        return lastDplDate;
    }

    public void setLastDplDate(Timestamp lastDplDate) {
        this.lastDplDate = lastDplDate;
    }

    public String getLastDplUser() {
        return lastDplUser;
    }

    public void setLastDplUser(String lastDplUser) {
        this.lastDplUser = lastDplUser;
    }

    public String getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(String isEnable) {
        this.isEnable = isEnable;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Timestamp getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Timestamp lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getTextAttribute1() {
        return textAttribute1;
    }

    public void setTextAttribute1(String textAttribute1) {
        this.textAttribute1 = textAttribute1;
    }

    public String getTextAttribute2() {
        return textAttribute2;
    }

    public void setTextAttribute2(String textAttribute2) {
        this.textAttribute2 = textAttribute2;
    }

    public String getTextAttribute3() {
        return textAttribute3;
    }

    public void setTextAttribute3(String textAttribute3) {
        this.textAttribute3 = textAttribute3;
    }
}
