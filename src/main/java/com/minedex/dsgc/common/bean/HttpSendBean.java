package com.minedex.dsgc.common.bean;

/**
 * HTTP请求参数
 */
public class HttpSendBean {

    private String httpUrl;
    private String httpOperation;
    private String contentType;
    private String username;
    private String password;
    private String soapOperation;
    private String requestConent;

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getHttpOperation() {
        return httpOperation;
    }

    public void setHttpOperation(String httpOperation) {
        this.httpOperation = httpOperation;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSoapOperation() {
        return soapOperation;
    }

    public void setSoapOperation(String soapOperation) {
        this.soapOperation = soapOperation;
    }

    public String getRequestConent() {
        return requestConent;
    }

    public void setRequestConent(String requestConent) {
        this.requestConent = requestConent;
    }
}
