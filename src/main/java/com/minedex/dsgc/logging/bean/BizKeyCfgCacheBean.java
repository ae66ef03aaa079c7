/*
 * Declares only a ten-second lifetime constant and a long initialised to zero.
 */
package com.minedex.dsgc.logging.bean;

public class BizKeyCfgCacheBean {

	private static final long MAX_LIVE_TIME = 10*1000;
	private long ckt = 0;
	
	

}
