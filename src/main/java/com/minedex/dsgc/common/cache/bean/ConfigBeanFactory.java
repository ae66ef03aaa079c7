/*
 * Maps a store type to a new cache for the config code: "single_row_map", "single_col_set" and
 * "simple_map" select their classes, and any other value, null included, yields a TableCache.
 */
package com.minedex.dsgc.common.cache.bean;

/**
 * @FileName ConfigBeanFactory.java
 *
 *
 */
public class ConfigBeanFactory {

    /**
     * @return
     */
    public static ConfigBean createConfigBeanObject(String storeType, String configCode) throws Exception {
        if ("single_row_map".equals(storeType)) {
            return new SingleRowMapCache(configCode);
        } else if ("single_col_set".equals(storeType)) {
            return new SingleColSetCache(configCode);
        } else if ("simple_map".equals(storeType)) {
            return new MapCache(configCode);
        } else {
            return new TableCache(configCode);
        }
    }
}
