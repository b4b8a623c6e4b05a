/*
 * Tests NetworkTaskQueue under Robolectric with tasks that block on a latch, so the test decides
 * when each one may finish. Each test adds tasks and waits until the shared started list reaches a
 * given size. It then opens latches in turn and checks the order in which run was entered. The
 * queue is released after every test.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;

import com.brisato.lib.Keymaps;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskQueueTest {
    private final NetworkTaskQueue queue = new NetworkTaskQueue(RuntimeEnvironment.getApplication(), null, null);
    /**
     * Task threads write this list and the test thread reads it, hence a copy-on-write list. Its
     * order is the order in which tasks entered run.
     */
    private final List<String> started = new CopyOnWriteArrayList<String>();

    /** A task that runs until it is let go, then ends as a request that worked. */
    private class HeldTask extends NetworkTask {
        final CountDownLatch letGo = new CountDownLatch(1);

        HeldTask(String token) {
            super(11, "http://127.0.0.1:1/", token);
        }

        @Override
        public void run() {
            started.add(token);
            try {
                letGo.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread's owner can still see it. The task
                // still falls through to end.
                Thread.currentThread().interrupt();
            }
            end(0);
        }
    }

    @After
    public void release() {
        queue.release();
    }

    @Test
    public void tasksRunOneAtATimeInOrderAndRepeatsAreRefused() throws Exception {
        HeldTask a = new HeldTask("a");
        HeldTask b = new HeldTask("b");
        queue.addTask(a, false);
        queue.addTask(b, false);
        // A second task with token "a", added with true. The assertions expect it never to run, so
        // started ends as a then b.
        queue.addTask(new HeldTask("a"), true);
        Keymaps.await(() -> started.size() == 1);
        // The sleep gives any second task time to start wrongly, so the assertion shows that b
        // waits while a is still held.
        Thread.sleep(100);
        assertEquals(Arrays.asList("a"), started);
        a.letGo.countDown();
        Keymaps.await(() -> started.size() == 2);
        b.letGo.countDown();
        Thread.sleep(100);
        assertEquals(Arrays.asList("a", "b"), started);
    }

    @Test
    public void cancellingTheRunningHeadStartsTheNext() throws Exception {
        HeldTask a = new HeldTask("a");
        HeldTask b = new HeldTask("b");
        queue.addTask(a, false);
        queue.addTask(b, false);
        Keymaps.await(() -> started.size() == 1);
        // a is still blocked in run here. The test expects b to start without a calling end, and
        // expects a's state to read -2 right after.
        queue.cancelTask(a);
        Keymaps.await(() -> started.size() == 2);
        assertEquals(-2, a.state);
        // Lets a's run return so its thread is not left blocked. The sleep and assertion then
        // check that this late end starts no further task.
        a.letGo.countDown();
        Thread.sleep(100);
        assertEquals(Arrays.asList("a", "b"), started);
        b.letGo.countDown();
    }
}
