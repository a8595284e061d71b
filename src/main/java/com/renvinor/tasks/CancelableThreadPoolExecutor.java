package com.renvinor.tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool whose overflow tasks wait in a priority-ordered pending list instead of being
 * rejected. Pending and queued tasks can be cancelled by tag, and a status handler hears when the
 * pool gets work and when it runs dry.
 */
public class CancelableThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Receives the pool's transitions between idle and busy.
	 */
	public interface StatusHandler {
		void onActivated();
		void onDeactivated();
	}

	/**
	 * A task that names the tag cancelWithTags matches; other tasks are their own tag.
	 */
	public interface Tagged {
		Object getTag();
	}

	/** A submitted task with its priority. */
	private static class Entry implements Runnable {
		final Runnable task;
		final int priority;

		Entry(Runnable task, int priority) {
			this.task = task;
			this.priority = priority;
		}

		Object tag() {
			// A task that is not Tagged is cancelled only by listing the task object itself.
			return task instanceof Tagged ? ((Tagged) task).getTag() : task;
		}

		@Override
		public void run() {
			task.run();
		}
	}

	/** Rejection policy that keeps overflow tasks, highest priority first (FIFO within a priority). */
	private static class PendingTasks implements RejectedExecutionHandler {
		final List<Entry> list = new ArrayList<Entry>();

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			// The cast assumes every rejected task came through execute(Runnable, int), which
			// wraps it in an Entry.
			Entry entry = (Entry) r;
			// This is the executor's own lock, the one guarding work and fillQueue. The pending
			// list is only touched under it.
			synchronized (executor) {
				int i = 0;
				// Stepping past equal priorities keeps arrival order. With 5, 3 pending, a new 3
				// goes after the old 3.
				while (i < list.size() && list.get(i).priority >= entry.priority) {
					i++;
				}
				// Priority orders only this list. Tasks already in the work queue run in the
				// queue's own order.
				list.add(i, entry);
				// The queue may have emptied meanwhile, with no task left to end and hand this on
				((CancelableThreadPoolExecutor) executor).fillQueue();
			}
		}
	}

	private final PendingTasks pending;
	/**
	 * Volatile so pool threads see a handler set elsewhere. Each use reads it once into a local.
	 */
	private volatile StatusHandler statusHandler;
	/** Tasks accepted and not yet finished or cancelled (running, queued or pending). */
	private int work;

	public CancelableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, new PendingTasks());
		// The handler is only made inside the super call, so it is read back here to keep a typed
		// reference.
		pending = (PendingTasks) getRejectedExecutionHandler();
	}

	public void setStatusHandler(StatusHandler statusHandler) {
		this.statusHandler = statusHandler;
	}

	/**
	 * Runs the task, or keeps it pending while the workers and the queue are busy. Never throws on
	 * a full pool.
	 */
	public void execute(Runnable task, int priority) {
		boolean activated;
		synchronized (this) {
			// Counted before submitting, so a task that finishes at once cannot drive work below
			// zero.
			activated = work++ == 0;
		}
		// Announced before submitting, so the matching onDeactivated cannot come first
		StatusHandler handler = statusHandler;
		if (activated && handler != null) {
			handler.onActivated();
		}
		// On a full pool, ThreadPoolExecutor hands the Entry to PendingTasks instead of throwing.
		execute(new Entry(task, priority));
	}

	/**
	 * Drops the pending and queued (not yet started) tasks whose tag is in the list.
	 */
	public void cancelWithTags(List<?> tags) {
		boolean deactivated;
		synchronized (this) {
			// Kept so deactivation is reported only when this call took work from above zero to
			// zero.
			int before = work;
			for (Iterator<Entry> it = pending.list.iterator(); it.hasNext();) {
				if (tags.contains(it.next().tag())) {
					it.remove();
					work--;
				}
			}
			BlockingQueue<Runnable> queue = getQueue();
			for (Runnable r : queue) {
				// Work drops only if the removal succeeds. A task a worker took first runs and is
				// counted down in afterExecute.
				if (r instanceof Entry && tags.contains(((Entry) r).tag()) && queue.remove(r)) {
					work--;
				}
			}
			// Cancelled queued tasks free room for pending ones.
			fillQueue();
			deactivated = before > 0 && work == 0;
		}
		notifyDeactivated(deactivated);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// Tasks that bypassed execute(Runnable, int) were never counted, so they must not count
		// down.
		if (!(r instanceof Entry)) {
			return;
		}
		boolean deactivated;
		synchronized (this) {
			// Also reached when the task threw (t non-null), so work still returns to zero.
			deactivated = --work == 0;
			fillQueue();
		}
		// Runs outside the lock, so a handler that submits or cancels tasks does not run while
		// holding it.
		notifyDeactivated(deactivated);
	}

	/** Hands pending tasks to the work queue while it has room. Call with the lock held. */
	private void fillQueue() {
		// Takes from the head, the highest priority, and stops at the first refused offer, which
		// keeps the order.
		while (!pending.list.isEmpty() && getQueue().offer(pending.list.get(0))) {
			pending.list.remove(0);
		}
	}

	private void notifyDeactivated(boolean deactivated) {
		StatusHandler handler = statusHandler;
		if (deactivated && handler != null) {
			handler.onDeactivated();
		}
	}
}
