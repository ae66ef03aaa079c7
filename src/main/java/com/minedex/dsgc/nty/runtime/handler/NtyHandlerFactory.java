/*
 * Builds a handler for a controller code. Each call makes a fresh random thread UUID. Only the
 * TC_NTY_JOB code yields a SendNtyJobHandler; every other code, including TC_MY_NTY_JOB, returns
 * null.
 */
package com.minedex.dsgc.nty.runtime.handler;

import com.minedex.dsgc.common.process.runtime.ThreadHandler;
import com.minedex.dsgc.common.process.runtime.ThreadLimitUtils;
import com.minedex.dsgc.nty.runtime.controller.NtyControllerFactory;
import com.minedex.dsgc.nty.runtime.handler.impl.SendNtyJobHandler;

import java.util.UUID;

public class NtyHandlerFactory {
    public static ThreadHandler getHandlerInstance(String controllerCode, Object lock, ThreadLimitUtils curThreadLimit, Object taskObj){
        ThreadHandler  handler = null;
        // The UUID is generated even when no handler is created.
        String threadUUID = UUID.randomUUID().toString();
        if (NtyControllerFactory.TC_NTY_JOB.equals(controllerCode)){
            handler = new SendNtyJobHandler(controllerCode,lock,curThreadLimit,taskObj,threadUUID);
        }
        return handler;
    }
}
