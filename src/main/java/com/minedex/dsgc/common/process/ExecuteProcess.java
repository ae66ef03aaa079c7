/*
 * Base class for long-running background threads that share a status of stopped, running or
 * stopping, and a monitor object called lock. Stopping is cooperative. stopProcess sets the status
 * to stopping and notifies one waiter on lock, so a subclass loop blocked there wakes and rechecks
 * the status. stopProcessWithWait then polls the subclass's waitingProcessStop until it reports
 * true or the time budget runs out.
 */
package com.minedex.dsgc.common.process;

/**
 * 后台进程统一进程执行模型。
 */


public abstract class ExecuteProcess extends Thread {
    /**
     * 后台进程名
     */
    protected String controllerCode = null;

    /**
     * 进程状态:0 停止, 1运行， 2停止中
     */
    protected int stat = 0;

    protected final Object lock = new Object();

    /**
     * 进程成功停止
     */
    public static final int STAT_STOPED = 0;
    /**
     * 进程运行中
     */
    public static final int STAT_RUNNING = 1;
    /**
     * 进程停止中
     */
    public static final int STAT_STOPING = 2;

    /**
     * 获取当前状态
     * @return
     */
    public int getStat() {
        return stat;
    }

    /**
     * 设置当前状态
     * @param stat
     */
    public void setStat(int stat) {
        this.stat = stat;
    }

    /**
     * 停止进程执行
     */
    public void stopProcess() {
        // The status is written before the notify, so the thread that wakes sees stopping when it
        // rechecks its loop condition.
        this.stat = STAT_STOPING;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * 判断进程是否已经停止
     *
     * @return boolean
     */
    public abstract boolean waitingProcessStop();

    /**
     * 等待停止进程
     *
     * @param waitTimeInMillis 要等待的时间
     * @return false：等待超时，进程未能停止 true:进程已经停止
     */
    public boolean stopProcessWithWait(long waitTimeInMillis) {
        boolean closed = false;
        try {
            stopProcess();
            Object waitLock = new Object();
            // With a budget of zero or less, nothing is polled and false is returned, although the
            // stop request has still been sent. Otherwise the loop checks about every 500 ms, so a
            // 2000 ms budget gives roughly five checks.
            if (waitTimeInMillis > 0) {
                long startWait = System.currentTimeMillis();
                while (!closed) {
                    closed = waitingProcessStop();
                    if (closed || System.currentTimeMillis() - startWait >= waitTimeInMillis) {
                        break;
                    } else {
                        synchronized (waitLock) {
                            waitLock.wait(500);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return closed;
    }

    public abstract void cleanRemainedTask();


}
