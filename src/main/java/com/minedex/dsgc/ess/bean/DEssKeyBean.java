/*
 * Mutable holder for three strings named sjobId, sjobGroup and sjobCode, each with a plain getter
 * and setter and no validation or defaults.
 */
package com.minedex.dsgc.ess.bean;

public class DEssKeyBean {
    private String sjobId;
    private String sjobGroup;
    private String sjobCode;

    public String getSjobId() {
        return sjobId;
    }

    public void setSjobId(String sjobId) {
        this.sjobId = sjobId;
    }

    public String getSjobCode() {
        return sjobCode;
    }

    public void setSjobCode(String sjobCode) {
        this.sjobCode = sjobCode;
    }

    public String getSjobGroup() {
        return sjobGroup;
    }

    public void setSjobGroup(String sjobGroup) {
        this.sjobGroup = sjobGroup;
    }
}
