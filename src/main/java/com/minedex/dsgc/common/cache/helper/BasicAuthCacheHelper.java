/*
 * Looks up the value stored for a user name under column UN of the BAISC_AUTH_CONFIG cache entry,
 * and returns null for a null name.
 */
package com.minedex.dsgc.common.cache.helper;

import com.minedex.dsgc.common.cache.store.ConfigCacheStore;

public class BasicAuthCacheHelper {
    public static String getBasicAuthPD(String un) throws Exception{
        if(un!=null){
            return ConfigCacheStore.getInstance().getConfigColumnValue("BAISC_AUTH_CONFIG", "UN", un);  //访问凭证从配置cache中获取
        }
        return null;
    }

}
