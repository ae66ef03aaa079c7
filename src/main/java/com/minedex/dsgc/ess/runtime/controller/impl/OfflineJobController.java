/*
 * Controller for offline jobs. It supplies a single placeholder task each time the task list loads
 * and gives every handler its own fresh UUID.
 */
package com.minedex.dsgc.ess.runtime.controller.impl;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.ess.runtime.handler.impl.OfflineJobHandler;

import java.util.UUID;

/**
 * @program: 离线任务控制器
 **/
public class OfflineJobController extends ThreadController{
    /**
     * 构造方法
     *
     * @param controllerCode 控制器编码
     */
    public OfflineJobController(String controllerCode) {
        super(controllerCode);
    }

    @Override
    protected void loadTaskList() {
        // Resetting idx and putting one "task1" entry in taskArray means each load yields exactly
        // one task, whatever the batch limit.
        idx=0;
        taskArray=new String[1];
        taskArray[0]="task1";

    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        // Always empty; the task for this controller comes from loadTaskList above.
        return new Object[0];
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        // A new UUID per handler, so two runs never share an identifier.
        String uuid= UUID.randomUUID().toString();
        return new OfflineJobHandler(controllerCode,lock,curThreadLimit,taskObj,uuid);
    }

    @Override
    public void cleanRemainedTask() {

    }
}
