package com.minedex.dsgc.common.cache.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置缓存项（DSGC_CACHE_REFRESH的一行）：ATTRIBUE1为存储类型，ATTRIBUE2为逗号分隔的检索KEY列，
 * ATTRIBUE3为数据列
 */
public class CCCBean implements Serializable {

    private String crCode;
    private String crName;
    private String crRefreshObject;
    private String attr1;
    private String attr2;
    private String attr3;
    private String attr4;
    private String attr5;

    /**
     * 检索KEY列名列表（ATTRIBUE2）
     */
    public List<String> getSearchKeys() {
        List<String> keys = new ArrayList<String>();
        if (attr2 != null) {
            for (String key : attr2.split(",")) {
                if (key.trim().length() > 0) {
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }

    /**
     * 数据列名（ATTRIBUE3）
     */
    public String getSetValueColumnName() {
        return attr3 == null ? null : attr3.trim();
    }

    public String getCrCode() {
        return crCode;
    }

    public void setCrCode(String crCode) {
        this.crCode = crCode;
    }

    public String getCrName() {
        return crName;
    }

    public void setCrName(String crName) {
        this.crName = crName;
    }

    public String getCrRefreshObject() {
        return crRefreshObject;
    }

    public void setCrRefreshObject(String crRefreshObject) {
        this.crRefreshObject = crRefreshObject;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public String getAttr3() {
        return attr3;
    }

    public void setAttr3(String attr3) {
        this.attr3 = attr3;
    }

    public String getAttr4() {
        return attr4;
    }

    public void setAttr4(String attr4) {
        this.attr4 = attr4;
    }

    public String getAttr5() {
        return attr5;
    }

    public void setAttr5(String attr5) {
        this.attr5 = attr5;
    }
}
