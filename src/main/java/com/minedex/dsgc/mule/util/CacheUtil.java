/*
 * Refreshes one config item in the shared ConfigCacheStore under "dsgc". A result of "1" maps to
 * code S and any other result to E.
 */
package com.minedex.dsgc.mule.util;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;

public class CacheUtil {

    public static void refreshCache(String configItem) {
        String res = "0";
        RtnMsgBean rtnMsgBean = new RtnMsgBean();
        ConfigCacheStore cacheStore = ConfigCacheStore.getInstance();

        try {
            res = cacheStore.refreshSpecifyConfig(configItem, "dsgc");
            if ("1".equals(res)) {
                rtnMsgBean.setRtnCode("S");
            } else {
                rtnMsgBean.setRtnCode("E");
            }
            rtnMsgBean.setRtnMsg(res);
        } catch (Exception e) {
            // An exception is not rethrown; the bean is set to E and the stack trace is printed.
            rtnMsgBean.setRtnCode("E");
            rtnMsgBean.setRtnMsg("操作失败，发生异常，请查看服务器日志！");
            e.printStackTrace();
        }
    }
}
