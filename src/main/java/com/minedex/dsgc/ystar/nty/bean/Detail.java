/*
 * One entry of a notification analysis result, naming a service, a trace id and a token. It is a
 * plain mutable bean filled through its setters, with a toString for logging.
 */
package com.minedex.dsgc.ystar.nty.bean;

/**
 * 通知内容分析结果（cntFormat 的 details 数组）中的一项，由 fastjson 按 setter 填充.
 */
public class Detail {

    private String servNo;
    private String servName;
    private String trackId;
    private String token;

    public String getServNo() {
        return servNo;
    }

    public void setServNo(String servNo) {
        this.servNo = servNo;
    }

    public String getServName() {
        return servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Prints all four fields in single quotes; an unset field appears as null.
     */
    @Override
    public String toString() {
        return "Detail{servNo='" + servNo + "', servName='" + servName + "', trackId='" + trackId + "', token='" + token + "'}";
    }
}
