/*
 * Runs an offline job with no setup step: each handerRun looks up the job entity by the controller
 * code alone, ignores the task object, and executes the entity if one is found.
 */
package com.minedex.dsgc.ess.runtime.handler.impl;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.ess.entitys.OfflineJobEntity;
import com.minedex.dsgc.ess.entitys.OfflineJobEntityFactory;

/**
 * @ClassName OfflineJobHandler
 * @Description 执行离线任务的Handler
 */
public class OfflineJobHandler extends ThreadHandler{

    public OfflineJobHandler(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj, String threadUUID) {
        super(controllerCode, lock, curThreadLimit, taskObj, threadUUID);
    }

    @Override
    protected void initHander() {
    }

    @Override
    protected void handerRun() {

        OfflineJobEntity oje = OfflineJobEntityFactory.getOfflineJobEntityInstance(controllerCode);
        // If no entity matches the code, the run does nothing.
        if(oje!=null) {
            oje.executeEntity();
        }

    }
}
