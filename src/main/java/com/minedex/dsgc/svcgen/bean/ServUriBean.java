/*
 * Holds one inbound URI of a generated service as a plain mutable bean: the URI, its SOAP
 * operation, URI type, transport type and HTTP method. Each value is set and read through its own
 * accessor pair, with no checks or defaults.
 */
package com.minedex.dsgc.svcgen.bean;

/**
 * One inbound URI of a generated service, as stored in DSGC_SVCGEN_URI.
 */
public class ServUriBean {
    /**
     * Every field stays null until its setter is called; the setters store values exactly as
     * given.
     */
    private String ibUri;
    private String soapOper;
    private String uriType;
    private String transportType;
    private String httpMethod;

    public String getIbUri() {
        return ibUri;
    }

    public void setIbUri(String ibUri) {
        this.ibUri = ibUri;
    }

    public String getSoapOper() {
        return soapOper;
    }

    public void setSoapOper(String soapOper) {
        this.soapOper = soapOper;
    }

    public String getUriType() {
        return uriType;
    }

    public void setUriType(String uriType) {
        this.uriType = uriType;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }
}
