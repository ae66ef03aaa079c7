/*
 * A plain mutable holder for one notification push request. The constructor fills the recipient,
 * source, title and short content, and the setters fill everything else. The fields with no
 * initializer start as null, or 0 for mnLevel. The timing fields start at the values below: no
 * delay, a validity length of 3600000, a retry interval of 660000 and a retry limit of 0. There is
 * no validation, so any null or negative value is stored as given.
 */
package com.minedex.dsgc.nty.entities;

public class PushNtyBean {

    private String ntySour = null;
    private String ntyTitle = null;
    private String cntShort = null;
    private String cntText = null;
    private String cntFormat = null;
    private String ntyTo = null;
    /**
     * Defaults to "N", the same value as SendNtyJobEntity.NTY_FORCE_N. In that class only "Y"
     * skips the flow-control check.
     */
    private String ntyForse = "N";
    /**
     * Has no initializer, so it reads 0 until setMnLevel is called.
     */
    private int mnLevel;

    private long delayTime = 0l;//延迟时间
    private long ntyLive = 3600000l;//通知有效时长
    private long retryInterval = 660000l;//重试时间间隔
    private long retryLimit = 0l;//重试次数（默认不重试）

    /**
     * The parameter order (recipient, source, title, short content) differs from the field
     * declaration order, so callers must pass the recipient first. Every field not named here
     * keeps its default from above.
     */
    public PushNtyBean(String nty_to, String nty_sour, String nty_title, String cnt_short) {
        this.ntySour = nty_sour;
        this.ntyTitle = nty_title;
        this.cntShort = cnt_short;
        this.ntyTo = nty_to;
    }

    public String getNtySour() {
        return ntySour;
    }

    public void setNtySour(String ntySour) {
        this.ntySour = ntySour;
    }

    public String getNtyTitle() {
        return ntyTitle;
    }

    public void setNtyTitle(String ntyTitle) {
        this.ntyTitle = ntyTitle;
    }

    public String getCntShort() {
        return cntShort;
    }

    public void setCntShort(String cntShort) {
        this.cntShort = cntShort;
    }

    public String getCntText() {
        return cntText;
    }

    public void setCntText(String cntText) {
        this.cntText = cntText;
    }

    public String getCntFormat() {
        return cntFormat;
    }

    public void setCntFormat(String cntFormat) {
        this.cntFormat = cntFormat;
    }

    public String getNtyTo() {
        return ntyTo;
    }

    public void setNtyTo(String ntyTo) {
        this.ntyTo = ntyTo;
    }

    public String getNtyForse() {
        return ntyForse;
    }

    public void setNtyForse(String ntyForse) {
        this.ntyForse = ntyForse;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public long getNtyLive() {
        return ntyLive;
    }

    public void setNtyLive(long ntyLive) {
        this.ntyLive = ntyLive;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    public long getRetryLimit() {
        return retryLimit;
    }

    public void setRetryLimit(long retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getMnLevel() {
        return mnLevel;
    }

    public void setMnLevel(int mnLevel) {
        this.mnLevel = mnLevel;
    }
}
