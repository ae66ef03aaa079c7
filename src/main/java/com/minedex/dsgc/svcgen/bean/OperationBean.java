/*
 * Holds an operation name and its SOAP action string, each set separately through plain accessors,
 * with no checks on either.
 */
package com.minedex.dsgc.svcgen.bean;

/**
 * One SOAP operation of a WSDL port.
 */
public class OperationBean {
    private String operationName;
    private String soapAction;

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }
}
