package com.minedex.dsgc.mq;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * 定义消息队列连接器接口
 */
public abstract class MQConnector {

    /**
     * 连接服务器 配置队列设置
     */
    public abstract void initConnector() throws IOException, TimeoutException;
}
