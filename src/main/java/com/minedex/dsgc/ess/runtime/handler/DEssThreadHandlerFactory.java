/*
 * Picks which ThreadHandler runs a scheduled job from the controller code alone, and passes the
 * caller's lock, thread limit and task object unchanged to that handler's constructor, together
 * with a freshly generated thread id.
 */
package com.minedex.dsgc.ess.runtime.handler;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.ess.runtime.handler.impl.DEssCommonHandler;
import com.minedex.dsgc.ess.runtime.handler.impl.TimerServiceEssHandler;

import java.util.UUID;

/**
 * @ClassName DEssThreadHandlerFactory
 * @Description 创建调度任务的Handler的工厂类
 */
public class DEssThreadHandlerFactory {


    /**
     * 获取调度任务的实例.
     *
     * @param controllerCode 调度任务所属的线程管理器
     * @param lock           线程锁的对象
     * @return 系统线程类
     */
    public static ThreadHandler getHandlerInstance(String controllerCode, Object lock,
                                                   ThreadLimitUtils curThreadLimit, Object taskObj) {


        ThreadHandler handler = null;
        // Each call makes a new random UUID, so every handler built here carries its own thread
        // id.
        String threadUUID = UUID.randomUUID().toString();
        // Putting the literal first keeps a null controllerCode from throwing; null or any other
        // code gets the common handler.
        if ("TC_ESS_TIMER_SERVICE".equals(controllerCode)) {
            handler = new TimerServiceEssHandler(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
        } else {
            handler = new DEssCommonHandler(controllerCode, lock, curThreadLimit, taskObj, threadUUID);

        }
        return handler;
    }

}
