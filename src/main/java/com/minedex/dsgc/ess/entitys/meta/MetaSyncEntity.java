/*
 * Scheduled job that deploys metadata for the job's begin and end time window and turns the
 * returned message bean into the job's success flag.
 */
package com.minedex.dsgc.ess.entitys.meta;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.ess.entitys.DEssJobEntity;
import com.minedex.dsgc.svcgen.meta.MetaDataDeploy;

import java.sql.Connection;

public class MetaSyncEntity extends DEssJobEntity {
    @Override
    protected boolean exeSchedulingJob(Connection exeSJConn) throws Exception {
        MetaDataDeploy md=new MetaDataDeploy();
        RtnMsgBean rtn=md.deployMetaData(dessBeginTimeInMills,dessEndTimeInMills);
        if(rtn.getRtnCodeIsSuccess()){
            return true;
        }else {
            // On failure, the bean's message is recorded as the job error before returning false,
            // so the failing result carries a reason.
            setSjobErrMsg(rtn.getRtnMsg());
            return false;
        }
    }
}
