/*
 * Controls rule jobs. getTaskList loads up to one batch of rule tasks on a connection it opens and
 * closes itself, and getHandlerInstance wraps each task in a MyNtyRuleJobHandler with a fresh
 * random UUID.
 */
package com.minedex.dsgc.nty.runtime.controller.impl;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.nty.entities.mynty.MyNtyRuleEntity;
import com.minedex.dsgc.nty.runtime.handler.impl.MyNtyRuleJobHandler;

import java.sql.Connection;
import java.util.UUID;

public class MyNtyRuleJobController extends ThreadController {

    public MyNtyRuleJobController(String controllerCode) {
        super(controllerCode);
    }

    @Override
    public void cleanRemainedTask() {
    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        Connection conn = null;
        // Only 0 is replaced, by 10; any other value, negative included, is passed through
        // unchanged.
        batchLimit = batchLimit ==0?10:batchLimit;
        // This array is returned only if loading throws, so the caller then gets batchLimit null
        // slots instead of an exception.
        Object[] taskList = new Object[batchLimit];
        try {
            conn = DSUtils.getDSGCDBConnect();
            taskList = MyNtyRuleEntity.loadMyNtyRuleTasks(conn,batchLimit);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The connection is closed whether loading succeeds or fails, so no connection
            // outlives this call.
            DSUtils.close(conn);
        }
        return taskList;
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        // Each handler gets its own UUID, so two handlers never share an id even when they are
        // built for the same controller.
        return new MyNtyRuleJobHandler(controllerCode,lock,curThreadLimit,taskObj, UUID.randomUUID().toString());
    }
}
