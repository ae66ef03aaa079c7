/*
 * Mutable value holder with a public no-arg constructor, filled through setters. Besides plain
 * strings it carries an int flag, a boolean needUpdStore and a string-to-string obHeaders map.
 * Most fields start null; tmplCodeFlag starts at 0, needUpdStore at false and obHeaders as a fresh
 * empty HashMap. Setters assign values as given and getters return the stored reference, so the
 * map is shared with callers rather than copied.
 */
package com.minedex.dsgc.svcgen.bean;

import java.util.HashMap;
import java.util.Map;

public class TmplCntBean {
    public TmplCntBean() {
    }

    private String deveId;
    private String sgObjCode;
    /**
     * An int, so an unset flag reads as 0 and cannot be told apart from a real 0.
     */
    private int tmplCodeFlag;
    private String projDir;
    private String servDir;
    private String wsdlName;
    private String sltPort;
    private String bsName;
    private String bsURI;
    /**
     * bsUserName and bsPasswd are plain strings, returned exactly as stored.
     */
    private String bsUserName;
    private String bsPasswd;
    private String psName;
    private String psUri;
    private String psName1;
    private String psUri1;
    private String plName;
    /**
     * This is a String even with its "is" prefix, so its accessor is getIsProfile and its value is
     * whatever text callers store, not true/false.
     */
    private String isProfile;
    private String provider;

    private String textAttr1;
    private String textAttr2;
    private String textAttr3;

    private String servNameCode;

    private String saCode;

    private String sysCode;

    private String sgObjDesc;

    /**
     * The explicit false matches the boolean default; the is-prefixed getter follows the JavaBeans
     * boolean convention.
     */
    private boolean needUpdStore=false;

    public Map<String, String> getObHeaders() {
        // Returns the live map, so a caller's put() changes this bean's headers directly.
        return obHeaders;
    }

    public void setObHeaders(Map<String, String> obHeaders) {
        // Replaces the map reference without copying; passing null makes getObHeaders return null
        // instead of an empty map.
        this.obHeaders = obHeaders;
    }

    /**
     * Initialized here so a new bean never returns null headers; declaring it after its accessors
     * is legal Java and changes nothing.
     */
    private Map<String,String> obHeaders=new HashMap<String, String>();

    public String getDeveId() {
        return deveId;
    }

    public void setDeveId(String deveId) {
        this.deveId = deveId;
    }

    public String getSgObjCode() {
        return sgObjCode;
    }

    public void setSgObjCode(String sgObjCode) {
        this.sgObjCode = sgObjCode;
    }

    public int getTmplCodeFlag() {
        return tmplCodeFlag;
    }

    public void setTmplCodeFlag(int tmplCodeFlag) {
        this.tmplCodeFlag = tmplCodeFlag;
    }

    public String getProjDir() {
        return projDir;
    }

    public void setProjDir(String projDir) {
        this.projDir = projDir;
    }

    public String getServDir() {
        return servDir;
    }

    public void setServDir(String servDir) {
        this.servDir = servDir;
    }

    public String getWsdlName() {
        return wsdlName;
    }

    public void setWsdlName(String wsdlName) {
        this.wsdlName = wsdlName;
    }

    public String getSltPort() {
        return sltPort;
    }

    public void setSltPort(String sltPort) {
        this.sltPort = sltPort;
    }

    public String getBsName() {
        return bsName;
    }

    public void setBsName(String bsName) {
        this.bsName = bsName;
    }

    /**
     * The getter is spelled getBsURI, so the bean property name is bsURI.
     */
    public String getBsURI() {
        return bsURI;
    }

    public void setBsURI(String bsURI) {
        this.bsURI = bsURI;
    }

    public String getBsUserName() {
        return bsUserName;
    }

    public void setBsUserName(String bsUserName) {
        this.bsUserName = bsUserName;
    }

    public String getBsPasswd() {
        return bsPasswd;
    }

    public void setBsPasswd(String bsPasswd) {
        this.bsPasswd = bsPasswd;
    }

    public String getPsName() {
        return psName;
    }

    public void setPsName(String psName) {
        this.psName = psName;
    }

    public String getPsUri() {
        return psUri;
    }

    public void setPsUri(String psUri) {
        this.psUri = psUri;
    }

    public String getPsName1() {
        return psName1;
    }

    public void setPsName1(String psName1) {
        this.psName1 = psName1;
    }

    public String getPsUri1() {
        return psUri1;
    }

    public void setPsUri1(String psUri1) {
        this.psUri1 = psUri1;
    }

    public String getPlName() {
        return plName;
    }

    public void setPlName(String plName) {
        this.plName = plName;
    }

    public String getIsProfile() {
        return isProfile;
    }

    public void setIsProfile(String isProfile) {
        this.isProfile = isProfile;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getTextAttr1() {
        return textAttr1;
    }

    public void setTextAttr1(String textAttr1) {
        this.textAttr1 = textAttr1;
    }

    public String getTextAttr2() {
        return textAttr2;
    }

    public void setTextAttr2(String textAttr2) {
        this.textAttr2 = textAttr2;
    }

    public String getTextAttr3() {
        return textAttr3;
    }

    public void setTextAttr3(String textAttr3) {
        this.textAttr3 = textAttr3;
    }

    public String getServNameCode() {
        return servNameCode;
    }

    public void setServNameCode(String servNameCode) {
        this.servNameCode = servNameCode;
    }

    public boolean isNeedUpdStore() {
        return needUpdStore;
    }

    public void setNeedUpdStore(boolean needUpdStore) {
        this.needUpdStore = needUpdStore;
    }

    public String getSaCode() {
        return saCode;
    }

    public void setSaCode(String saCode) {
        this.saCode = saCode;
    }

    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public String getSgObjDesc() {
        return sgObjDesc;
    }

    public void setSgObjDesc(String sgObjDesc) {
        this.sgObjDesc = sgObjDesc;
    }
}
