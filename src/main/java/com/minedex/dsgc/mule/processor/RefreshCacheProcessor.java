/*
 * Refreshes configuration caches in ConfigCacheStore on request and replaces the message payload
 * with an RtnMsgBean describing the outcome. The value ALL for spyCacheItem routes to
 * refreshAllConfigCache, and any other value goes to refreshSpecifyConfig. In both cases user is
 * passed along, and both fields must be non-blank.
 */
package com.minedex.dsgc.mule.processor;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

/**
 * 刷新缓存实现MessageProcessor的类
 */
public class RefreshCacheProcessor implements MessageProcessor {

    /**
     * 要刷新的缓存项，ALL 表示全部
     */
    protected String spyCacheItem;

    /**
     * 提交刷新缓存的用户
     */
    protected String user;

    @Override
    public MuleEvent process(MuleEvent muleEvent) {
        MuleMessage message = muleEvent.getMessage();
        RtnMsgBean rtnMsgBean = new RtnMsgBean();
        // Blank or missing parameters give code E without touching the cache.
        if (spyCacheItem == null || spyCacheItem.trim().length() == 0 || user == null || user.trim()
                .length() == 0) {
            rtnMsgBean.setRtnCode("E");
            rtnMsgBean.setRtnMsg("非法的请求：参数个数不对！");
        } else {
            try {
                String res = "0";
                if ("ALL".equals(this.spyCacheItem)) {
                    res = ConfigCacheStore.getInstance().refreshAllConfigCache(user);
                } else {
                    res = ConfigCacheStore.getInstance().refreshSpecifyConfig(this.spyCacheItem, user);
                }
                // Only a store result of "1" counts as success (code S); any other string gives E.
                // In both cases the raw result becomes the message.
                if ("1".equals(res)) {
                    rtnMsgBean.setRtnCode("S");
                } else {
                    rtnMsgBean.setRtnCode("E");
                }
                rtnMsgBean.setRtnMsg(res);
            } catch (Exception e) {
                // An exception gives E with a fixed message; its details go only to the stack
                // trace.
                rtnMsgBean.setRtnCode("E");
                rtnMsgBean.setRtnMsg("操作失败，发生异常，请查看服务器日志！");
                e.printStackTrace();
            }
        }
        // The payload is replaced in every branch, so the original request payload is not passed
        // on.
        message.setPayload(rtnMsgBean);
        muleEvent.setMessage(message);

        return muleEvent;
    }

    public String getSpyCacheItem() {
        return spyCacheItem;
    }

    public void setSpyCacheItem(String spyCacheItem) {
        this.spyCacheItem = spyCacheItem;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
