package com.renvinor.tasks;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the low priority daemon threads of a task pool, named after the pool and numbered.
 */
public class TaskPoolThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public TaskPoolThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Numbering starts at 1, so a factory named pool makes pool1, pool2 and so on.
		Thread thread = new Thread(r, name + count.incrementAndGet());
		// Daemon threads do not keep the JVM running once the other threads end.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	}
}
