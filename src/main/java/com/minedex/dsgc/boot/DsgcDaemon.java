package com.minedex.dsgc.boot;

import com.minedex.dsgc.common.process.ExecuteProcess;
import com.minedex.dsgc.common.process.runtime.ControllerCacheUtils;
import com.minedex.dsgc.common.process.runtime.ProcessAliveInfo;
import com.minedex.dsgc.common.process.runtime.ThreadController;
import com.minedex.dsgc.ess.runtime.controller.DEssThreadControllerFactory;
import com.minedex.dsgc.logging.runtime.LoggingControllerFactory;
import com.minedex.dsgc.mq.MemQueueServer;
import com.minedex.dsgc.nty.runtime.controller.NtyControllerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * DSGC后台进程的启动类：为DSGC_CONTROLLER_CFG中的每个控制器编码创建控制器，清理残留任务，
 * 登记到ProcessAliveInfo.processMap后启动；启动前先启动日志解析用的内存队列；运行期间每隔TC_PROCESS_ALIVE_WAIT_TIME
 * 刷新控制器配置；JVM关闭时在CLEAN_ALL_PROCESS_TIME_LIMIT内停止全部控制器，再停止内存队列（队列内容备份到文件）。
 */
public class DsgcDaemon {

    public static void main(String[] args) throws Exception {
        start(ControllerCacheUtils.CTLR_CFG_CACHE.keySet());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop();
            MemQueueServer.stopMQServer();
            try {
                MemQueueServer.stopQueue(MemQueueServer.DAG_LOG_QUEUE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "DSGC_DAEMON_STOP"));
        while (true) {
            Thread.sleep(ProcessAliveInfo.TC_PROCESS_ALIVE_WAIT_TIME);
            ControllerCacheUtils.refreshControllerCfgFromDB();
        }
    }

    /**
     * 创建并登记全部控制器后再逐个启动，运行中的控制器读取processMap时它已不再变化。
     * 内存队列（INST_RES、RPT_LOG、BIZ_KEY及DAG_LOG）未启动时先启动。
     */
    public static synchronized void start(Collection<String> controllerCodes) {
        if (MemQueueServer.queueMap.get(MemQueueServer.DAG_LOG_QUEUE) == null) {
            MemQueueServer.startMQServer();
            MemQueueServer.startQueue(MemQueueServer.DAG_LOG_QUEUE);
        }
        List<ThreadController> controllers = new ArrayList<>();
        for (String code : controllerCodes) {
            ThreadController controller = getControllerInstance(code);
            controller.cleanRemainedTask();
            controller.setName(code);
            ProcessAliveInfo.processMap.put(code, controller);
            controllers.add(controller);
        }
        for (ThreadController controller : controllers) {
            controller.start();
        }
    }

    /**
     * 按 Nty、Logging、ESS 的顺序询问工厂，前两者不认识的编码返回null；ESS工厂兜底，总有控制器。
     */
    static ThreadController getControllerInstance(String controllerCode) {
        ThreadController controller = NtyControllerFactory.getControllerInstance(controllerCode);
        if (controller == null) controller = LoggingControllerFactory.getControllerInstance(controllerCode);
        if (controller == null) controller = DEssThreadControllerFactory.getControllerInstance(controllerCode);
        return controller;
    }

    /**
     * 先通知全部控制器停止，再在CLEAN_ALL_PROCESS_TIME_LIMIT内等待它们及其子线程结束，然后注销。
     * （不用stopProcessWithWait：它会再次置“停止中”，覆盖已停止控制器的状态。）
     */
    public static synchronized void stop() {
        for (ExecuteProcess process : ProcessAliveInfo.processMap.values()) {
            process.stopProcess();
        }
        long deadline = System.currentTimeMillis() + ProcessAliveInfo.CLEAN_ALL_PROCESS_TIME_LIMIT;
        try {
            for (ExecuteProcess process : ProcessAliveInfo.processMap.values()) {
                while (!process.waitingProcessStop() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(200);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ProcessAliveInfo.processMap.clear();
    }
}
