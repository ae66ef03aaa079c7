/*
 * Carries the outcome of an operation as a status code, "S" for success or "E" for failure, and a
 * message, with an optional extra string and string list. The static initSuccess factories build
 * success results. The error overloads switch an existing instance to failure and replace its
 * message. getRtnCodeIsSuccess is the test callers use to read the outcome.
 */
package com.minedex.dsgc.common.bean;

import com.minedex.dsgc.common.utils.CommonUtils;

import java.util.List;

/**
 * @FileName RtnMsgBean.java
 *
 *
 */
public class RtnMsgBean {

    public static final String RTN_CODE_S = "S";
    public static final String RTN_CODE_E = "E";

    /**
     * Starts as null, so a bean made with the public constructor counts as neither outcome until a
     * code is set, and getRtnCodeIsSuccess returns false for it.
     */
    private String rtnCode = null;
    private String rtnMsg = null;
    private String rtnValue1 = null;
    private List<String> rtnList1 = null;

    public RtnMsgBean() {
        super();
    }

    public static RtnMsgBean initSuccess(){
        RtnMsgBean rmb = new RtnMsgBean();
        rmb.rtnCode = RTN_CODE_S;
        rmb.rtnMsg = "execute successfully!";
        return rmb;
    }

    public static RtnMsgBean initSuccess(String rtnMsg){
        RtnMsgBean rmb = new RtnMsgBean();
        rmb.rtnCode = RTN_CODE_S;
        rmb.rtnMsg = rtnMsg;
        return rmb;
    }


    public void error(){
        this.rtnCode = RTN_CODE_E;
        this.rtnMsg = "failed";
    }

    public void error(String rtnMsg){
        this.rtnCode = RTN_CODE_E;
        this.rtnMsg = rtnMsg;
    }

    public void error(Exception e){
        this.rtnCode = RTN_CODE_E;
        // The message becomes the text that CommonUtils builds from the exception, in place of any
        // earlier message.
        this.rtnMsg = CommonUtils.getExceptionTrackDetailInfo(e);
    }


    /**
     * @return the rtnMsg
     */
    public String getRtnMsg() {
        return rtnMsg;
    }

    /**
     * @param rtnMsg the rtnMsg to set
     */
    public void setRtnMsg(String rtnMsg) {
        this.rtnMsg = rtnMsg;
    }

    /**
     * @return the rtnCode
     */
    public String getRtnCode() {
        return rtnCode;
    }

    /**
     * @param rtnCode the rtnCode to set
     */
    public void setRtnCode(String rtnCode) {
        this.rtnCode = rtnCode;
    }

    /**
     * @return the rtnValue1
     */
    public String getRtnValue1() {
        return rtnValue1;
    }

    /**
     * @param rtnValue1 the rtnValue1 to set
     */
    public void setRtnValue1(String rtnValue1) {
        this.rtnValue1 = rtnValue1;
    }

    /**
     * Only the code changes; the message from an earlier success or error call is kept as it was.
     */
    public void setRtnCodeFailed() {
        this.rtnCode = RTN_CODE_E;
    }

    public void setRtnCodeSuccess() {
        this.rtnCode = RTN_CODE_S;
    }

    /**
     * @return whether the rtnCode is success
     */
    public boolean getRtnCodeIsSuccess() {
        // Putting the constant first means a null code yields false rather than a
        // NullPointerException; any code other than "S", including "E", reads as failure.
        if (RTN_CODE_S.equals(rtnCode)) {
            return true;
        } else {
            return false;
        }
    }

    public List<String> getRtnList1() {
        return rtnList1;
    }

    /**
     * @param rtnList1 the rtnList1 to set
     */
    public void setRtnList1(List<String> rtnList1) {
        this.rtnList1 = rtnList1;
    }

    @Override
    public String toString() {
        // Only the code and message are printed; rtnValue1 and rtnList1 are left out.
        return "====>rtnCode: " + this.rtnCode + "\n====>rtnMsg: " + this.rtnMsg;
    }
}
