/*
 * Holds a RtnMsgBean and a list of PortBean, both created eagerly; there are no setters, so
 * callers fill both through the getters.
 */
package com.minedex.dsgc.svcgen.bean;

import com.minedex.dsgc.common.bean.RtnMsgBean;

import java.util.ArrayList;
import java.util.List;

public class WsdlParseBean {
    /**
     * Package-private, so code in the same package can also replace this object directly.
     */
    RtnMsgBean rmb=new RtnMsgBean();
    private List<PortBean> ports= new ArrayList<PortBean>();

    public List<PortBean> getPorts() {
        return ports;
    }

    public RtnMsgBean getRmb() {
        return rmb;
    }
}
