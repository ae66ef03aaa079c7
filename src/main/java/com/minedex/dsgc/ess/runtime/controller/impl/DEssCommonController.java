/*
 * Common controller for scheduled jobs. It loads up to batchLimit job keys for its controller code
 * from the database and builds a handler for each through DEssThreadHandlerFactory, passing the
 * same code.
 */
package com.minedex.dsgc.ess.runtime.controller.impl;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.ess.bean.DEssKeyBean;
import com.minedex.dsgc.ess.entitys.DEssJobEntity;
import com.minedex.dsgc.ess.runtime.handler.DEssThreadHandlerFactory;

import java.sql.Connection;

/**
 * @program: 定时任务基本控制器
 **/
public class DEssCommonController extends ThreadController{
    /**
     * 构造方法
     *
     * @param controllerCode 控制器编码
     */
    public DEssCommonController(String controllerCode) {
        super(controllerCode);
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        // The handler type is chosen by the factory from this controller's code, not by the task
        // object.
        return DEssThreadHandlerFactory.getHandlerInstance(controllerCode,lock,curThreadLimit,taskObj);
    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        Connection loggingConn = null;
        // If loading throws, this preallocated array of batchLimit null entries is returned
        // instead of the loaded keys.
        DEssKeyBean[] taskArray = new DEssKeyBean[batchLimit];

        try {
            loggingConn = DSUtils.getDSGCDBConnect();
            // The connection is used only for reading in loadEntityList and is always closed in
            // the finally block.
            loggingConn.setAutoCommit(false);
            taskArray = DEssJobEntity.loadEntityList(loggingConn,controllerCode, batchLimit);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DSUtils.close(loggingConn);
        }
        return taskArray;
    }

    /**
     * Leftover tasks need no cleanup here, so this is a no-op.
     */
    @Override
    public void cleanRemainedTask() {

    }
}
