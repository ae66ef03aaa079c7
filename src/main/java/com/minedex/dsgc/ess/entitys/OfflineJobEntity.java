/*
 * Base for jobs without a job row; executeEntity turns any exception from the job into a printed
 * trace and false.
 */
package com.minedex.dsgc.ess.entitys;

public abstract class OfflineJobEntity {

    protected abstract boolean exeSchedulingJob() throws Exception;

    public boolean executeEntity(){
        try {
            return exeSchedulingJob();
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
