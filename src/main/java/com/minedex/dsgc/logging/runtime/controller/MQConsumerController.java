/*
 * Keeps a pool of long-lived MQConsumer objects in the inherited taskArray instead of fetching
 * batches. loadTaskList builds, grows or shrinks the pool to match the cached max limit for the
 * controller code, and the base run loop then walks the pool through idx. A slot is handed to an
 * MQConsumerHandler only while its consumer is neither handling nor flagged to close. Stopping, a
 * zero limit or any load error releases the consumers.
 */
package com.minedex.dsgc.logging.runtime.controller;

import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.logging.runtime.handler.MQConsumerHandler;
import com.minedex.dsgc.mq.MQConsumer;
import com.minedex.dsgc.mq.MQConsumerFactory;

import java.util.UUID;

public class MQConsumerController extends ThreadController {

    public MQConsumerController(String controllerCode) {
        super(controllerCode);
    }


    @Override
    protected void loadTaskList(){
        try{
            // The pool counts as new when the array is missing, empty, or its first slot is not an
            // MQConsumer, as with the lone null slot left after a failure.
            boolean isFirst=false;
            if(taskArray==null||taskArray.length==0){
                isFirst=true;
            }else{
                if(taskArray.length>0){
                    if(taskArray[0]==null||!(taskArray[0] instanceof MQConsumer)){
                        isFirst=true;
                    }
                }
            }
            // The limit is the number of consumers wanted; zero is kept as one null slot so that
            // index 0 stays readable.
            int stLimit=ControllerCacheUtils.getMaxLimit(controllerCode);

            if(isFirst){
                if(stLimit==0){
                    taskArray=new Object[1];
                    taskArray[0]=null;
                }else{
                    taskArray=new Object[stLimit];
                    for(int i=0;i<stLimit;i++){
                        // Each consumer gets its slot index as a string id, so slots 0, 1 and 2
                        // get "0", "1" and "2".
                        taskArray[i]= MQConsumerFactory.createMQConsumer(controllerCode, i +"");
                    }
                }
            }else{
                if(stLimit==0){
                    for(int k=0;k<taskArray.length;k++){
                        relaseObj(taskArray[k]);
                    }
                    taskArray=new Object[1];
                    taskArray[0]=null;
                }else if(stLimit<taskArray.length){
                    Object[] tempTask=new Object[stLimit];
                    for(int i=0;i<stLimit;i++){
                        tempTask[i]=taskArray[i];
                    }
                    for(int j=stLimit;j<taskArray.length;j++){
                        relaseObj(taskArray[j]);
                    }
                    taskArray=tempTask;
                }else if(stLimit>taskArray.length){
                    Object[] tempTask=new Object[stLimit];
                    for(int i=0;i<taskArray.length;i++){
                        tempTask[i]=taskArray[i];
                    }
                    int oldLen=taskArray.length;
                    taskArray=tempTask;
                    // Growing from 3 to 5 keeps slots 0 to 2 and creates ids "3" and "4".
                    // taskArray already points at the new array here, so if a creation fails, the
                    // catch releases both the kept and the new consumers.
                    for(int j=oldLen;j<stLimit;j++){
                        tempTask[j]=MQConsumerFactory.createMQConsumer(controllerCode, j +"");
                    }
                }
            }

            // Resets the cursor so the run loop starts again from slot 0 after every reload.
            idx=0;
        }catch (Exception ex){
            ex.printStackTrace();
            // On any failure every consumer is released and the pool drops to one null slot, which
            // the run check treats as nothing to run.
            if(taskArray!=null){
                for(int k=0;k<taskArray.length;k++){
                    relaseObj(taskArray[k]);
                }
            }
            taskArray=new Object[1];
            taskArray[0]=null;
        }
    }





    /**
     * Errors while closing are printed and swallowed, so one bad consumer cannot stop the loops
     * that release the rest.
     */
    private void relaseObj(Object obj){
        try{
            if(obj!=null && obj instanceof MQConsumer){
                MQConsumer toCloseEntity =(MQConsumer) obj;
                toCloseEntity.relaseConsumer();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected Object[] getTaskList(int batchLimit) {
        // Returns nothing, because the work units are the pooled consumers rather than fetched
        // rows.
        return new Object[0];
    }


    @Override
    protected boolean taskVaildedToRun() {
        boolean res=false;
        Object obj=taskArray[idx];
        if(obj!=null && obj instanceof MQConsumer){
            MQConsumer consumer=(MQConsumer)obj;
            if(!consumer.isHanding&&!consumer.flagToClose){
                res=true;
            }else{
                res=false;
            }
        }
        return res;
    }

    @Override
    protected ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object taskObj) {
        return new MQConsumerHandler(controllerCode,lock,curThreadLimit,taskObj, UUID.randomUUID().toString());
    }

    @Override
    protected void stoped() {
        for(int i=0;i<taskArray.length;i++){
            relaseObj(taskArray[i]);
        }
        taskArray=new Object[1];
    }

    @Override
    public void cleanRemainedTask() {
        return;
    }

}
