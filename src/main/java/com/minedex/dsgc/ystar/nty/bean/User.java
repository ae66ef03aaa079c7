/*
 * One user's notification settings joined with the user's contact details, as a plain mutable
 * bean. Mail and name have setters but no getters, so outside code sees them only through
 * toString. The other fields are readable and are matched by callers according to their field
 * comments.
 */
package com.minedex.dsgc.ystar.nty.bean;

/**
 * 用户的通知推送配置：DSGC_USER_NTY_CFG 关联 DSGC_USER 的一行.
 */
public class User {

    private String userMail;
    private String userName;
    private String userPhone;
    /**
     * 接收的监控等级，包含匹配.
     */
    private String mnlevel;
    /**
     * 接收的通知来源，包含匹配.
     */
    private String ntySour;
    /**
     * 通知方式，例如 MAIL,SMS,QYWX,DD.
     */
    private String mnWay;

    /**
     * No getter exists for userMail; its value is readable only through toString.
     */
    public void setUserMail(String userMail) {
        this.userMail = userMail;
    }

    /**
     * No getter exists for userName; its value is readable only through toString.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getMnlevel() {
        return mnlevel;
    }

    public void setMnlevel(String mnlevel) {
        this.mnlevel = mnlevel;
    }

    public String getNtySour() {
        return ntySour;
    }

    public void setNtySour(String ntySour) {
        this.ntySour = ntySour;
    }

    public String getMnWay() {
        return mnWay;
    }

    public void setMnWay(String mnWay) {
        this.mnWay = mnWay;
    }

    /**
     * Includes every field, including the two that have no getters, and prints unset ones as null.
     */
    @Override
    public String toString() {
        return "User{userName='" + userName + "', userMail='" + userMail + "', userPhone='" + userPhone
                + "', mnlevel='" + mnlevel + "', ntySour='" + ntySour + "', mnWay='" + mnWay + "'}";
    }
}
