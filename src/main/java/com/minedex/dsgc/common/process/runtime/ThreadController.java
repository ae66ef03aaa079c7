/*
 * Dispatcher loop for one controller. It loads a batch of tasks inside a database transaction and
 * starts one child thread per task through a subclass-built ThreadHandler, as long as
 * ThreadLimitUtils reports free capacity. It waits on the inherited lock when the batch is used up
 * or capacity is full. Finishing children and stopProcess both notify that lock. Subclasses supply
 * getTaskList and getHandlerInstance, and may override taskVaildedToRun and stoped. When the
 * status leaves running, the loop calls stoped and marks itself stopped.
 */
package com.minedex.dsgc.common.process.runtime;

import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.process.ExecuteProcess;
import com.minedex.dsgc.common.sql.SQLLoader;
import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * 根据统一的进程运行模型，用于实现具体的控制子线程的后台进程功能。
 */

public abstract class ThreadController extends ExecuteProcess {

    /**
     * 管理当前进程并控制该进程启动的子进程数
     */
    private ThreadLimitUtils curThreadLimit = null;

    /**
     * Next position in taskArray to dispatch, reset to 0 by each loadTaskList; the end of the
     * array or a null slot marks the batch as used up.
     */
    protected int idx = 0;
    protected String ctrlUUID = null;

    /**
     * 存放当前进程待处理的任务，全部处理完毕后需要获取新的要处理的任务
     */
    protected Object[] taskArray = new Object[1];

    /**
     * 每隔2秒输出一次等待进程停止的日志
     */
    private long PRINT_STOP_WAITING_INTERNEL = 2 * 1000;
    /**
     * 上次打印等待停止进程的时间
     */
    private long LAST_PRINT_STOP_WAITING_TIME = 0;

    /**
     * 是否已经成功停止
     */
    private boolean IS_FULL_CLOSED = false;

    /**
     * Each controller gets its own ThreadLimitUtils and random id. controllerCode must be set
     * here, because the inherited field starts null and every cache lookup is keyed on it.
     */
    public ThreadController(String controllerCode) {
        this.controllerCode = controllerCode;
        this.curThreadLimit = new ThreadLimitUtils(controllerCode);
        this.ctrlUUID = UUID.randomUUID().toString();
    }

    /**
     * 进程启动入口。
     */
    @Override
    public void run() {
        controllerStart();
    }

    public void controllerStart() {
        DSGCLogger.infoStartController(controllerCode,ControllerCacheUtils.getMaxLimit(controllerCode) + "");
        setStat(STAT_RUNNING);
        // An initial batch is loaded before the loop so the first pass can dispatch straight away.
        loadTaskList();
        // 分发消息
        while (stat == STAT_RUNNING) {
            // Reread on every pass, so a config refresh takes effect without a restart.
            long wtTmp = ControllerCacheUtils.getControllerSleepTime(controllerCode);
            // 判断是否没有空闲的线程或者没有待处理的数据
            // 满足任一条件时，重新加载数据或等待
            if ((!curThreadLimit.getThreadIsFree())
                    || idx >= taskArray.length || taskArray[idx] == null) {

                boolean isNeedWait = false;
                //待处理的任务全部处理完毕
                if (idx >= taskArray.length || taskArray[idx] == null) {
                    // 重新加载要处理的数据
                    loadTaskList();
                    // 如果loadTaskList没有获取到任务，即代表所有消息处理完毕，即需要等待
                    if (taskArray[0] == null) {
                        // An empty first slot after a reload means there is no work, so the loop
                        // waits even when force wait is off.
                        isNeedWait = true;
                    }

                    //判断如果配置为forcewait或者任务为空，则在抓取一批次数据后一直等
                    //等待时间超过等待上限或者进程被停止，则停止等待
                    if(ControllerCacheUtils.getControllerIsForceWait(controllerCode) || isNeedWait){
                        long startTime = System.currentTimeMillis();
                        // The remaining time is recomputed after every wakeup, so a child's notify
                        // does not end this wait; only a status change or the elapsed time does.
                        // For example, with a 60000 ms sleep and a notify at 20000 ms, it waits
                        // about 40000 ms more.
                        for (long wt = wtTmp; wt>0 && stat == STAT_RUNNING; wt = wtTmp -  (System.currentTimeMillis() - startTime)  ) {
                            //上锁，等待时间，防止一些特殊情况下刚获取到锁就notify，这里进行了双重判断
                            synchronized (lock) {
                                try {
                                    lock.wait(wt);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }
                //循环判断空闲线程当前的数量是否超过了最大配置值
                //数据被处理过后，线程数就会减一，马上就可以开启新的线程，不用继续wait
                if(!curThreadLimit.getThreadIsFree()) {
                    //上锁，等待时间，防止一些特殊情况下刚获取到锁就notify，这里进行了双重判断
                    synchronized (lock) {
                        try {
                            lock.wait(wtTmp);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (taskVaildedToRun()) {
                // 获取一个 ThreadHander
                ThreadHandler handler = getHandlerInstance(lock, curThreadLimit,
                        taskArray[idx]);
                // 根据获取到的 ThreadHander 新建并启动一个子线程
                Thread thread = new Thread(handler);
                //原子操作执行，该线程只是开启其他子线程，并没有涉及到逻辑处理和数据库操作，故持锁时间极小
                //此处加锁是为了保证该操作和notify()具有互斥性，来进一步保证notify不丢失
                synchronized (lock) {
                    // Recorded under the lock that handlers use to decrement, and before the child
                    // starts, so a fast-finishing child cannot decrement before this add.
                    curThreadLimit.addOneThread(handler.getThreadUUID(),taskArray[idx].toString());
                    thread.start();
                }
                // Moves past the dispatched task; a task rejected by taskVaildedToRun is skipped
                // the same way below.
                idx++;
            }else{
                idx++;
            }
        } // 监听器循环结束
        // Reached once the status is no longer running; children still working are not awaited
        // here, and waitingProcessStop tracks them.
        stoped();
        setStat(STAT_STOPED);
        DSGCLogger.warningStopController(controllerCode);
    }

    // 校验当前 taskArray[idx]是否有效可执行
    protected boolean taskVaildedToRun() {
        return true;
    }

    // 加载接下来需要处理的数据
    protected void loadTaskList() {
        int batchLimit = ControllerCacheUtils.getBatchLimit(controllerCode);
        idx = 0;
        // 数据库锁连接
        Connection lockConn = null;
        // sql执行器
        PreparedStatement lockPs = null;
        ResultSet lockRs = null;
        long startTime = System.currentTimeMillis();
        long cost = 0l;
        try {
            // 获取数据库连接以及线程锁
            lockConn = DSUtils.getDSGCDBConnect();
            // Manual commit keeps the lock query's transaction open while getTaskList runs; it is
            // committed only after the tasks are fetched.
            lockConn.setAutoCommit(false);

            lockPs = getControllerLockPreparedStatement(lockConn);
            lockPs.setString(1, controllerCode);
            lockRs = lockPs.executeQuery();

            // 获取要异步处理的任务
            taskArray = getTaskList(batchLimit);
            lockConn.commit();
            cost = System.currentTimeMillis() - startTime;
        } catch (SQLException se) {
            // An SQLException from connecting, the lock query or the commit leaves a one-slot
            // empty batch, so the loop treats it as no work and waits.
            taskArray = new Object[1];
            taskArray[0] = null;
            //获取数据库锁失败
            DSGCLogger.infoControllerGetLockFailed(controllerCode);
            try {
                lockConn.rollback();
            } catch (Exception f) {
                f.printStackTrace();
                return;
            }
            return;
        } catch (Exception e) {
            //获取任务列表失败
            DSGCLogger.error("DSGC_PROCESS",e,"The process " + controllerCode + " get tasklist failed with exception:");
            taskArray = new Object[1];
            taskArray[0] = null;
            try {
                lockConn.rollback();
            } catch (Exception f) {
                f.printStackTrace();
                return;
            }
            return;
        } finally {
            DSUtils.close(lockRs);
            DSUtils.close(lockPs);
            DSUtils.close(lockConn);
            // Runs on every path. cost stays 0 when loading failed, and that 0 is still passed to
            // the statistics.
            curThreadLimit.statisticGetTaskTime(cost);
        }
    }

    /**
     * 根据 batchLimit 获取任务列表，以供单独的子线程处理。
     * @param batchLimit 一次最多加载的待处理Task数。
     */
    protected abstract Object[] getTaskList(int batchLimit);

    /**
     * 返回一个供 run() 内新建子线程使用的处理类，继承于Threadhandle,在getTaskList不为空时供单独线程处理。
     * @param lock  父线程的锁
     * @param curThreadLimit    父线程的ThreadLimitUtils实例
     * @param task  待处理的Task数据
     * @return ThreadHandler 子线程实现处理类
     */
    protected abstract ThreadHandler getHandlerInstance(Object lock, ThreadLimitUtils curThreadLimit, Object task);

    /**
     * 获取存放该process的悲观锁。
     * @param conn 数据库连接
     * @return 获取数据库锁的PreparedStatement
     * @throws SQLException
     */
    private PreparedStatement getControllerLockPreparedStatement(Connection conn) throws SQLException {
        // Statement text comes from SQLLoader under this key; its single parameter is bound to the
        // controller code.
        return conn.prepareStatement(SQLLoader.sql("SQL_GET_DB_LOCK"));
    }


    // 进程停止后执行的内容
    protected void stoped() {

    }

    @Override
    public boolean waitingProcessStop() {
        if (curThreadLimit != null) {
            int size = curThreadLimit.getCurrentRunningThreadCount();
            // Fully stopped only when the dispatch loop has set the status to stopped and no
            // children remain. For example, stopped with 2 children running returns false and logs
            // the count at most every 2 seconds.
            if(size == 0 && 0 == stat){
                if (!IS_FULL_CLOSED) { //防止重复打印
                    DSGCLogger.warningControllerStoped(controllerCode);
                }
                IS_FULL_CLOSED = true;
                return true;
            }
            if ((System.currentTimeMillis() - LAST_PRINT_STOP_WAITING_TIME) >= PRINT_STOP_WAITING_INTERNEL) {
                DSGCLogger.warningControllerStopingStatus(controllerCode, size + "");
                LAST_PRINT_STOP_WAITING_TIME = System.currentTimeMillis();
            }
        } else {
            return true;
        }
        return false;
    }


}
