/*
 * Maps a controller code to a new offline job instance without loading anything from the database.
 */
package com.minedex.dsgc.ess.entitys;

import com.minedex.dsgc.ess.entitys.mon.CollectJVMInfoEntity;
import com.minedex.dsgc.ess.entitys.mon.CollectPCInfoEntity;

public class OfflineJobEntityFactory {

    /**
     * Returns null for any controller code other than the two listed, including null.
     */
    public static OfflineJobEntity getOfflineJobEntityInstance(String controllerCode){
        OfflineJobEntity res = null;
        if("TC_ESS_OFFLINE_PC_INFO_COLLECTION".equals(controllerCode)){
            res = new CollectPCInfoEntity();
        } else if ("TC_ESS_OFFLINE_JVM_INFO_COLLECTION".equals(controllerCode)){
            res = new CollectJVMInfoEntity();
        }
        return res;
    }

}
