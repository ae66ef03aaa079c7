/*
 * Maps a controller code to a new ThreadController: the value of TC_NTY_JOB builds a
 * SendNtyJobController and TC_MY_NTY_JOB builds a MyNtyRuleJobController, each given that same
 * code, while any other code, including null, yields null.
 */
package com.minedex.dsgc.nty.runtime.controller;

import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.nty.runtime.controller.impl.MyNtyRuleJobController;
import com.minedex.dsgc.nty.runtime.controller.impl.SendNtyJobController;

public class NtyControllerFactory {
    /**
     * Callers must pass the string value, which differs from the constant's name;
     * NtyHandlerFactory checks this same constant to choose a handler.
     */
    public static final String TC_NTY_JOB = "TC_SEND_NTY_JOB";
    public static final String TC_MY_NTY_JOB = "TC_MY_NTY_JOB";
    public static ThreadController getControllerInstance(String controllerCode){
        ThreadController controller = null;
        if (TC_NTY_JOB.equals(controllerCode)){
            controller = new SendNtyJobController(controllerCode);
        }else if (TC_MY_NTY_JOB.equals(controllerCode)){
            controller = new MyNtyRuleJobController(controllerCode);
        }
        return controller;
    }

}
