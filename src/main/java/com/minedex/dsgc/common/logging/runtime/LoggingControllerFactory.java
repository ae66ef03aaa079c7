/*
 * Maps a controller code string to a new ThreadController subclass and passes that same code into
 * the controller's constructor. Each call builds a fresh instance, and nothing is cached between
 * calls.
 */
package com.minedex.dsgc.common.logging.runtime;

import com.minedex.dsgc.common.logging.runtime.controller.BizKeyJobController;
import com.minedex.dsgc.common.logging.runtime.controller.MQConsumerController;
import com.minedex.dsgc.common.logging.runtime.controller.ParseLoggingController;
import com.minedex.dsgc.common.logging.runtime.controller.RetryJobController;
import com.minedex.dsgc.common.logging.runtime.controller.UpdInstanceJobController;
import com.minedex.dsgc.common.logging.runtime.controller.UpdOBJobController;
import com.minedex.dsgc.common.process.runtime.ThreadController;

/**
 * The codes accepted by getControllerInstance. Each one selects exactly one controller class, and
 * the chosen controller receives the code as its controllerCode.
 */
public class LoggingControllerFactory {
    public static final String THREAD_CONTROLLER_LOGGING = "TC_LOGGING";
    public static final String THREAD_CONTROLLER_MQ_LOGGING = "TC_MQ_LOGGING";
    public static final String THREAD_CONTROLLER_UPDINSTJOB = "TC_UPDINSTJOB";
    public static final String THREAD_CONTROLLER_UPDOBJOB = "TC_UPDOBJOB";
    public static final String THREAD_CONTROLLER_RETRYJOB = "TC_RETRYJOB";
    public static final String THREAD_CONTROLLER_BIZ_KEY = "TC_BIZKEY_RESOLVER_JOB";

    /**
     * Compares the code against each constant in turn, calling equals on the constant, so a null
     * code matches nothing. Any unknown or null code falls through every branch and returns null,
     * so callers must check the result before using it. For example, "TC_RETRYJOB" yields a
     * RetryJobController, while "tc_retryjob" yields null because the match is case-sensitive.
     */
    public static ThreadController getControllerInstance(String controllerCode) {
        ThreadController controller = null;
        if (THREAD_CONTROLLER_LOGGING.equals(controllerCode)){
            controller = new ParseLoggingController(controllerCode);
        }else if(THREAD_CONTROLLER_MQ_LOGGING.equals(controllerCode)){
            controller = new MQConsumerController(controllerCode);
        }else if(THREAD_CONTROLLER_UPDINSTJOB.equals(controllerCode)){
            controller = new UpdInstanceJobController(controllerCode);
        }
        else if(THREAD_CONTROLLER_UPDOBJOB.equals(controllerCode)){
            controller = new UpdOBJobController(controllerCode);
        }
        else if(THREAD_CONTROLLER_RETRYJOB.equals(controllerCode)){
            controller = new RetryJobController(controllerCode);
        }else if(THREAD_CONTROLLER_BIZ_KEY.equals(controllerCode)){
            controller = new BizKeyJobController(controllerCode);
        }
        return controller;
    }

}
