/*
 * Base class for senders; doSend returns SEND_SUCCESSED or SEND_FAILED, and SENDER_INIT_SUCCESS is
 * read once at class load.
 */
package com.minedex.dsgc.mq;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

/**
 * 消息发送器抽象类
 * 
 *
 */
public abstract class MQSender{
	public final static int SEND_SUCCESSED = 1;
	public final static int SEND_FAILED = 0;
	
	public static boolean SENDER_INIT_SUCCESS = SystemEnvConstants.SENDER_INIT_SUCCESS;

	public abstract int doSend(String message);

}
