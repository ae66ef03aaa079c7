/*
 * Holds one public int result flag, extHandleRes, which starts at zero.
 */
package com.minedex.dsgc.osb.rpt.bean;

/**
 * 扩展平台  处理响应结果
 *
 */
public class HandleRes {
    public int extHandleRes = 0;
}
