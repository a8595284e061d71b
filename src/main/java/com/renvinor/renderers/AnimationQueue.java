/*
 * Queues timed camera animations (pan of the focus point, and rotation, zoom and tilt) and drives
 * them into the MapRenderer passed in. add reads the renderer's current value as the start,
 * replaces any queued animation of the same type and asks for a redraw. update runs once per
 * frame: it maps wall-clock progress through an accelerate-decelerate curve, pushes the
 * interpolated value back through the renderer's update methods and drops finished entries. flush
 * jumps every queued animation to its end. All queue access is synchronized on the instance, so
 * add and update may come from different threads.
 */
package com.renvinor.renderers;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.renvinor.components.MapPos;
import com.renvinor.components.Vector;
import com.renvinor.log.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class AnimationQueue {
	public static final int PAN_ANIMATION = 0;
	public static final int ROTATE_ANIMATION = 1;
	public static final int ZOOM_ANIMATION = 2;
	public static final int TILT_ANIMATION = 3;

	/**
	 * Because add drops older entries of the same type, the list holds at most one animation per
	 * type.
	 */
	private final List<Animation> queue = new LinkedList<Animation>();
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private final MapRenderer mapRenderer;

	public AnimationQueue(MapRenderer mapRenderer) {
		this.mapRenderer = mapRenderer;
	}

	public synchronized void add(int type, int durationMs, float value) {
		Animation animation = new Animation(type, durationMs, value);

		// Replace existing animations of same type
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext();) {
			Animation curAnimation = it.next();
			if (type != curAnimation.type) {
				continue;
			}

			// Both rate and the quotient below come from the new animation. With 500 ms and a
			// 90-unit change, rate is 0.18 per ms and the result comes back to about 500, capped
			// at 1000. If the start equals value, the 0/0 quotient is NaN, which casts to 0 and
			// clamps to 1 ms.
			float rate = (animation.endValue - animation.startValue)
					/ durationMs;
			int newDurationMs = Math.max(1, Math.min(durationMs * 2,
					(int) ((value - animation.startValue) / rate)));
			animation = new Animation(type, newDurationMs, value);

			// The start was read from the renderer, which already reflects the partly applied
			// older animation, so dropping that entry continues from where the camera is now.
			it.remove();
		}

		queue.add(animation);
		mapRenderer.requestRenderView();
	}

	public synchronized void add(int type, int durationMs, MapPos pos) {
		Animation animation = new Animation(type, durationMs, pos);

		// Replace existing animations of same type
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext();) {
			Animation curAnimation = it.next();
			if (type != curAnimation.type) {
				continue;
			}

			// Same duration rule as the float overload, using 2D distances between positions in
			// place of value differences; z is ignored.
			Vector totalDelta = new Vector(animation.endPos.x
					- animation.startPos.x, animation.endPos.y
					- animation.startPos.y, 0);
			Vector deltaToSkip = new Vector(pos.x - animation.startPos.x,
					pos.y - animation.startPos.y, 0);
			float rate = (float) totalDelta.getLength2D() / durationMs;
			int newDurationMs = Math.max(1, Math.min(durationMs * 2,
					(int) ((float) deltaToSkip.getLength2D() / rate)));
			animation = new Animation(type, newDurationMs, pos);

			it.remove();
		}

		queue.add(animation);
		mapRenderer.requestRenderView();
	}

	public synchronized void remove(int type) {
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext();) {
			if (type == it.next().type) {
				it.remove();
			}
		}
	}

	public synchronized void update() {
		long curTime = System.currentTimeMillis();
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext();) {
			Animation animation = it.next();

			// Progress comes from wall-clock time, so a late frame jumps ahead instead of slowing
			// the animation; min(1, …) stops it overshooting the end value.
			float progress = (float) (curTime - animation.startTime) / (animation.endTime - animation.startTime);
			animation.apply(interpolator.getInterpolation(Math.min(1, progress)));

			// Removal comes after apply, so the first frame past endTime applies the exact end
			// value (interpolation of 1) before the entry disappears.
			if (curTime > animation.endTime) {
				it.remove();
			}
		}

		// Each update that leaves entries queued requests another frame, which keeps update being
		// called until the queue drains.
		if (!queue.isEmpty()) {
			mapRenderer.requestRenderView();
		}
	}

	public synchronized void flush() {
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext();) {
			// Applies the end value at once instead of waiting out the remaining time.
			it.next().apply(1);
			it.remove();
		}
	}

	/**
	 * One animation snapshot: the start is read from the renderer at construction and the end is
	 * given by the caller. Scalar types use startValue/endValue and pan uses startPos/endPos.
	 */
	public class Animation {
		public final int type;
		public final long startTime;
		public final long endTime;
		public final float startValue;
		public final float endValue;
		public final MapPos startPos;
		public final MapPos endPos;
		
		public Animation(int type, int durationMs, float value) {
			float curValue = 0;
			switch (type) {
			case ROTATE_ANIMATION:
				curValue = mapRenderer.getRotation();
				// Takes the shorter way round. From 350 to 10 the gap is 340, so the start becomes
				// -10 and the rotation covers 20 degrees instead of 340.
				if (Math.abs(value - curValue) > 180) {
					if (value > curValue) {
						curValue += 360;
					} else {
						curValue -= 360;
					}
				}
				break;
				
			case TILT_ANIMATION:
				curValue = mapRenderer.getTilt();
				break;
				
			case ZOOM_ANIMATION:
				curValue = mapRenderer.getZoom();
				break;

			// Pan and unknown types keep the start at 0 here; apply never reads their value
			// through interpolateValue.
			default:
				Log.debug("AnimationQueue: unsupported animation type " + type);
				break;
			}

			this.type = type;
			this.startTime = System.currentTimeMillis();
			this.endTime = startTime + durationMs;
			this.startValue = curValue;
			this.endValue = value;
			this.startPos = null;
			this.endPos = null;
		}

		public Animation(int type, int durationMs, MapPos pos) {
			MapPos startPos = null;
			switch (type) {
			case PAN_ANIMATION: {
				startPos = mapRenderer.getFocusPoint();
			}
				break;

			default:
				Log.debug("AnimationQueue: unsupported animation type " + type);
				// Using pos as the start keeps startPos non-null, so interpolatePos has two
				// positions even for types that apply ignores.
				startPos = pos;
				break;
			}

			this.type = type;
			this.startTime = System.currentTimeMillis();
			this.endTime = startTime + durationMs;
			this.startValue = 0;
			this.endValue = 0;
			this.startPos = startPos;
			this.endPos = pos;
		}

		public float interpolateValue(float normalizedTime) {
			return startValue + (endValue - startValue) * normalizedTime;
		}

		/**
		 * Interpolates linearly on all three axes, though apply passes only x and y on.
		 */
		public MapPos interpolatePos(float normalizedTime) {
			double nt = normalizedTime;
			return new MapPos(startPos.x + (endPos.x - startPos.x) * nt,
					startPos.y + (endPos.y - startPos.y) * nt, startPos.z
							+ (endPos.z - startPos.z) * nt);
		}

		/**
		 * Types other than the four constants fall through with no effect.
		 */
		public void apply(float normalizedTime) {
			switch (type) {
			case PAN_ANIMATION: {
				MapPos pos = interpolatePos(normalizedTime);
				mapRenderer.updateFocusPoint(pos.x, pos.y);
			}
				break;

			case ROTATE_ANIMATION:
				mapRenderer.updateRotation(interpolateValue(normalizedTime));
				break;

			case TILT_ANIMATION:
				mapRenderer.updateTilt(interpolateValue(normalizedTime));
				break;

			case ZOOM_ANIMATION:
				mapRenderer.updateZoom(interpolateValue(normalizedTime));
				break;
			}
		}
	}
}
