/*
 * Minimal offline job that prints the current epoch milliseconds to standard output and reports
 * success.
 */
package com.minedex.dsgc.ess.entitys.mon;

import com.minedex.dsgc.ess.entitys.OfflineJobEntity;

public class Tster extends OfflineJobEntity {
    @Override
    protected boolean exeSchedulingJob() throws Exception {
        System.out.println("job执行："+System.currentTimeMillis());

        return true;
    }
}
