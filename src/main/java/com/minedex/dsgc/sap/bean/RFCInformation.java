/*
 * Holds a function module's name, description and group, filled through setters; it declares no
 * getters.
 */
package com.minedex.dsgc.sap.bean;

/**
 * SAP中的一个RFC功能模块（RFC_FUNCTION_SEARCH的一行）
 */
public class RFCInformation {

    private String funcName;
    private String funcDesc;
    private String funcGroup;

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public void setFuncDesc(String funcDesc) {
        this.funcDesc = funcDesc;
    }

    public void setFuncGroup(String funcGroup) {
        this.funcGroup = funcGroup;
    }
}
