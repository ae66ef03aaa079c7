/*
 * Mutable request holder that pairs a user-list string, an integer agent id and a Msg, with no
 * checks; agent_id stays 0 until it is set.
 */
package com.minedex.dsgc.ystar.nty.bean;

public class ReqStr {

    private String userid_list;
    private int agent_id;
    private Msg msg;

    public Msg getMsg() {
        return msg;
    }

    public void setMsg(Msg msg) {
        this.msg = msg;
    }

    /**
     * The parameter name differs from the field, but the value is stored in userid_list.
     */
    public void setUserid_list(String toUser) {
        this.userid_list = toUser;
    }

    public void setAgent_id(int agent_id) {
        this.agent_id = agent_id;
    }

    public String getUserid_list() {
        return userid_list;
    }

    public int getAgent_id() {
        return agent_id;
    }
}
