/*
 * Holds a port's name, its address and the list of its operations.
 */
package com.minedex.dsgc.svcgen.bean;

import java.util.List;

/**
 * One WSDL port: its name, SOAP address and operations.
 */
public class PortBean {
    private String portName;
    private String portAddress;
    private List<OperationBean> operations;

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getPortAddress() {
        return portAddress;
    }

    public void setPortAddress(String portAddress) {
        this.portAddress = portAddress;
    }

    public List<OperationBean> getOperations() {
        return operations;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getOperations; until set, the list is null, not empty.
     */
    public void setOperations(List<OperationBean> operations) {
        this.operations = operations;
    }
}
