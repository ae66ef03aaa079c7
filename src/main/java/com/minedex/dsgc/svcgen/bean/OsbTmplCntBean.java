/*
 * Mutable value holder with a public no-arg constructor and a getter/setter pair for each field,
 * so reflective or manual code can fill it and read it. Every String field starts null and
 * tmplCodeFlag starts at 0. Setters store values as given, with no checks, trimming or copying.
 * The class has no logic of its own, so whatever the fields mean comes from the code that fills
 * and reads them.
 */
package com.minedex.dsgc.svcgen.bean;

public class OsbTmplCntBean {
    /**
     * The explicit no-arg constructor keeps the class instantiable by reflection-based tools that
     * need one.
     */
    public OsbTmplCntBean() {
    }

    private String deveId;
    private String sgObjCode;
    /**
     * A primitive int, so an unset flag reads as 0 rather than null; a caller cannot tell "never
     * set" apart from a real 0.
     */
    private int tmplCodeFlag;
    private String servName;
    private String projName;
    private String subProjName;
    private String wsdlUri;

    /**
     * wsdlUriUserName and wsdlUriPasswd are held and returned as plain strings, exactly as set.
     */
    private String wsdlUriUserName;
    private String wsdlUriPasswd;
    private String wsdlFileName;
    private String portName;
    private String bsName;
    private String bsUri;
    /**
     * uname and passwd form a separate pair of plain strings; setting them leaves the wsdlUri pair
     * untouched, and the reverse holds too.
     */
    private String uname;
    private String passwd;
    private String plName;
    private String psName;
    private String psUri;
    private String provider;

    /**
     * bindingNS and portNS are stored independently of bindingName and portName; nothing here
     * keeps any pair in step.
     */
    private String bindingName;
    private String bindingNS;
    private String portNS;

    private String wsdlRelativePath;

    private String textAttr1;
    private String textAttr2;
    private String textAttr3;

    /**
     * psName1 and psUri1 sit alongside psName and psUri with their own accessors; setting one pair
     * never changes the other.
     */
    private String psName1;
    private String psUri1;

    private String saCode;

    public String getServName() {
        return servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    public String getProjName() {
        return projName;
    }

    public void setProjName(String projName) {
        this.projName = projName;
    }

    public String getSubProjName() {
        return subProjName;
    }

    public void setSubProjName(String subProjName) {
        this.subProjName = subProjName;
    }

    public String getWsdlUri() {
        return wsdlUri;
    }

    public void setWsdlUri(String wsdlUri) {
        this.wsdlUri = wsdlUri;
    }

    public String getWsdlFileName() {
        return wsdlFileName;
    }

    public void setWsdlFileName(String wsdlFileName) {
        this.wsdlFileName = wsdlFileName;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getBsName() {
        return bsName;
    }

    public void setBsName(String bsName) {
        this.bsName = bsName;
    }

    /**
     * The property is spelled bsUri here, while TmplCntBean spells its counterpart bsURI, so any
     * copying between the two that matches property names would not pair them.
     */
    public String getBsUri() {
        return bsUri;
    }

    public void setBsUri(String bsUri) {
        this.bsUri = bsUri;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getPlName() {
        return plName;
    }

    public void setPlName(String plName) {
        this.plName = plName;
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

    public String getBindingName() {
        return bindingName;
    }

    public void setBindingName(String bindingName) {
        this.bindingName = bindingName;
    }

    public String getBindingNS() {
        return bindingNS;
    }

    public void setBindingNS(String bindingNS) {
        this.bindingNS = bindingNS;
    }

    public String getPortNS() {
        return portNS;
    }

    public void setPortNS(String portNS) {
        this.portNS = portNS;
    }

    public String getWsdlRelativePath() {
        return wsdlRelativePath;
    }

    public void setWsdlRelativePath(String wsdlRelativePath) {
        this.wsdlRelativePath = wsdlRelativePath;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getWsdlUriUserName() {
        return wsdlUriUserName;
    }

    public void setWsdlUriUserName(String wsdlUriUserName) {
        this.wsdlUriUserName = wsdlUriUserName;
    }

    public String getWsdlUriPasswd() {
        return wsdlUriPasswd;
    }

    public void setWsdlUriPasswd(String wsdlUriPasswd) {
        this.wsdlUriPasswd = wsdlUriPasswd;
    }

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

    /**
     * Returns 0 when the flag was never set.
     */
    public int getTmplCodeFlag() {
        return tmplCodeFlag;
    }

    public void setTmplCodeFlag(int tmplCodeFlag) {
        this.tmplCodeFlag = tmplCodeFlag;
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

    /**
     * Like textAttr1 to textAttr3, saCode gets no special handling and stays null until set.
     */
    public String getSaCode() {
        return saCode;
    }

    public void setSaCode(String saCode) {
        this.saCode = saCode;
    }
}
