/*
 * Tests the raster and vector task pools held by Components. One test checks that tasks waiting
 * behind a blocked worker run from highest priority down, and that cancelling a tag drops its
 * tasks. The other checks that the map listener hears one start and one finish across both pools.
 * Tasks append to a shared log, a CountDownLatch holds work back until the queue is set up, and
 * awaitCompleted polls the completed counts before the log is compared.
 */
package com.renvinor.tasks;

import static org.junit.Assert.assertEquals;

import com.renvinor.components.Components;
import com.renvinor.geometry.VectorElement;
import com.renvinor.ui.MapListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskPoolTest {
	private final Components components = new Components();
	/**
	 * Synchronized because pool threads append to it while the test thread reads it.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	/** Logs the background work events. */
	private final MapListener listener = new MapListener() {
		@Override
		public void onBackgroundTasksStarted() {
			log.add("started");
		}

		@Override
		public void onBackgroundTasksFinished() {
			log.add("finished");
		}

		@Override
		public void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick) {
		}

		@Override
		public void onMapClicked(double x, double y, boolean longClick) {
		}

		@Override
		public void onMapMoved() {
		}
	};

	/** A task that logs its name; its tag is cancelWithTags' handle. */
	private class Task implements Runnable, CancelableThreadPoolExecutor.Tagged {
		final String name;
		final Object tag;

		Task(String name, Object tag) {
			this.name = name;
			this.tag = tag;
		}

		@Override
		public Object getTag() {
			return tag;
		}

		@Override
		public void run() {
			log.add(name);
		}
	}

	/** Waits until the pool has finished that many tasks, their afterExecute included. */
	private static void awaitCompleted(CancelableThreadPoolExecutor pool, int tasks) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, then returns without failing, so a
		// timeout shows up as a log mismatch in the following assertEquals.
		for (int i = 0; i < 500 && pool.getCompletedTaskCount() < tasks; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void runsHighestPriorityFirstAndCancelsByTag() throws Exception {
		components.options.setMapListener(listener);
		CancelableThreadPoolExecutor pool = components.rasterTaskPool;
		CountDownLatch release = new CountDownLatch(1);
		pool.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}, 0); // holds the single worker
		pool.execute(new Task("queued", "x"), 0); // fills the queue of one
		pool.execute(new Task("p1", "y"), 1);
		pool.execute(new Task("p3", "y"), 3);
		pool.execute(new Task("p2x", "x"), 2);
		pool.execute(new Task("p2", "y"), 2);
		// Drops "queued" and "p2x", both tagged "x", while the worker is still held.
		pool.cancelWithTags(List.of("x"));
		release.countDown();

		// Expects four completions: the blocker, then p3, p2 and p1.
		awaitCompleted(pool, 4);
		assertEquals(List.of("started", "p3", "p2", "p1", "finished"), log);
	}

	@Test
	public void listenerHearsStartAndFinishOnceForBothPools() throws Exception {
		components.options.setMapListener(listener);
		CountDownLatch release = new CountDownLatch(1);
		Runnable wait = () -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		};
		components.rasterTaskPool.execute(wait, 0);
		components.vectorTaskPool.execute(wait, 0);
		// Both tasks are still held here, so the vector pool's start must not add a second
		// "started".
		assertEquals(List.of("started"), log);
		release.countDown();

		awaitCompleted(components.rasterTaskPool, 1);
		awaitCompleted(components.vectorTaskPool, 1);
		// A single "finished" arrives only once both pools have drained.
		assertEquals(List.of("started", "finished"), log);
	}
}
