/*
 * Plain holder for one personal notice: recipient, title, content, type, a reference type and
 * value that point at a related object, and a level. It has getters and setters only and enforces
 * no rule on any field.
 */
package com.minedex.dsgc.nty.entities.mynty.impl.beans;

/**
 * 个人站内通知，对应 DSGC_MN_NOTICES 的一行.<br/>
 */
public class MyNtyBean {
    /**
     * 通知接收人（用户ID）.
     */
    private String ntyUsser;
    private String mnTitle;
    private String mnCnt;
    private String mnType;
    /**
     * 关联对象的类型与值，例如 LOG_DTL_REF 与 track_id.
     */
    private String refType;
    /**
     * The value is read together with refType; on its own it does not say what kind of object it
     * names.
     */
    private String refValue;
    /**
     * A primitive int, so a level that was never set reads as 0.
     */
    private int mnLevel;

    public String getNtyUsser() {
        return ntyUsser;
    }

    public void setNtyUsser(String ntyUsser) {
        this.ntyUsser = ntyUsser;
    }

    public String getMnTitle() {
        return mnTitle;
    }

    public void setMnTitle(String mnTitle) {
        this.mnTitle = mnTitle;
    }

    public String getMnCnt() {
        return mnCnt;
    }

    public void setMnCnt(String mnCnt) {
        this.mnCnt = mnCnt;
    }

    public String getMnType() {
        return mnType;
    }

    public void setMnType(String mnType) {
        this.mnType = mnType;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getRefValue() {
        return refValue;
    }

    public void setRefValue(String refValue) {
        this.refValue = refValue;
    }

    public int getMnLevel() {
        return mnLevel;
    }

    public void setMnLevel(int mnLevel) {
        this.mnLevel = mnLevel;
    }
}
