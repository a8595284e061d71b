package com.renvinor.ui;

import com.renvinor.geometry.VectorElement;

/**
 * Receives map events; an app extends it and sets it on Options. The internal methods count the
 * task pools at work, so the app hears once when background work starts and once when all of it
 * has finished.
 */
public abstract class MapListener {
  /**
   * Guarded by this. The app's callbacks run outside the lock.
   */
  private int busyPools;

  public final void onBackgroundTaskStartedInternal() {
    boolean first;
    synchronized (this) {
      // Only the step from 0 to 1 notifies, so a second pool starting adds no call.
      first = busyPools++ == 0;
    }
    if (first) {
      onBackgroundTasksStarted();
    }
  }

  public final void onBackgroundTaskFinishedInternal() {
    boolean last;
    synchronized (this) {
      // Each finish must pair with an earlier start. Otherwise the count goes negative and the
      // next 0-to-1 step is missed.
      last = --busyPools == 0;
    }
    if (last) {
      onBackgroundTasksFinished();
    }
  }

  /** The first task pool got work. */
  public abstract void onBackgroundTasksStarted();

  /** The last busy task pool ran dry. */
  public abstract void onBackgroundTasksFinished();

  /** An element was clicked at x, y. */
  public abstract void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick);

  /** The map was clicked at x, y where no element is. */
  public abstract void onMapClicked(double x, double y, boolean longClick);

  public abstract void onMapMoved();
}
