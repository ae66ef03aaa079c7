/*
 * Plain holder for one DSGC_CONTROLLER_CFG row, filled field by field by
 * ControllerCacheUtils.loadControllerCfgFromDB and read back through its getters.
 */
package com.minedex.dsgc.common.process.runtime;

/**
 * controller的配置信息
 */
public  class  ControllerCfgBean {

    private  String ctlrCode = null;

    private  String  ctlrName = null;

    /**
     * Returned by getMaxLimit as the sub-thread cap and written into the statistics log.
     */
    private int stLimit;

    /**
     * Returned by getBatchLimit; ThreadController passes it to getTaskList as the largest batch to
     * load.
     */
    private int taskLimit;

    /**
     * Taken from ST_TIMEOUT without unit conversion; the default it replaces is 30000 ms.
     */
    private long  stTimeout;

    private boolean forceWait;

    /**
     * Milliseconds that ThreadController waits on its lock after an empty or force-wait batch.
     */
    private long  sleepTime;


    public String getCtlrCode() {
        return ctlrCode;
    }

    public void setCtlrCode(String ctlrCode) {
        this.ctlrCode = ctlrCode;
    }

    public String getCtlrName() {
        return ctlrName;
    }

    public void setCtlrName(String ctlrName) {
        this.ctlrName = ctlrName;
    }

    public int getStLimit() {
        return stLimit;
    }

    public void setStLimit(int stLimit) {
        this.stLimit = stLimit;
    }

    public int getTaskLimit() {
        return taskLimit;
    }

    public void setTaskLimit(int taskLimit) {
        this.taskLimit = taskLimit;
    }

    public long getStTimeout() {
        return stTimeout;
    }

    public void setStTimeout(long stTimeout) {
        this.stTimeout = stTimeout;
    }

    public boolean isForceWait() {
        return forceWait;
    }

    public void setForceWait(boolean forceWait) {
        this.forceWait = forceWait;
    }

    public long getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }
}
