/*
 * Runs a low-priority background thread that recomputes which elements of each vector layer are
 * visible. addTask keeps one pending entry per layer with the earliest requested due time. run
 * collects all due layers and snapshots the camera from the renderer under its general lock. It
 * then cancels queued pool work tagged with those layers and calls calculateVisibleElements with
 * the ground-plane envelope of the view frustum. Requests are ignored until startTasks, and
 * exitThread ends the loop after the current pass.
 */
package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Vector;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.utils.Const;
import com.renvinor.utils.GeomUtils;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VectorCullThread extends Thread {
	private static final float VECTOR_FRUSTUM_COEF = 2.0f;

	private volatile boolean started;
	private volatile boolean stop;
	private final MapRenderer mapRenderer; 
	private final CancelableThreadPoolExecutor vectorTaskPool;
	
	/**
	 * Camera snapshot written by updateCameraState and read by computeFrustumEnvelope and
	 * cullLayers, all on this thread.
	 */
	private CameraState camera;
	private MapPos cameraPos;
	private MapPos focusPoint;
	private Vector upVector;
	private double near, far;
	private float aspect;
	
	/**
	 * Scratch vectors reused by each call of computeFrustumEnvelope; they carry no meaning between
	 * calls.
	 */
	private MutableVector dirVector = new MutableVector();
	private MutableVector newUpVector = new MutableVector();
	private MutableVector rightVector = new MutableVector();
	private MutableMapPos farCenter = new MutableMapPos();
	private MutableMapPos farCorner = new MutableMapPos();
	private MutableMapPos bottomLeft = new MutableMapPos();
	private MutableMapPos topRight = new MutableMapPos();
	/**
	 * Index 0 holds the near-plane scaled vector and index 1 the far-plane one.
	 */
	private MutableVector[] dirVectors = new MutableVector[] {
		new MutableVector(),
		new MutableVector()
	};
	private MutableVector[] upVectors = new MutableVector[] {
		new MutableVector(),
		new MutableVector()
	};
	private MutableVector[] rightVectors = new MutableVector[] {
		new MutableVector(),
		new MutableVector()
	};

	private List<LayerTask> layerTasks = new LinkedList<LayerTask>();
	/**
	 * Set by addTask under the lock, cleared by the task scan, so a request made between the scan
	 * and the wait is not slept through.
	 */
	private boolean tasksChanged;
	
	private static class LayerTask {
		final VectorLayer<?> layer;
		long time;
		LayerTask(VectorLayer<?> layer, long time) {
			this.layer = layer;
			this.time = time;
		}
	}
	
	public VectorCullThread(MapRenderer mapRenderer, Components components) {
		this.mapRenderer = mapRenderer;
		this.vectorTaskPool = components.vectorTaskPool;
		setPriority(Thread.MIN_PRIORITY);
		start();
	}
	
	public void startTasks() {
		synchronized (this) {
			started = true;
			notify();
		}
	}
	
	public boolean isEmptyTaskList() {
		synchronized (this) {
			return layerTasks.isEmpty();
		}
	}

	
	public void addTask(VectorLayer<?> vectorLayer, int delay) {
		long time = System.currentTimeMillis() + delay;
		
		synchronized (this) {
			if (!started) {
				return;
			}
			
			// A layer that is already queued keeps its single entry, and the entry's time only
			// moves earlier.
			for (LayerTask task : layerTasks) {
				if (task.layer == vectorLayer) {
					task.time = Math.min(task.time, time);
					tasksChanged = true;
					notify();
					return;
				}
			}
			layerTasks.add(new LayerTask(vectorLayer, time));
			tasksChanged = true;
			notify();
		}
	}

	public void run() {
		List<VectorLayer<?>> vectorLayers = new ArrayList<VectorLayer<?>>();
		while (!stop) {
			long currentTime = System.currentTimeMillis();
			
			// Find next task
			vectorLayers.clear();
			long nextDelay = Long.MAX_VALUE;
			synchronized (this) {
				tasksChanged = false;
				Iterator<LayerTask> iter = layerTasks.iterator();
				while (iter.hasNext()) {
					LayerTask task = iter.next();
					// Due tasks (within 1 ms) are removed and collected; nextDelay becomes the
					// shortest remaining delay in ms, not an absolute time.
					if (task.time <= currentTime + 1) {
						vectorLayers.add(task.layer);
						iter.remove();
					} else {
						nextDelay = Math.min(nextDelay, task.time - currentTime);
					}
				}
			}
			
			// When layers are due, they all share one camera snapshot for this pass, and pool work
			// still tagged with them is cancelled before culling.
			if (vectorLayers.isEmpty()) {
				// No tasks, sleep until new task or stop
				synchronized (this) {
					// Zero makes the wait last until a notify, which is used when nothing is
					// queued; otherwise the thread sleeps for the shortest remaining delay.
					long sleepTime = nextDelay == Long.MAX_VALUE ? 0 : nextDelay;
					try {
						if (!tasksChanged && !stop) {
							wait(sleepTime);
						}
					}
					catch (InterruptedException e) { }
				}
			} else {
				// Update camera data
				updateCameraState();
				
				// Cancel current tasks for those layers
				vectorTaskPool.cancelWithTags(vectorLayers);
				
				// Execute vector cull tasks
				cullLayers(vectorLayers);
			}
		}
	}
	
	public void exitThread() {
		synchronized (this) {
			stop = true;
			notify();
		}
	}
	
	private void updateCameraState() {
		// Wait for general update to finish
		mapRenderer.setGeneralLock(true);
		// Holding the general lock makes the values read below come from one consistent camera
		// update; the finally block releases it even if a getter throws.
		try {
			// Retrieve camera data
			cameraPos = mapRenderer.getCameraPos();
			focusPoint = mapRenderer.getFocusPoint();
			upVector = mapRenderer.getUpVector();
			near = mapRenderer.getNearPlane(cameraPos.z);
			far = mapRenderer.getFarPlane(cameraPos.z);
			aspect = mapRenderer.getAspectRatio();
			camera = mapRenderer.getCameraState();
		}
		finally {
			mapRenderer.setGeneralLock(false);
		}
	}
	
	private Envelope computeFrustumEnvelope() {
		// Half extents of the near and far frustum rectangles. Each width is its height times the
		// aspect ratio, so an aspect of 1.5 makes each half width 1.5 times its half height.
		double halfHeightNear = Const.HALF_FOV_COS_Y * near;
		double halfWidthNear = halfHeightNear * aspect;
		double halfHeightFar = Const.HALF_FOV_COS_Y * far;
		double halfWidthFar = halfHeightFar * aspect;

		// Find envelope for camera frustum
		bottomLeft.setCoords(500000, 500000);
		topRight.setCoords(-500000, -500000);
		// Builds an orthonormal camera basis. dir points from the camera to the focus point, right
		// is the cross product of up and dir, and the corrected up is the cross product of right
		// and dir, each normalised.
		dirVector.setCoords(focusPoint.x - cameraPos.x, focusPoint.y - cameraPos.y, focusPoint.z - cameraPos.z);
		dirVector.normalize3D();
		dirVectors[0].setCoords(dirVector.x * near, dirVector.y * near, dirVector.z * near);
		dirVectors[1].setCoords(dirVector.x * far, dirVector.y * far, dirVector.z * far);
		rightVector.setCoords(
			upVector.y * dirVector.z - upVector.z * dirVector.y,
			upVector.z * dirVector.x - upVector.x * dirVector.z,
			upVector.x * dirVector.y - upVector.y * dirVector.x
		);
		rightVector.normalize3D();
		rightVectors[0].setCoords(rightVector.x * halfWidthNear, rightVector.y * halfWidthNear, rightVector.z * halfWidthNear);
		rightVectors[1].setCoords(rightVector.x * halfWidthFar, rightVector.y * halfWidthFar, rightVector.z * halfWidthFar);
		newUpVector.setCoords(
			rightVector.y * dirVector.z - rightVector.z * dirVector.y,
			rightVector.z * dirVector.x - rightVector.x * dirVector.z,
			rightVector.x * dirVector.y - rightVector.y * dirVector.x
			);
		newUpVector.normalize3D();
		upVectors[0].setCoords(newUpVector.x * halfHeightNear, newUpVector.y * halfHeightNear, newUpVector.z * halfHeightNear);
		upVectors[1].setCoords(newUpVector.x * halfHeightFar, newUpVector.y * halfHeightFar, newUpVector.z * halfHeightFar);


		MutableMapPos corner1 = new MutableMapPos();
		MutableMapPos corner2 = new MutableMapPos();
		List<MapPos> groundPoints = new ArrayList<MapPos>(12);

		// Walks the 12 edges of the frustum box. In a corner index, bit 0 picks the right sign,
		// bit 1 the up sign, and bit 2 near (0) or far (1). axis = i >> 2 chooses the bit that
		// varies along the edge, and the two low bits of i fill the other two. For i = 9, axis is
		// 2, cornerIndex1 is 1 and cornerIndex2 is 5, which joins the near and far left-top
		// corners.
		for (int i = 0; i < 12; i++) {
			// Find points in frustum bounding box
			int axis = (i >> 2) & 3;
			int cornerIndex1 = ((i & 1) << (4 - axis >> 2)) | ((i & 2) << (5 - axis >> 2));
			int cornerIndex2 = (1 << axis) | cornerIndex1;
			
			// k picks the near (0) or far (1) scaled vectors from bit 2 of the corner index.
			int k = cornerIndex1 >> 2;
			corner1.setCoords(cameraPos);
			corner1.add(dirVectors[k]);
			if ((cornerIndex1 & 1) != 0) {
				corner1.subtract(rightVectors[k]);
			} else {
				corner1.add(rightVectors[k]);
			}
			if ((cornerIndex1 & 2) != 0) {
				corner1.subtract(upVectors[k]);
			} else {
				corner1.add(upVectors[k]);
			}

			k = cornerIndex2 >> 2;
			corner2.setCoords(cameraPos);
			corner2.add(dirVectors[k]);
			if ((cornerIndex2 & 1) != 0) {
				corner2.subtract(rightVectors[k]);
			} else {
				corner2.add(rightVectors[k]);
			}
			if ((cornerIndex2 & 2) != 0) {
				corner2.subtract(upVectors[k]);
			} else {
				corner2.add(upVectors[k]);
			}

			// If line crosses z=0 plane, store this point
			double dz = corner2.z - corner1.z;
			// An edge parallel to the ground plane has no single crossing with z = 0 and is
			// skipped.
			if (dz == 0) {
				continue;
			}
			
			// t is where the edge meets z = 0, as a fraction of the way from corner1. Values
			// outside 0..1 put the crossing beyond the edge. For z values 4 and -2, dz is -6 and t
			// is 4/6.
			double t = -corner1.z / dz;
			if (t < 0 || t > 1) {
				continue;
			}
			
			groundPoints.add(new MapPos(corner1.x + t * (corner2.x - corner1.x), corner1.y + t * (corner2.y - corner1.y), 0));
		}

		// The visible map area is the convex hull of the ground crossings, and its bounding
		// envelope is what the layers are culled against.
		MapPos[] hull = GeomUtils.calculateConvexHull(groundPoints.toArray(new MapPos[groundPoints.size()]));
		return new Envelope(hull);
	}
	
	private void cullLayers(List<VectorLayer<?>> vectorLayers) {
		Envelope frustumEnvelope = computeFrustumEnvelope();
		VectorLayer.CullState cullState = new VectorLayer.CullState(frustumEnvelope, camera);
		for (VectorLayer<?> layer : vectorLayers) {
			// Layers that are not visible are skipped, so their visible elements are left
			// unchanged.
			if (!layer.isVisible()) {
				continue;
			}

			layer.calculateVisibleElements(cullState);
		}
	}
	
}
