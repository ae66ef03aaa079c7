/*
 * Keeps a pool of KafkaConsumerEntity tasks whose size follows the controller's configured
 * maximum, instead of fetching a new batch on each load. loadTaskList rebuilds, shrinks or grows
 * taskArray and keeps the existing entities where it can. relaseObj closes consumers that drop out
 * of the pool, or only flags them when a handler is still working on them. getHandlerInstance
 * pairs each entity with an MQConsumerHandler, and stoped releases the whole pool.
 */
package com.minedex.dsgc.common.logging.runtime.controller;

import com.minedex.dsgc.common.logging.entitys.KafkaConsumerEntity;
import com.minedex.dsgc.common.logging.runtime.handler.MQConsumerHandler;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;

import java.util.UUID;

/**
 * 拉取消息——消费的控制器
 */
public class MQConsumerController extends ThreadController {

    public MQConsumerController(String controllerCode) {
        super(controllerCode);
    }

    /**
     * Chooses between a full rebuild and a resize of the existing pool. A rebuild happens when the
     * array is null or empty, or when its first slot is not a KafkaConsumerEntity, which is the
     * state that stoped and the error path below leave behind.
     */
    @Override
    protected void loadTaskList() {
        try{
            boolean isFirst = false;
            if (taskArray == null || taskArray.length == 0 ){
                isFirst = true;
            }else{
                if (taskArray.length > 0){
                    if (taskArray[0] == null || !(taskArray[0] instanceof KafkaConsumerEntity)){
                        isFirst = true;
                    }
                }
            }
            // Target pool size. Each entity is built with its slot index. Shrinking from 5 to 3
            // keeps slots 0 to 2 and releases slots 3 and 4. Growing from 3 to 5 keeps slots 0 to
            // 2 and creates entities for indexes 3 and 4. An equal size leaves the array
            // untouched.
            int stLimit = ControllerCacheUtils.getMaxLimit(controllerCode);
            if (isFirst){
                taskArray = new Object[stLimit];
                for (int i = 0; i <  stLimit; i++) {
                    taskArray[i] = new KafkaConsumerEntity(i);
                }
            }else{
                if (stLimit < taskArray.length){
                    Object[] tempTask = new Object[stLimit];
                    for (int i = 0; i < stLimit; i++) {
                        tempTask[i] = taskArray[i];
                    }
                    for (int j = stLimit; j < taskArray.length; j++) {
                        relaseObj(taskArray[j]);
                    }
                    taskArray = tempTask;
                }else if(stLimit > taskArray.length){
                    Object[] tempTask =  new Object[stLimit];
                    for (int i = 0; i < taskArray.length; i++) {
                        tempTask[i] = taskArray[i];
                    }
                    int oldLen = taskArray.length;
                    taskArray = tempTask;
                    for (int j = oldLen; j < stLimit; j++) {
                        tempTask[j] = new KafkaConsumerEntity(j);
                    }
                }
            }
            // Resets the inherited idx to 0 after each successful load, including a shrink, where
            // an older value could exceed the new array length.
            idx = 0;
        }catch (Exception e){
            e.printStackTrace();
            // On failure releases every entity and leaves a one-slot array holding null, which
            // forces a full rebuild on the next load.
            if (taskArray != null) {
                for (int k = 0; k < taskArray.length; k++) {
                    relaseObj(taskArray[k]);
                }
            }
            taskArray = new Object[1];
            taskArray[0] = null;
        }
    }
    /**
     * Ignores null and anything that is not a KafkaConsumerEntity. The check and the update run
     * under the entity's own lockObj. An idle entity is flagged and closed at once, while one
     * marked isHanding is only flagged and is not closed here.
     */
    private void relaseObj(Object obj){
        if (obj != null && (obj instanceof KafkaConsumerEntity)){
            KafkaConsumerEntity toCloseEntity = (KafkaConsumerEntity)obj;
            synchronized (toCloseEntity.lockObj) {
                if (toCloseEntity.isHanding) {
                    toCloseEntity.flagToClose = true;
                } else {
                    toCloseEntity.flagToClose = true;
                    toCloseEntity.closeConsumer();
                }
            }
        }
    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        //本类重写了loadTaskList，所以此处不需要实现该方法
        return new Object[0];
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        return new MQConsumerHandler(controllerCode,lock,curThreadLimit,taskObj,UUID.randomUUID().toString());
    }

    /**
     * Releases every pooled consumer, then leaves a one-slot array whose only element is null, so
     * the next loadTaskList treats the pool as new and rebuilds it.
     */
    @Override
    protected void stoped() {
        //清除所有consumer
        for (int i = 0; i < taskArray.length; i++) {
            relaseObj(taskArray[i]);
        }
        taskArray= new Object[1];
    }
}
