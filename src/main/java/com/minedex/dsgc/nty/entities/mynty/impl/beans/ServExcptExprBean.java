/*
 * Holds one filter rule for service exception notices: an XPath predicate, the reference id it is
 * grouped under, and a notice level, with plain accessors only.
 */
package com.minedex.dsgc.nty.entities.mynty.impl.beans;

/**
 * 服务异常通知的过滤条件：DSGC_MN_SERVICES 关联 DSGC_MN_SERVEXCPT_RULEEXPR 的一行.<br/>
 */
public class ServExcptExprBean {
    /**
     * XPath 谓词，作用于 ServExceptionInstBean 组装的参数文档.
     */
    private String filterExpr;
    /**
     * 过滤条件的引用ID（SEE_ID），订阅与告警计数都按它归集.
     */
    private String exprRefId;
    /**
     * A primitive int, so a level that was never set reads as 0.
     */
    private int mnLevel;

    public String getFilterExpr() {
        return filterExpr;
    }

    public void setFilterExpr(String filterExpr) {
        this.filterExpr = filterExpr;
    }

    public String getExprRefId() {
        return exprRefId;
    }

    public void setExprRefId(String exprRefId) {
        this.exprRefId = exprRefId;
    }

    public int getMnLevel() {
        return mnLevel;
    }

    public void setMnLevel(int mnLevel) {
        this.mnLevel = mnLevel;
    }
}
