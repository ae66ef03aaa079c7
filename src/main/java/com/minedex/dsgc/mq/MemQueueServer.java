/*
 * Static registry of named MemQueue instances, and the entry point other code uses to start, stop,
 * enqueue to and dequeue from them by name. Every lookup goes through queueMap. enqueue,
 * forceEnqueue, dequeue and stopQueue throw when the name has no entry, so a queue must be started
 * before use.
 */
package com.minedex.dsgc.mq;

import java.util.HashMap;
import java.util.Map;

public class MemQueueServer {

    /**
     * Plain HashMap shared by all the static methods, with no locking of its own.
     */
    public static Map<String, MemQueue> queueMap = new HashMap<String, MemQueue>();

    public static final String INST_RES_QUEUE = "INST_RES_QUEUE";
    public static final String RPT_LOG_QUEUE = "RPT_LOG_QUEUE";
    public static final String BIZ_KEY_QUEUE = "BIZ_KEY_QUEUE";
    public static final String DAG_LOG_QUEUE = "DAG_LOG_QUEUE";

    @Deprecated
    public static final String INST_QUEUE = "INST_QUEUE";
    @Deprecated
    public static final String INST_OB_QUEUE = "INST_OB_QUEUE";
    @Deprecated
    public static final String OB_QUEUE = "OB_QUEUE";
    @Deprecated
    public static final String OLD_LOGTYPE_QUEUE = "OLD_LOGTYPE_QUEUE";

    public static void startQueue(String queueName) {
        if (queueName == null) {
            return;
        }
        MemQueue queue = queueMap.get(queueName);
        // A queue flagged to close is cleared first; in every case a new queue is started and
        // replaces any entry under that name.
        if (queue != null && queue.flagToClose) {
            queueMap.put(queueName, null);
        }
        MemQueue mq = new MemQueue(queueName);
        mq.start();
        queueMap.put(queueName, mq);

    }

    /**
     * Starts the three active queues; DAG_LOG_QUEUE and the deprecated names are not started here.
     */
    public static void startMQServer() {
        startQueue(INST_RES_QUEUE);
        startQueue(RPT_LOG_QUEUE);
        startQueue(BIZ_KEY_QUEUE);
    }

    public static void stopQueue(String queueName) throws Exception {
        MemQueue queue = queueMap.get(queueName);
        if (queue != null) {
            queue.stopQueue();
        } else {
            throw new Exception("未找到找到队列：" + queueName);
        }
    }

    /**
     * One try covers all three stops, so a failure on one skips the ones after it.
     */
    public static void stopMQServer() {
        try {
            stopQueue(INST_RES_QUEUE);
            stopQueue(RPT_LOG_QUEUE);
            stopQueue(BIZ_KEY_QUEUE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void enqueue(String queueName, Object o) throws Exception {
        MemQueue queue = queueMap.get(queueName);
        if (queue != null) {
            queue.enqueue(o);
        } else {
            throw new Exception("未找到找到队列：" + queueName);
        }

    }

    public static void forceEnqueue(String queueName, Object o) throws Exception {
        MemQueue queue = queueMap.get(queueName);
        if (queue != null) {
            queue.forceEnqueue(o);
        } else {
            throw new Exception("未找到找到队列：" + queueName);
        }

    }

    public static Object dequeue(String queueName) throws Exception {
        MemQueue queue = queueMap.get(queueName);
        if (queue != null) {
            return queue.dequeue();
        } else {
            throw new Exception("未找到找到队列：" + queueName);
        }

    }


}
