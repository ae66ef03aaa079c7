/*
 * Checks that MemQueueServer keeps queued messages across a stop and a restart, in order,
 * including one force-enqueued while stopped. Also checks that a MemQueuePartion still holds a
 * message when its folder under DSGC_CACHE_STORE_DIR cannot be created.
 */
package com.minedex.dsgc.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minedex.dsgc.TestDb;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class MemQueueTest {

    @Test
    void enqueuedMessagesSurviveAStopAndARestartOfTheQueue() throws Exception {
        TestDb.init();
        String queue = "MEMQ_TEST_QUEUE";
        // Deletes the queue's folder first so leftovers from earlier runs are not dequeued.
        FileUtils.deleteDirectory(new File(SystemEnvConstants.DSGC_CACHE_STORE_DIR, queue));
        MemQueueServer.startQueue(queue);
        Thread.sleep(500); // the queue starts its threads in its own thread
        for (String msg : new String[] { "a", "b", "c" }) {
            MemQueueServer.enqueue(queue, msg);
        }
        MemQueueServer.stopQueue(queue);
        MemQueueServer.forceEnqueue(queue, "d"); // after the stop: kept in its own file

        MemQueueServer.startQueue(queue);
        List<Object> got = new ArrayList<>();
        // Dequeues until four messages arrive or 15 seconds pass, sleeping 100 ms whenever the
        // queue returns null.
        for (long end = System.currentTimeMillis() + 15000; got.size() < 4 && System.currentTimeMillis() < end; ) {
            Object msg = MemQueueServer.dequeue(queue);
            if (msg == null) {
                Thread.sleep(100);
            } else {
                got.add(msg);
            }
        }
        MemQueueServer.stopQueue(queue);
        assertEquals(List.of("a", "b", "c", "d"), got);
    }

    @Test
    void aPartionKeepsItsMessagesWhenItsFileCannotBeWrittenOnGoingOffline() throws Exception {
        TestDb.init();
        File blocker = new File(SystemEnvConstants.DSGC_CACHE_STORE_DIR, "MEMQ_TEST_BLOCKED");
        // A plain file with the folder's name stops the folder from being created, so going
        // offline cannot write the partition's file.
        FileUtils.writeStringToFile(blocker, ""); // a plain file where the queue's folder should be
        try {
            MemQueuePartion p = new MemQueuePartion("MEMQ_TEST_BLOCKED", 0);
            p.offer("a");
            p.setOffLine();
            p.setOnline();
            assertEquals("a", p.poll());
        } finally {
            FileUtils.deleteQuietly(blocker);
        }
    }
}
