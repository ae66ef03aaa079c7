/*
 * Abstract text sender with 1/0 status constants; the init flag is copied from SystemEnvConstants
 * at class load.
 */
package com.minedex.dsgc.common.mq;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

public abstract class MQSender {

    public static final int SEND_SUCCESSED = 1;
    public static final int SEND_FAILED = 0;
    public static boolean SENDER_INIT_SUCCESS = SystemEnvConstants.SENDER_INIT_SUCCESS;

    public abstract int doSend(String content);
}
