/*
 * Maps a controller code to a ThreadController implementation. An exact timer-service code wins
 * first, then the offline prefix, and everything else, including null, falls back to the common
 * controller.
 */
package com.minedex.dsgc.ess.runtime.controller;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.ess.runtime.controller.impl.DEssCommonController;
import com.minedex.dsgc.ess.runtime.controller.impl.OfflineJobController;
import com.minedex.dsgc.ess.runtime.controller.impl.TimerServiceEssController;

public class DEssThreadControllerFactory {

    public static final String THREAD_CONTROLLER_TIMER_SERVICE="TC_ESS_TIMER_SERVICE";
    public static final String OFFLINE_JOB_PREFIX="TC_ESS_OFFLINE_";

    public static ThreadController getControllerInstance(String controllerCode){
        ThreadController controller=null;
        // Calling equals on the constant tolerates null, and the prefix branch checks for null
        // itself. So null reaches DEssCommonController, and "TC_ESS_OFFLINE_A" reaches
        // OfflineJobController.
        if (THREAD_CONTROLLER_TIMER_SERVICE.equals(controllerCode)){
            controller=new TimerServiceEssController(controllerCode);
        }else if (controllerCode!=null&&controllerCode.startsWith(OFFLINE_JOB_PREFIX)){
            //离线任务
            controller=new OfflineJobController(controllerCode);
        }else{
            //常规任务处理
            controller=new DEssCommonController(controllerCode);
        }
        return controller;
    }
}
