package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.Bounds;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Options;
import com.renvinor.components.Range;
import com.renvinor.components.TextureInfo;
import com.renvinor.components.Vector;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.renderers.drawers.GeometryLayerRenderer;
import com.renvinor.renderers.drawers.LayerRenderer;
import com.renvinor.renderers.drawers.PickableRenderer;
import com.renvinor.renderers.drawers.Polygon3DRenderer;
import com.renvinor.renderers.drawers.TextRenderer;
import com.renvinor.renderers.drawers.TileRenderer;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.Style;
import com.renvinor.ui.Label;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.GLUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Utils;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The map's renderer: a perspective camera over the ground plane z = 0 of internal coordinates,
 * the frame steps that draw the layers, and touch, clicks and picking. The camera looks at its
 * focus point from getBestZoom0Distance() / 2^zoom away, turned rotation degrees counterclockwise
 * about z and tilt degrees down from the horizon (90 looks straight down).
 */
public class MapRenderer3DFlat implements MapRenderer {
	/** Internal units of one screen pixel at zoom 0, at the focus. */
	private static final float PIXEL_SIZE0 = 0.006f * 500000;
	/** The near plane as a fraction of the camera's height above the ground. */
	private static final float NEAR_FACTOR = 0.05f;
	/** Texture coordinates of a whole bitmap on the unit quad, rows top-down. */
	private static final float[] FULL_TEX = { 0, 1, 1, 1, 0, 0, 1, 0 };
	/**
	 * Holds the same eight values as FULL_TEX. Every whole cached tile draws with this one buffer,
	 * so nothing may write to it.
	 */
	private static final FloatBuffer FULL_TEX_BUF = putTexCoords(newTexBuf(), 0, 1, 1, 0);
	/**
	 * Milliseconds for the double-tap and two-finger-tap zooms.
	 */
	private static final int ZOOM_DURATION = 300;
	/**
	 * Milliseconds of a setLookAtParams fly-to.
	 */
	private static final int FLY_DURATION = 1000;
	/**
	 * Pixels a finger must move before a touch counts as a move; a release short of it is a tap.
	 */
	private static final float TOUCH_SLOP = 10;
	/**
	 * Pixels at most between the two taps of a double tap.
	 */
	private static final float DOUBLE_TAP_SLOP = 100;
	/**
	 * Degrees of tilt per pixel of a two-finger vertical move: 50 pixels give 10 degrees.
	 */
	private static final float TILT_PER_PIXEL = 0.2f;
	/** Kinetic moves keep the velocity of the last move (per frame of about FRAME_MS) and decay. */
	private static final float FRAME_MS = 16;
	/**
	 * Each frame keeps 90 percent, so after 10 frames about 35 percent of the velocity is left.
	 */
	private static final float KINETIC_DECAY = 0.9f;
	/** A release later than this after the last move starts no kinetic move. */
	private static final int KINETIC_TIMEOUT = 150;
	/**
	 * Text size and padding of the selection label, in bitmap pixels.
	 */
	private static final float LABEL_TEXT_SIZE = 24;
	private static final float LABEL_PADDING = 8;

	protected final Components components;
	protected final Options options;
	protected GLSurfaceView view;
	// Until onSurfaceChanged the camera assumes an 800x480 view
	protected float width = 800, height = 480, widthDiv2 = 400, aspect = width / height;
	/**
	 * Horizontal half field of view, from the vertical one and the aspect ratio.
	 */
	protected float halfFovTanX = aspect * Const.HALF_FOV_TAN_Y;
	protected float halfFovCosXY = (float) Math.cos(Math.atan(halfFovTanX)) * Const.HALF_FOV_COS_Y;
	protected float near, far;
	/**
	 * Set by requestRenderView and cleared at the start of each frame.
	 */
	protected volatile boolean redrawPending;
	protected long frameStartTime;
	protected int lastFrameTime;
	protected volatile VectorElement selectedVectorElement;
	/** The selection this frame draws. */
	protected VectorElement rSelectedVectorElement;

	// Camera; generalLock guards it and its matrices
	protected final MutableMapPos focusPoint = new MutableMapPos();
	protected final MutableMapPos cameraPos = new MutableMapPos();
	protected final MutableVector upVector = new MutableVector();
	protected final ReentrantLock generalLock = new ReentrantLock();
	/** True in a frame whose camera changed since the last one. */
	protected boolean matricesChanged;
	protected final double[] modelviewMatrixDbl = new double[16];
	protected final float[] modelviewMatrix = new float[16];
	protected final double[] localMVMatrixDbl = new double[16];
	protected final double[] localMVOrigin = new double[4];
	protected final double[] localMVDelta = new double[4];
	protected final float[] localMVMatrix = new float[16];
	protected final float[] projectionMatrix = new float[16];
	/**
	 * Written under generalLock; the getters read them without it. Tilt 90 starts looking straight
	 * down.
	 */
	private volatile float zoom, rotation, tilt = 90;
	/**
	 * Set by computeCamera and taken by updateCamera in the next frame.
	 */
	private volatile boolean cameraChanged;
	/**
	 * While set, x wraps around the world and neighbouring copies get tiles, as with seamless
	 * panning.
	 */
	private boolean teleport;
	private final AnimationQueue animationQueue = new AnimationQueue(this);

	// Frame state (GL thread)
	private CameraState cameraState;
	private Frustum tileFrustum;
	private final float[] preloadProjection = new float[16];
	/**
	 * Starts true, so the first frame computes the visible tiles.
	 */
	private volatile boolean tilesDirty = true;
	private boolean texturesUploaded;
	private List<Layer> frameLayers = Collections.emptyList();
	private final Map<Layer, LayerRenderer> layerRenderers = new HashMap<Layer, LayerRenderer>();
	private final TextureInfoCache textureInfoCache = new TextureInfoCache(4 * 1024 * 1024);
	private volatile VectorCullThread vectorCullThread;
	private volatile TextCullThread textCullThread;
	/**
	 * After onStopMapping has told the cull threads to exit, onStartMapping makes new ones.
	 */
	private boolean threadsStopped;

	private volatile TextureInfo skyTexture, planeTexture, imageTexture;
	private final FloatBuffer planeTexBuf = newTexBuf();
	private volatile boolean captureRequested;
	private volatile Bitmap screenCapture;

	// Clicks and selection
	private volatile boolean clickPending, clickLong;
	private volatile float clickX, clickY;
	private volatile MapPos selectedClickPos;
	private final PickingState pickingState = new PickingState();
	private Label labelTextureLabel;
	private TextureInfo labelTexture;

	// Touch (UI thread) and kinetic moves
	private boolean moved, multiTouch;
	private int touchPoints;
	private final float[] downX = new float[2], downY = new float[2], lastX = new float[2], lastY = new float[2];
	/**
	 * Far in the past, so the first tap is no double tap. time - lastTapTime still cannot
	 * overflow: it is about time + 2^62.
	 */
	private long downTime, lastMoveTime, lastTapTime = Long.MIN_VALUE / 2;
	private float lastTapX, lastTapY;
	private volatile boolean kineticPanning, kineticRotation;
	/**
	 * Internal units per frame of about FRAME_MS.
	 */
	private volatile double panVelX, panVelY;
	/**
	 * Degrees per frame of about FRAME_MS.
	 */
	private volatile float rotVel;

	public MapRenderer3DFlat(Components components) {
		this.components = components;
		this.options = components.options;
		vectorCullThread = new VectorCullThread(this, components);
		textCullThread = new TextCullThread(this, components);
		// computeCamera expects generalLock held, even in the constructor.
		generalLock.lock();
		try {
			computeCamera();
		} finally {
			generalLock.unlock();
		}
	}

	// Camera

	/** Places the camera and rebuilds its matrices; the caller holds generalLock. */
	private void computeCamera() {
		// Each zoom level halves the distance: zoom 3 is an eighth of zoom 0's.
		double distance = getBestZoom0Distance() / Math.pow(2, zoom);
		double r = Math.toRadians(rotation), t = Math.toRadians(tilt);
		double sinR = Math.sin(r), cosR = Math.cos(r), sinT = Math.sin(t), cosT = Math.cos(t);
		// The camera looks along (-sinR, cosR) on the ground
		cameraPos.setCoords(focusPoint.x + distance * sinR * cosT, focusPoint.y - distance * cosR * cosT, distance * sinT);
		// At tilt 90 the up vector is (-sinR, cosR, 0), the ground direction the camera faces.
		upVector.setCoords(-sinR * sinT, cosR * sinT, cosT);
		// Both planes scale with the camera's height, not its distance: at height 1000 the near
		// plane is 50.
		near = getNearPlane(cameraPos.z);
		far = getFarPlane(cameraPos.z);
		// A symmetric frustum; its width follows the aspect ratio.
		double ymax = near * Const.HALF_FOV_TAN_Y, xmax = ymax * aspect;
		Matrix.frustumReinitializeM(projectionMatrix, -xmax, xmax, -ymax, ymax, near, far);
		Matrix.setLookAtM(modelviewMatrixDbl, cameraPos.x, cameraPos.y, cameraPos.z, focusPoint.x, focusPoint.y, 0,
				upVector.x, upVector.y, upVector.z);
		Matrix.doubleToFloatM(modelviewMatrix, 0, modelviewMatrixDbl, 0);
		// Needs modelviewMatrixDbl already set and must run before the float copy below.
		updateLocalModelview();
		Matrix.doubleToFloatM(localMVMatrix, 0, localMVMatrixDbl, 0);
		// The next frame takes the new camera state and re-culls.
		cameraChanged = true;
	}

	/**
	 * Sets localMVMatrixDbl to modelviewMatrixDbl with the camera position moved to the origin:
	 * renderers draw relative to it. The caller holds generalLock.
	 */
	protected void updateLocalModelview() {
		Matrix.copyM(localMVMatrixDbl, 0, modelviewMatrixDbl, 0);
		localMVOrigin[0] = cameraPos.x;
		localMVOrigin[1] = cameraPos.y;
		localMVOrigin[2] = cameraPos.z;
		// With w 0 the product is the camera position rotated, without translation.
		localMVOrigin[3] = 0;
		Matrix.multiplyMV(localMVDelta, 0, localMVMatrixDbl, 0, localMVOrigin, 0);
		// lookAt's translation is the negated rotated camera position. Adding it back zeroes the
		// translation, so the camera sits at the origin and float vertices relative to it keep
		// precision.
		localMVMatrixDbl[12] += localMVDelta[0];
		localMVMatrixDbl[13] += localMVDelta[1];
		localMVMatrixDbl[14] += localMVDelta[2];
	}

	/** After a camera change: a frame (which re-culls), and the listener hears of it. */
	private void cameraMoved() {
		// Runs after generalLock is released, so the listener never runs with it held.
		requestRenderView();
		MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onMapMoved();
		}
	}

	@Override
	public void frustumChanged() {
		generalLock.lock();
		try {
			computeCamera();
		} finally {
			generalLock.unlock();
		}
		cameraMoved();
	}

	@Override
	public void updateFocusPoint(double cx, double cy) {
		generalLock.lock();
		try {
			if (teleport || options.isSeamlessHorizontalPan()) {
				// Wraps x into the world, 1000000 units wide from -500000. Java's % keeps the
				// sign, and adding 1500000 makes the sum positive. Example: 600000 gives -400000,
				// and -600000 gives 400000.
				cx = (cx % 1000000 + 1500000) % 1000000 - 500000;
			}
			Bounds bounds = components.constraints.getMapBoundsInternal();
			// Internal y grows upwards, so bottom is the lower limit and top the upper.
			focusPoint.setCoords(Utils.toRange(cx, bounds.left, bounds.right), Utils.toRange(cy, bounds.bottom, bounds.top));
			computeCamera();
		} finally {
			generalLock.unlock();
		}
		cameraMoved();
	}

	@Override
	public void updateZoom(float newZoomFactor) {
		Range range = components.constraints.getZoomRange();
		generalLock.lock();
		try {
			zoom = Utils.toRange(newZoomFactor, range.min, range.max);
			computeCamera();
		} finally {
			generalLock.unlock();
		}
		cameraMoved();
	}

	/** Ignored unless Constraints allow rotation; kept in [0, 360). */
	@Override
	public void updateRotation(float newRotationFactor) {
		if (!components.constraints.isRotatable()) {
			return;
		}
		generalLock.lock();
		try {
			// Example: -30 gives 330, and 370 gives 10.
			rotation = (newRotationFactor % 360 + 360) % 360;
			computeCamera();
		} finally {
			generalLock.unlock();
		}
		cameraMoved();
	}

	@Override
	public void updateTilt(float newTiltFactor) {
		Range range = components.constraints.getTiltRange();
		generalLock.lock();
		try {
			tilt = Utils.toRange(newTiltFactor, range.min, range.max);
			computeCamera();
		} finally {
			generalLock.unlock();
		}
		cameraMoved();
	}

	@Override
	public void setFocusPoint(double cx, double cy, int durationMs) {
		if (durationMs > 0) {
			animationQueue.add(AnimationQueue.PAN_ANIMATION, durationMs, new MapPos(cx, cy));
		} else {
			// Drops any queued pan before moving at once.
			animationQueue.remove(AnimationQueue.PAN_ANIMATION);
			updateFocusPoint(cx, cy);
		}
	}

	@Override
	public void setZoom(float zoom, int durationMs) {
		Range range = components.constraints.getZoomRange();
		// The target is clamped before animating, so the animation ends within range.
		animate(AnimationQueue.ZOOM_ANIMATION, Utils.toRange(zoom, range.min, range.max), durationMs);
	}

	@Override
	public void setRotation(float rotation, int durationMs) {
		animate(AnimationQueue.ROTATE_ANIMATION, (rotation % 360 + 360) % 360, durationMs);
	}

	@Override
	public void setTilt(float tilt, int durationMs) {
		Range range = components.constraints.getTiltRange();
		animate(AnimationQueue.TILT_ANIMATION, Utils.toRange(tilt, range.min, range.max), durationMs);
	}

	@Override
	public void zoom(float zoom, int durationMs) {
		// Relative to the zoom field now, not to any queued target.
		setZoom(this.zoom + zoom, durationMs);
	}

	@Override
	public void rotate(float rotation, int durationMs) {
		setRotation(this.rotation + rotation, durationMs);
	}

	@Override
	public void tilt(float tilt, int durationMs) {
		setTilt(this.tilt + tilt, durationMs);
	}

	/** Animates to value through the AnimationQueue, or sets it at once for durationMs 0. */
	private void animate(int type, float value, int durationMs) {
		if (durationMs > 0) {
			animationQueue.add(type, durationMs, value);
			return;
		}
		animationQueue.remove(type);
		switch (type) {
		case AnimationQueue.ZOOM_ANIMATION:
			updateZoom(value);
			break;
		case AnimationQueue.ROTATE_ANIMATION:
			updateRotation(value);
			break;
		// Only the tilt type reaches this branch; the callers pass just these three types.
		default:
			updateTilt(value);
			break;
		}
	}

	@Override
	public void horizontalTeleport(boolean flag) {
		teleport = flag;
	}

	@Override
	public float getZoom() {
		return zoom;
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	@Override
	public float getTilt() {
		return tilt;
	}

	@Override
	public MapPos getFocusPoint() {
		generalLock.lock();
		try {
			// A copy taken under the lock; z is dropped.
			return new MapPos(focusPoint.x, focusPoint.y);
		} finally {
			generalLock.unlock();
		}
	}

	@Override
	public MapPos getCameraPos() {
		generalLock.lock();
		try {
			return new MapPos(cameraPos.x, cameraPos.y, cameraPos.z);
		} finally {
			generalLock.unlock();
		}
	}

	@Override
	public Vector getUpVector() {
		generalLock.lock();
		try {
			return new Vector(upVector);
		} finally {
			generalLock.unlock();
		}
	}

	/**
	 * The state's tiltDeg is the camera's angle from straight down (90 - tilt): the angle by which
	 * TextRenderer and the markers stand a quad up to face the camera.
	 */
	@Override
	public CameraState getCameraState() {
		generalLock.lock();
		try {
			// The matrices are cloned, so a frame's state stays the same while the camera moves
			// on.
			return new CameraState(new MapPos(cameraPos.x, cameraPos.y, cameraPos.z), new Vector(upVector),
					modelviewMatrixDbl.clone(), projectionMatrix.clone(), rotation, 90 - tilt, zoom);
		} finally {
			generalLock.unlock();
		}
	}

	@Override
	public float getAspectRatio() {
		return aspect;
	}

	/** terrainHeight is the camera's height above the ground. */
	@Override
	public float getNearPlane(double terrainHeight) {
		// Example: 5 percent of the height, so a height of 1000 gives a near plane of 50.
		return (float) (terrainHeight * NEAR_FACTOR);
	}

	/** Options' draw distance counts in camera distances beyond the near plane. */
	@Override
	public float getFarPlane(double terrainHeight) {
		// Example: draw distance 2 puts the far plane two zoomed camera distances beyond the near
		// plane.
		return getNearPlane(terrainHeight) + options.getDrawDistance() * (float) (getBestZoom0Distance() / Math.pow(2, zoom));
	}

	/** The distance at which one pixel at the focus covers PIXEL_SIZE0 internal units. */
	@Override
	public float getBestZoom0Distance() {
		// At distance d the view's height covers 2 * d * HALF_FOV_TAN_Y units. Setting that to
		// height * PIXEL_SIZE0 gives d. Example: 480 pixels cover 1440000 units at zoom 0. Before
		// onSurfaceChanged it uses the 480 default.
		return height * PIXEL_SIZE0 / (2 * Const.HALF_FOV_TAN_Y);
	}

	@Override
	public void setViewDistance(float drawDistance) {
		options.setDrawDistance(drawDistance);
		// Rebuilds the frustum so the new far plane applies.
		frustumChanged();
	}

	@Override
	public double[] getModelviewMatrix() {
		generalLock.lock();
		try {
			return modelviewMatrixDbl.clone();
		} finally {
			generalLock.unlock();
		}
	}

	@Override
	public double[] getModelviewProjectionMatrix() {
		double[] projection = new double[16], mvp = new double[16];
		generalLock.lock();
		try {
			Matrix.floatToDoubleM(projection, 0, projectionMatrix, 0);
			// mvp is projection times modelview.
			Matrix.multiplyMM(mvp, 0, projection, 0, modelviewMatrixDbl, 0);
		} finally {
			generalLock.unlock();
		}
		return mvp;
	}

	@Override
	public float[] getProjectionMatrix() {
		generalLock.lock();
		try {
			return projectionMatrix.clone();
		} finally {
			generalLock.unlock();
		}
	}

	/** A tile's own coordinates run from 0 to 1 across it, from its top left corner down. */
	@Override
	public MapPos mapTileToWorld(MapTile mapTile, MapPos pos) {
		// Zoom 0 is one tile of 1000000 units; each level halves it. 1 << zoom is an int, so zoom
		// must stay within 0..30.
		double size = 1000000.0 / (1 << mapTile.zoom);
		// Tile y grows downwards from the world's top at y 500000. Example: zoom 1, tile (1, 0),
		// pos (0, 0) gives (0, 500000).
		return new MapPos(-500000 + (mapTile.x + pos.x) * size, 500000 - (mapTile.y + pos.y) * size, pos.z);
	}

	@Override
	public MapTile worldToMapTile(double x, double y, int zoom, MutableMapPos tilePos) {
		double size = 1000000.0 / (1 << zoom);
		double tx = (x + 500000) / size, ty = (500000 - y) / size;
		// floor rather than a cast, so points left of or above the world get negative tile
		// indexes.
		int ix = (int) Math.floor(tx), iy = (int) Math.floor(ty);
		// Position inside the tile, each coordinate in 0..1.
		tilePos.setCoords(tx - ix, ty - iy);
		long id = 0;
		// Takes the bits from the top level down. Example: zoom 1 gives ids 1 top left, 2 top
		// right, 3 bottom right, 4 bottom left. Zoom 0 gives id 0.
		for (int i = zoom - 1; i >= 0; i--) {
			int bx = (ix >> i) & 1, by = (iy >> i) & 1;
			// MapTileQuadTreeNode's children: 0 top left, 1 top right, 2 bottom right, 3 bottom left
			id = 1 + id * 4 + (by == 0 ? bx : 3 - bx);
		}
		return new MapTile(ix, iy, zoom, id);
	}

	/** Screen coordinates in pixels, y down from the top. */
	@Override
	public MapPos worldToScreen(double x, double y, double z) {
		double[] v = new double[4];
		Matrix.multiplyMV(v, 0, getModelviewProjectionMatrix(), 0, new double[] { x, y, z, 1 }, 0);
		// Divides by w, then maps clip -1..1 to pixels. y is flipped, so clip y 1 is pixel row 0
		// at the top.
		return new MapPos((v[0] / v[3] + 1) * width / 2, (1 - v[1] / v[3]) * height / 2);
	}

	@Override
	public MapPos screenToWorld(double x, double y) {
		return screenToWorld(x, y, 0);
	}

	/** The point at groundAltitude on the ray through the screen point. */
	@Override
	public MapPos screenToWorld(double x, double y, float groundAltitude) {
		double[] inverse = new double[16];
		Matrix.invertM(inverse, 0, getModelviewProjectionMatrix(), 0);
		// Pixels to clip coordinates, y flipped.
		double nx = 2 * x / width - 1, ny = 1 - 2 * y / height;
		// The points under the pixel on the near and far planes.
		double[] p0 = unproject(inverse, nx, ny, -1), p1 = unproject(inverse, nx, ny, 1);
		// t is where the ray meets the altitude. It may lie outside 0..1 when that altitude is
		// beyond either plane; the point is still on the ray.
		double t = (groundAltitude - p0[2]) / (p1[2] - p0[2]);
		return new MapPos(p0[0] + t * (p1[0] - p0[0]), p0[1] + t * (p1[1] - p0[1]), groundAltitude);
	}

	private static double[] unproject(double[] inverse, double nx, double ny, double nz) {
		double[] p = new double[4];
		Matrix.multiplyMV(p, 0, inverse, 0, new double[] { nx, ny, nz, 1 }, 0);
		return new double[] { p[0] / p[3], p[1] / p[3], p[2] / p[3] };
	}

	@Override
	public void setGeneralLock(boolean lock) {
		// Lock and unlock must pair up on the same thread: ReentrantLock throws
		// IllegalMonitorStateException when another thread unlocks it.
		if (lock) {
			generalLock.lock();
		} else {
			generalLock.unlock();
		}
	}

	/**
	 * Looks at lat/lon (WGS84) through the base projection. px and py shift the focus by that many
	 * screen pixels; dist above 0 sets the camera distance in place of zoom.
	 */
	@Override
	public void setLookAtParams(double lat, double lon, double dist, double zoom, double tilt, double px, double py,
			double rotation, boolean flyTo, boolean rotatableCompass, boolean rotatableCompassShown) {
		// Set before setRotation below, since updateRotation ignores changes while rotation is not
		// allowed.
		components.constraints.setRotatable(rotatableCompass);
		Projection projection = components.layers.getBaseProjection();
		MapPos projected = projection.fromWgs84(lon, lat);
		MapPos focus = projection.toInternal(projected.x, projected.y);
		// Example: dist a quarter of getBestZoom0Distance gives zoom 2.
		float newZoom = dist > 0 ? (float) (Math.log(getBestZoom0Distance() / dist) / Math.log(2)) : (float) zoom;
		int durationMs = flyTo ? FLY_DURATION : 0;
		setZoom(newZoom, durationMs);
		setTilt((float) tilt, durationMs);
		setRotation((float) rotation, durationMs);
		// Internal units of one pixel at the new zoom.
		double pixel = PIXEL_SIZE0 / Math.pow(2, newZoom);
		// Uses the new rotation only when it is allowed to apply.
		double r = Math.toRadians(rotatableCompass ? rotation : this.rotation);
		// The same screen-to-map turn as a one-finger pan: px to the right, py downwards on
		// screen.
		setFocusPoint(focus.x + pixel * (px * Math.cos(r) + py * Math.sin(r)),
				focus.y + pixel * (px * Math.sin(r) - py * Math.cos(r)), durationMs);
	}

	@Override
	public void setLookAtParams(double lat, double lon, double dist, double zoom, double tilt, boolean flyTo,
			boolean rotatableCompass, boolean rotatableCompassShown) {
		// Keeps the current rotation.
		setLookAtParams(lat, lon, dist, zoom, tilt, 0, 0, rotation, flyTo, rotatableCompass, rotatableCompassShown);
	}

	// Layers, selection, view

	/**
	 * Re-culls a vector layer and recomputes the tiles; the next frame gives new layers their
	 * renderers and releases those of layers that are gone.
	 */
	@Override
	public void layerChanged(Layer layer) {
		if (layer instanceof VectorLayer) {
			vectorCullThread.addTask((VectorLayer<?>) layer, 0);
		}
		// Raster layer changes reach the tiles in the next frame.
		tilesDirty = true;
		requestRenderView();
	}

	@Override
	public void layerVisibleElementsChanged(Layer layer) {
		if (layer instanceof TextLayer) {
			textCullThread.addTask((TextLayer) layer, 0);
		}
		requestRenderView();
	}

	private LayerRenderer createRenderer(Layer layer) {
		if (layer instanceof RasterLayer) {
			return new TileRenderer((RasterLayer) layer, components.textureMemoryCache, options);
		} else if (layer instanceof GeometryLayer) {
			return new GeometryLayerRenderer((GeometryLayer) layer, textureInfoCache);
		} else if (layer instanceof TextLayer) {
			return new TextRenderer((TextLayer) layer);
		} else if (layer instanceof Polygon3DLayer) {
			return new Polygon3DRenderer((Polygon3DLayer) layer);
		}
		// Markers of plain vector layers are drawn by drawMarkers
		return null;
	}

	@Override
	public void onStartMapping() {
		if (threadsStopped) {
			// Replaces the threads that onStopMapping told to exit.
			vectorCullThread = new VectorCullThread(this, components);
			textCullThread = new TextCullThread(this, components);
			threadsStopped = false;
		}
		vectorCullThread.startTasks();
		textCullThread.startTasks();
		components.layers.onStartMapping();
		// The next frame culls everything
		cameraChanged = true;
		requestRenderView();
	}

	@Override
	public void onStopMapping() {
		vectorCullThread.exitThread();
		textCullThread.exitThread();
		threadsStopped = true;
		components.layers.onStopMapping();
	}

	@Override
	public void selectVectorElement(VectorElement element) {
		// Without a click position, drawOverlays puts the label at the element's own position.
		selectedClickPos = null;
		selectedVectorElement = element;
		requestRenderView();
	}

	@Override
	public VectorElement getSelectedVectorElement() {
		return selectedVectorElement;
	}

	@Override
	public void deselectVectorElement() {
		selectVectorElement(null);
	}

	@Override
	public void requestRenderView() {
		redrawPending = true;
		// Reads the field once, so a concurrent setView(null) cannot cause a null dereference.
		GLSurfaceView view = this.view;
		if (view != null) {
			view.requestRender();
		}
	}

	@Override
	public void requestScreenCapture() {
		captureRequested = true;
		requestRenderView();
	}

	@Override
	public Bitmap getScreenCapture() {
		return screenCapture;
	}

	@Override
	public void setView(GLSurfaceView view) {
		this.view = view;
	}

	@Override
	public GLSurfaceView getView() {
		return view;
	}

	@Override
	public void setSkyBitmap(Bitmap skyBitmap) {
		skyTexture = bitmapTexture(skyBitmap, 0);
		requestRenderView();
	}

	@Override
	public void setBackgroundPlaneBitmap(Bitmap backgroundPlaneBitmap) {
		planeTexture = bitmapTexture(backgroundPlaneBitmap, 1);
		requestRenderView();
	}

	@Override
	public void setBackgroundImageBitmap(Bitmap backgroundImageBitmap) {
		imageTexture = bitmapTexture(backgroundImageBitmap, 0);
		requestRenderView();
	}

	private static TextureInfo bitmapTexture(Bitmap bitmap, int wrap) {
		// Size in internal units at zoom 0: bitmap pixels times PIXEL_SIZE0. wrap 1 repeats the
		// background plane; 0 clamps.
		return bitmap == null ? null : new TextureInfo(bitmap, FULL_TEX, bitmap.getWidth() * PIXEL_SIZE0,
				bitmap.getHeight() * PIXEL_SIZE0, wrap, wrap);
	}

	// Frame

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		components.textureMemoryCache.onSurfaceCreated(gl);
		textureInfoCache.onSurfaceCreated(gl);
		// The renderers' GL resources went with the old context
		layerRenderers.clear();
		gl.glDisable(GL10.GL_DITHER);
		// Tiles are recomputed for the new context.
		tilesDirty = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		this.width = width;
		this.height = height;
		widthDiv2 = width / 2f;
		// Cast first so the aspect ratio is not an integer division.
		aspect = (float) width / height;
		halfFovTanX = aspect * Const.HALF_FOV_TAN_Y;
		halfFovCosXY = (float) Math.cos(Math.atan(halfFovTanX)) * Const.HALF_FOV_COS_Y;
		frustumChanged();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Cleared first, so a request made during this frame asks for another frame.
		redrawPending = false;
		frameStartTime = System.currentTimeMillis();
		// Read once, so the whole frame draws the same selection.
		rSelectedVectorElement = selectedVectorElement;

		beginFrame(gl);
		prepareFrame(gl);
		// After beginFrame, so this frame sees what the animations and kinetic moves changed.
		updateCamera();
		updateFrustum();
		updateVisibleElements();
		updateMatrices(gl);
		// After the frustum and tiles, before the renderers update and draw.
		loadTextures(gl);
		uploadBuffers(gl);

		// Must follow uploadBuffers: picking draws into the colour buffer, and this clear wipes
		// it.
		Color color = options.getClearColor();
		gl.glClearColor(color.r, color.g, color.b, color.a);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		drawBackground(gl);
		drawTiles(gl);
		drawPolygons(gl);
		drawLines(gl);
		drawPoints(gl);
		drawMarkers(gl);
		drawTexts(gl);
		drawOverlays(gl);

		lastFrameTime = (int) (System.currentTimeMillis() - frameStartTime);
		// Frames over 200 ms are logged.
		if (lastFrameTime > 200) {
			Log.debug("onDrawFrame: Last frame time " + lastFrameTime + "ms");
		}
		// Last, so a screen capture reads the finished frame.
		finishFrame(gl);
	}

	/** Runs the animations and the kinetic moves. */
	protected void beginFrame(GL10 gl) {
		animationQueue.update();
		if (kineticPanning) {
			MapPos focus = getFocusPoint();
			// One velocity step per frame, whatever the frame's length.
			updateFocusPoint(focus.x + panVelX, focus.y + panVelY);
			panVelX *= KINETIC_DECAY;
			panVelY *= KINETIC_DECAY;
			// Stops below a tenth of a pixel a frame
			if (Math.hypot(panVelX, panVelY) < 0.1 * PIXEL_SIZE0 / Math.pow(2, zoom)) {
				kineticPanning = false;
			}
		}
		if (kineticRotation) {
			updateRotation(rotation + rotVel);
			rotVel *= KINETIC_DECAY;
			// Stops below 0.05 degrees a frame.
			if (Math.abs(rotVel) < 0.05f) {
				kineticRotation = false;
			}
		}
	}

	protected void prepareFrame(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// LEQUAL also lets fragments at the same depth pass.
		gl.glDepthFunc(GL10.GL_LEQUAL);
	}

	/** Takes this frame's camera state when the camera changed. */
	protected void updateCamera() {
		generalLock.lock();
		try {
			// The first frame has no state yet and always takes one.
			matricesChanged = cameraChanged || cameraState == null;
			if (matricesChanged) {
				cameraChanged = false;
				// generalLock is reentrant, so getCameraState can take it again.
				cameraState = getCameraState();
			}
		} finally {
			generalLock.unlock();
		}
	}

	/** The frustum that selects tiles: the view's, or the wider preload one. */
	protected void updateFrustum() {
		if (!matricesChanged) {
			return;
		}
		if (options.isPreloading()) {
			// Same near and far planes and camera, but a wider angle, so tiles beyond the screen
			// edges are fetched.
			double ymax = near * options.getHalfPreloadFOVTan(), xmax = ymax * aspect;
			Matrix.frustumReinitializeM(preloadProjection, -xmax, xmax, -ymax, ymax, near, far);
			tileFrustum = new Frustum(preloadProjection, cameraState.modelviewMatrix);
		} else {
			tileFrustum = cameraState.frustum;
		}
	}

	/**
	 * After a camera change, queues the visible vector layers for culling and recomputes the tiles.
	 * Tiles are fetched only in frames after no upload: a delivered tile waiting for its upload is
	 * neither cached nor retrieving and would be fetched again.
	 */
	protected void updateVisibleElements() {
		if (matricesChanged) {
			for (VectorLayer<VectorElement> layer : components.layers.getVectorLayers()) {
				if (layer.isVisible()) {
					vectorCullThread.addTask(layer, 0);
				}
			}
			tilesDirty = true;
		}
		if (tilesDirty || texturesUploaded) {
			// After an upload the tiles are recomputed without fetching, and tilesDirty stays set.
			// loadTextures then asks for another frame, which fetches.
			boolean fetch = !texturesUploaded;
			if (fetch) {
				tilesDirty = false;
			}
			updateVisibleTiles(fetch);
		}
	}

	private void updateVisibleTiles(boolean fetch) {
		// Example: 512-pixel tiles give log2(256 / 512) = -1, one level lower. Zoom 10.4 with no
		// bias gives level 9.
		int zoomBias = Math.round(cameraState.zoom + options.getTileZoomLevelBias()
				+ (float) (Math.log(256.0 / options.getTileSize()) / Math.log(2)));
		for (RasterLayer layer : components.layers.getRasterLayers()) {
			if (!layer.isVisible()) {
				continue;
			}
			// Kept within the layer's own zoom range.
			int tileZoom = Math.max(layer.getMinZoom(), Math.min(layer.getMaxZoom(), zoomBias));
			List<TileDrawData> tiles = new ArrayList<TileDrawData>();
			// With seamless panning the world repeats to the left and right
			int roots = teleport || options.isSeamlessHorizontalPan() ? 1 : 0;
			// Roots at x offsets -1, 0 and 1 with seamless panning; one root otherwise.
			for (int origoX = -roots; origoX <= roots; origoX++) {
				addTiles(layer, new MapTileQuadTreeNode(origoX), tileZoom, fetch, tiles);
			}
			// The layer keeps its list when nothing changed.
			if (!sameTiles(tiles, layer.getVisibleTiles())) {
				layer.setVisibleTiles(tiles);
			}
		}
	}

	/**
	 * Adds the nodes in the frustum down to tileZoom. A tile not in the texture cache is fetched
	 * and drawn from the part of its nearest cached ancestor meanwhile.
	 */
	private void addTiles(RasterLayer layer, MapTileQuadTreeNode node, int tileZoom, boolean fetch, List<TileDrawData> tiles) {
		// Skips a node and its whole subtree when its bounding sphere lies outside the frustum.
		if (!tileFrustum.sphereIntersects(node.centerX, node.centerY, 0, node.radius)) {
			return;
		}
		if (node.zoom < tileZoom) {
			for (int nodeType = 0; nodeType < 4; nodeType++) {
				addTiles(layer, new MapTileQuadTreeNode(node, nodeType), tileZoom, fetch, tiles);
			}
			return;
		}
		long fullId = layer.getTileIdOffset() + node.id;
		// 0 means the texture cache has no texture for this id.
		if (components.textureMemoryCache.get(fullId) != 0) {
			tiles.add(new TileDrawData(node.minX, node.minY, node.maxX, node.maxY, fullId, FULL_TEX_BUF));
			return;
		}
		// retrievingTiles makes each tile requested once while it loads.
		if (fetch && !components.retrievingTiles.contains(fullId)) {
			components.retrievingTiles.add(fullId);
			layer.fetchTile(node);
		}
		// Nearest ancestor first. With none cached, the tile is left out this frame.
		for (MapTileQuadTreeNode parent = node.parent; parent != null; parent = parent.parent) {
			long parentId = layer.getTileIdOffset() + parent.id;
			if (components.textureMemoryCache.get(parentId) != 0) {
				// v runs down from the ancestor's top, as its bitmap rows do
				float s = parent.size;
				// Example: the top right quarter of its parent gets u 0.5 to 1 and v 0.5 to 0.
				tiles.add(new TileDrawData(node.minX, node.minY, node.maxX, node.maxY, parentId, putTexCoords(newTexBuf(),
						(node.minX - parent.minX) / s, (parent.maxY - node.minY) / s, (node.maxX - parent.minX) / s, (parent.maxY - node.maxY) / s)));
				return;
			}
		}
	}

	private static boolean sameTiles(List<TileDrawData> tiles, List<TileDrawData> oldTiles) {
		if (oldTiles == null || tiles.size() != oldTiles.size()) {
			return false;
		}
		for (int i = 0; i < tiles.size(); i++) {
			TileDrawData a = tiles.get(i), b = oldTiles.get(i);
			// Order matters: the same tiles in another order count as changed.
			if (a.fullTileId != b.fullTileId || a.minX != b.minX || a.minY != b.minY || a.maxX != b.maxX) {
				return false;
			}
		}
		return true;
	}

	protected void updateMatrices(GL10 gl) {
		generalLock.lock();
		try {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadMatrixf(projectionMatrix, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			// The camera-relative modelview; renderers draw positions minus the camera position.
			gl.glLoadMatrixf(localMVMatrix, 0);
		} finally {
			generalLock.unlock();
		}
	}

	/** Uploads at most one tile a frame, so keeps frames coming while tiles upload. */
	protected void loadTextures(GL10 gl) {
		// Non-zero when this call uploaded something.
		texturesUploaded = components.textureMemoryCache.createAndDeleteTextures(gl) != 0;
		textureInfoCache.createAndDeleteTextures(gl);
		// Keeps frames coming while uploads or tile updates are pending.
		if (texturesUploaded || tilesDirty) {
			requestRenderView();
		}
	}

	/**
	 * Gives the layers their renderers, releases those of removed layers and updates the rest;
	 * then answers a pending click, as picking draws from the updated renderers.
	 */
	protected void uploadBuffers(GL10 gl) {
		frameLayers = components.layers.getAllLayers();
		// Renderers of removed layers release their GL resources here, on the GL thread.
		for (Iterator<Map.Entry<Layer, LayerRenderer>> it = layerRenderers.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Layer, LayerRenderer> entry = it.next();
			if (!frameLayers.contains(entry.getKey())) {
				entry.getValue().release(gl);
				it.remove();
			}
		}
		for (Layer layer : frameLayers) {
			LayerRenderer renderer = layerRenderers.get(layer);
			if (renderer == null) {
				renderer = createRenderer(layer);
				// Layers without a renderer, such as plain vector layers, are asked again every
				// frame.
				if (renderer == null) {
					continue;
				}
				layerRenderers.put(layer, renderer);
			}
			renderer.update(gl);
			// Renderers leave depth testing off while they fade tiles or texts in: keep frames coming
			if (!renderer.isDepthTested()) {
				requestRenderView();
			}
		}
		if (clickPending) {
			clickPending = false;
			// Runs after every renderer has updated, before anything is drawn this frame.
			pick(gl);
		}
	}

	/** The background image over the screen, the background plane on the ground, and the sky. */
	protected void drawBackground(GL10 gl) {
		// Each volatile is read once, so one frame uses one set.
		TextureInfo image = imageTexture, plane = planeTexture, sky = skyTexture;
		int planeMode = options.getBackgroundPlaneDrawMode();
		CameraState camera = cameraState;
		// Without depth testing or blending, everything drawn later lies over the background.
		setDepthAndBlend(gl, false, false);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if (options.getBackgroundImageDrawMode() == Options.DRAW_BITMAP && image != null) {
			// The unit quad scaled to the whole clip space
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// The existing comment's scaling takes the unit quad to the whole clip space.
			gl.glScalef(2, 2, 1);
			drawTexture(gl, image, image.texCoordBuf);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
		if (planeMode == Options.DRAW_COLOR || (planeMode == Options.DRAW_BITMAP && plane != null)) {
			// A square on the ground under the camera, reaching the far plane; tiles cover it
			float size = 2 * far;
			gl.glPushMatrix();
			// The modelview is camera-relative, so the camera's negated height is the ground.
			gl.glTranslatef(0, 0, (float) -camera.cameraPos.z);
			gl.glScalef(size, size, 1);
			if (planeMode == Options.DRAW_COLOR) {
				Color c = options.getBackgroundPlaneColor();
				// Premultiplied colour, as setDepthAndBlend's blending expects.
				gl.glColor4f(c.r * c.a, c.g * c.a, c.b * c.a, c.a);
				gl.glDisable(GL10.GL_TEXTURE_2D);
				GLUtils.drawQuad(gl);
				gl.glColor4f(1, 1, 1, 1);
			} else {
				// The bitmap repeats at its pixel size, fixed to the ground
				float tw = plane.width / camera.zoomPow2, th = plane.height / camera.zoomPow2;
				// The offset follows the camera position modulo one repeat, so the pattern stays
				// fixed to the ground as the camera moves.
				float u = (float) (camera.cameraPos.x / tw % 1), v = (float) (-camera.cameraPos.y / th % 1);
				// The quad spans size units, that is size / tw repeats, centred on the camera. v
				// is flipped because rows run top-down.
				drawTexture(gl, plane, putTexCoords(planeTexBuf, u - size / tw / 2, v + size / th / 2, u + size / tw / 2, v - size / th / 2));
			}
			gl.glPopMatrix();
		}
		if (options.getSkyDrawMode() == Options.DRAW_BITMAP && sky != null) {
			// A wall facing the camera near the far plane, from the ground up to skyOffset camera heights
			double r = Math.toRadians(camera.rotationDeg);
			// 90 percent of the far distance keeps the wall in front of the far plane.
			float distance = far * 0.9f;
			gl.glPushMatrix();
			// (-sin r, cos r) is the direction the camera faces on the ground.
			gl.glTranslatef((float) (-Math.sin(r) * distance), (float) (Math.cos(r) * distance), (float) -camera.cameraPos.z);
			gl.glRotatef(camera.rotationDeg, 0, 0, 1);
			gl.glRotatef(90, 1, 0, 0);
			// The width is twice the visible width 2 * distance * halfFovTanX, so the edges stay
			// off screen.
			gl.glScalef(4 * distance * halfFovTanX, (float) (options.getSkyOffset() * camera.cameraPos.z), 1);
			// A half-unit shift in scaled units puts the quad's bottom edge on the ground.
			gl.glTranslatef(0, 0.5f, 0);
			drawTexture(gl, sky, sky.texCoordBuf);
			gl.glPopMatrix();
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	protected void drawTiles(GL10 gl) {
		drawLayers(gl, TileRenderer.class);
	}

	/** GeometryLayerRenderer draws points, lines and polygons in this one step. */
	protected void drawPolygons(GL10 gl) {
		drawLayers(gl, GeometryLayerRenderer.class);
		drawLayers(gl, Polygon3DRenderer.class);
	}

	/** No renderer draws lines alone: GeometryLayerRenderer draws them in drawPolygons. */
	protected void drawLines(GL10 gl) {
	}

	/** No renderer draws points alone: GeometryLayerRenderer draws them in drawPolygons. */
	protected void drawPoints(GL10 gl) {
	}

	/** Each visible Marker as a quad facing the camera, sized as texts are. */
	protected void drawMarkers(GL10 gl) {
		List<Marker> markers = visibleMarkers();
		if (markers.isEmpty()) {
			return;
		}
		setDepthAndBlend(gl, false, true);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		for (Marker marker : markers) {
			Marker.MarkerInternalState state = marker.getInternalState();
			if (state.activeStyle instanceof MarkerStyle) {
				MarkerStyle style = (MarkerStyle) state.activeStyle;
				Color c = style.color;
				// Premultiplied colour that tints the marker image.
				gl.glColor4f(c.r * c.a, c.g * c.a, c.b * c.a, c.a);
				drawBillboard(gl, state.mapPos, style.textureInfo, 0);
			}
		}
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	protected void drawTexts(GL10 gl) {
		drawLayers(gl, TextRenderer.class);
	}

	/** The selected element's Label, above its label position. */
	protected void drawOverlays(GL10 gl) {
		VectorElement element = rSelectedVectorElement;
		if (element == null || element.getLabel() == null || element.getInternalState() == null) {
			return;
		}
		MapPos pos = selectedClickPos;
		// Without a click position, the element's click position for its envelope centre.
		if (pos == null) {
			Envelope envelope = element.getInternalState().envelope;
			pos = element.calculateInternalClickPos(new MapPos((envelope.minX + envelope.maxX) / 2, (envelope.minY + envelope.maxY) / 2));
		}
		LayerRenderer renderer = layerRenderers.get(element.getLayer());
		if (renderer instanceof PickableRenderer) {
			// A pickable renderer may move the label position.
			pos = ((PickableRenderer) renderer).getLabelPos(element, cameraState, pos);
		}
		if (pos == null) {
			return;
		}
		// Rebuilt only for a different Label object; the texture stays while the same Label stays
		// selected.
		if (element.getLabel() != labelTextureLabel) {
			labelTextureLabel = element.getLabel();
			labelTexture = createLabelTexture(labelTextureLabel.getText());
		}
		// Above the point, and above a marker's image
		float lift = labelTexture.height / 2;
		Style style = element.getInternalState().activeStyle;
		if (style instanceof MarkerStyle) {
			lift += ((MarkerStyle) style).textureInfo.height / 2;
		}
		setDepthAndBlend(gl, false, true);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Drawn last, with no depth test, so nothing covers the label.
		drawBillboard(gl, pos, labelTexture, lift);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/** Reads the frame into the screen capture when one was requested. */
	protected void finishFrame(GL10 gl) {
		if (!captureRequested) {
			return;
		}
		captureRequested = false;
		int w = (int) width, h = (int) height;
		// Four bytes a pixel: 800 by 480 takes 1536000 bytes.
		ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		// GL rows run bottom-up; RGBA bytes become ARGB
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			// Bitmap row r is GL row h - 1 - r: with h 480, row 0 reads GL row 479.
			int p = ((h - 1 - i / w) * w + i % w) * 4;
			// The & 0xff masks stop sign extension of the signed bytes.
			pixels[i] = (buf.get(p + 3) & 0xff) << 24 | (buf.get(p) & 0xff) << 16 | (buf.get(p + 1) & 0xff) << 8 | (buf.get(p + 2) & 0xff);
		}
		screenCapture = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/** Draws the renderers of visible layers of that type, in layer order. */
	private void drawLayers(GL10 gl, Class<? extends LayerRenderer> type) {
		for (Layer layer : frameLayers) {
			LayerRenderer renderer = layerRenderers.get(layer);
			// isInstance is false for a null renderer, so layers without one are skipped.
			if (type.isInstance(renderer) && layer.isVisible()) {
				setDepthAndBlend(gl, renderer.isDepthTested(), renderer.isBlended());
				renderer.draw(gl, cameraState);
			}
		}
	}

	/** Blending is for premultiplied colours. */
	private static void setDepthAndBlend(GL10 gl, boolean depthTest, boolean blend) {
		if (depthTest) {
			gl.glEnable(GL10.GL_DEPTH_TEST);
		} else {
			gl.glDisable(GL10.GL_DEPTH_TEST);
		}
		if (blend) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			gl.glDisable(GL10.GL_BLEND);
		}
	}

	/** The markers of the visible vector layers, in display order (the last on top). */
	private List<Marker> visibleMarkers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (VectorLayer<VectorElement> layer : components.layers.getVectorLayers()) {
			List<VectorElement> elements = layer.getVisibleElements();
			if (layer.isVisible() && elements != null) {
				for (VectorElement element : elements) {
					if (element instanceof Marker) {
						markers.add((Marker) element);
					}
				}
			}
		}
		// Collections.sort is stable, so equal display orders keep the layers' order.
		// Integer.compare avoids the overflow of a subtraction.
		Collections.sort(markers, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return Integer.compare(a.getDisplayOrder(), b.getDisplayOrder());
			}
		});
		return markers;
	}

	/**
	 * Draws the texture as a quad facing the camera at pos (as TextRenderer's orientation 0), sized
	 * as texts are and raised by lift internal units on screen.
	 */
	private void drawBillboard(GL10 gl, MapPos pos, TextureInfo texture, float lift) {
		CameraState camera = cameraState;
		gl.glPushMatrix();
		// Relative to the camera, as the loaded modelview is camera-relative.
		gl.glTranslatef((float) (pos.x - camera.cameraPos.x), (float) (pos.y - camera.cameraPos.y), (float) (pos.z - camera.cameraPos.z));
		gl.glRotatef(camera.rotationDeg, 0, 0, 1);
		gl.glRotatef(camera.tiltDeg, 1, 0, 0);
		// Dividing by zoomPow2 keeps the same screen size at every zoom.
		gl.glScalef(texture.width / camera.zoomPow2, texture.height / camera.zoomPow2, 1);
		// The shift comes after scaling, so lift is divided by the height to be in quad units.
		gl.glTranslatef(0, lift / texture.height, 0);
		drawTexture(gl, texture, texture.texCoordBuf);
		gl.glPopMatrix();
	}

	private void drawTexture(GL10 gl, TextureInfo texture, FloatBuffer texCoords) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureInfoCache.getTexture(gl, texture));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		GLUtils.drawQuad(gl);
	}

	/** A label: its text in black on a white box, on a power-of-two bitmap. */
	private static TextureInfo createLabelTexture(String text) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(LABEL_TEXT_SIZE);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float w = paint.measureText(text) + 2 * LABEL_PADDING, h = metrics.descent - metrics.ascent + 2 * LABEL_PADDING;
		// Rounded up to powers of two: a 130-pixel width gets a 256-pixel bitmap.
		int bitmapWidth = Utils.upperPow2((int) Math.ceil(w)), bitmapHeight = Utils.upperPow2((int) Math.ceil(h));
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(android.graphics.Color.WHITE);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(android.graphics.Color.BLACK);
		// The ascent is negative, so the baseline lies that far below the top padding.
		canvas.drawText(text, LABEL_PADDING, LABEL_PADDING - metrics.ascent, paint);
		float u = w / bitmapWidth, v = h / bitmapHeight;
		// Only the drawn part, w / bitmapWidth by h / bitmapHeight, is mapped; rows run top-down
		// as in FULL_TEX.
		return new TextureInfo(bitmap, new float[] { 0, v, u, v, 0, 0, u, 0 }, w * PIXEL_SIZE0, h * PIXEL_SIZE0);
	}

	private static FloatBuffer newTexBuf() {
		return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Texture coordinates for the strip min-min, max-min, min-max, max-max. */
	private static FloatBuffer putTexCoords(FloatBuffer buf, float u0, float v0, float u1, float v1) {
		// Absolute puts leave the position at 0, where GL reads from.
		buf.put(0, u0).put(1, v0).put(2, u1).put(3, v0).put(4, u0).put(5, v1).put(6, u1).put(7, v1);
		return buf;
	}

	// Clicks and picking

	@Override
	public void click(float screenX, float screenY) {
		requestClick(screenX, screenY, false);
	}

	@Override
	public void longClick(float screenX, float screenY) {
		requestClick(screenX, screenY, true);
	}

	/** The next frame picks the element under the point. */
	private void requestClick(float x, float y, boolean longClick) {
		clickX = x;
		clickY = y;
		clickLong = longClick;
		clickPending = true;
		requestRenderView();
	}

	/**
	 * Finds the element under the click from the pickable renderers' picking colours, or from the
	 * markers' screen rectangles, selects it and tells the listener (base projection coordinates).
	 */
	private void pick(GL10 gl) {
		float x = clickX, y = clickY;
		boolean longClick = clickLong;
		// Black clears the buffer before picking colours are drawn.
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// With depth testing, the nearest element's colour is left in each pixel.
		setDepthAndBlend(gl, true, false);
		pickingState.clear();
		for (Layer layer : frameLayers) {
			LayerRenderer renderer = layerRenderers.get(layer);
			if (renderer instanceof PickableRenderer && layer.isVisible()) {
				((PickableRenderer) renderer).drawPicking(gl, cameraState, pickingState);
			}
		}
		ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
		// GL rows run bottom-up, so screen row y is GL row height - 1 - y.
		gl.glReadPixels((int) x, (int) (height - 1 - y), 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixel);
		byte[] rgba = new byte[4];
		pixel.get(rgba);
		VectorElement element = pickingState.getElement(ColorUtils.decodeColorAsInt(rgba, 0));
		// Markers lie over the rest; the topmost whose image or picking square holds the point wins
		List<Marker> markers = visibleMarkers();
		// From the last drawn, so the marker on top wins. A marker hit replaces the picked
		// colour's element.
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker.MarkerInternalState state = markers.get(i).getInternalState();
			if (state.activeStyle instanceof MarkerStyle) {
				MarkerStyle style = (MarkerStyle) state.activeStyle;
				MapPos center = worldToScreen(state.mapPos.x, state.mapPos.y, state.mapPos.z);
				// Sizes in internal units at zoom 0 divided by PIXEL_SIZE0 give pixels at any
				// zoom, as markers keep their screen size. Example: 96000 wide gives a 16-pixel
				// half width.
				float halfWidth = Math.max(style.textureInfo.width, style.pickingSize) / PIXEL_SIZE0 / 2;
				float halfHeight = Math.max(style.textureInfo.height, style.pickingSize) / PIXEL_SIZE0 / 2;
				if (Math.abs(x - center.x) <= halfWidth && Math.abs(y - center.y) <= halfHeight) {
					element = markers.get(i);
					break;
				}
			}
		}
		MapPos ground = screenToWorld(x, y);
		MapPos clickPos = element != null ? element.calculateInternalClickPos(ground) : ground;
		selectedClickPos = element != null ? clickPos : null;
		// Both are set, so this frame's overlay already draws the new selection.
		selectedVectorElement = rSelectedVectorElement = element;
		MapListener listener = options.getMapListener();
		if (listener != null) {
			// pick runs within onDrawFrame, so the listener is called on the GL thread.
			MapPos pos = components.layers.getBaseProjection().fromInternal(clickPos.x, clickPos.y);
			if (element != null) {
				listener.onVectorElementClicked(element, pos.x, pos.y, longClick);
			} else {
				listener.onMapClicked(pos.x, pos.y, longClick);
			}
		}
	}

	// Touch and kinetic moves

	/**
	 * One finger pans, keeping the ground point under it (isGeneralPanningMode) or moving the map
	 * by its pixels at the focus's scale. Two fingers pinch to zoom, twist to rotate and move up or
	 * down together to tilt. Releases without a move are clicks, double taps and two-finger taps.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		long time = event.getEventTime();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops the kinetic moves.
			stopKineticPanning();
			stopKineticRotation();
			moved = false;
			multiTouch = false;
			downTime = time;
			resetTouchPoints(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			resetTouchPoints(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Restarts from the remaining fingers, so the lifted one causes no jump.
			resetTouchPoints(event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event, time);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(event.getX(), event.getY(), time);
			break;
		}
		// Every event is consumed.
		return true;
	}

	/** Takes the first two fingers, but the one lifting (skip), as the start of the next move. */
	private void resetTouchPoints(MotionEvent event, int skip) {
		touchPoints = 0;
		for (int i = 0; i < event.getPointerCount() && touchPoints < 2; i++) {
			if (i != skip) {
				downX[touchPoints] = lastX[touchPoints] = event.getX(i);
				downY[touchPoints] = lastY[touchPoints] = event.getY(i);
				touchPoints++;
			}
		}
		// The next move's dt counts from this change of fingers.
		lastMoveTime = event.getEventTime();
	}

	private void onTouchMove(MotionEvent event, long time) {
		// Never reads more pointers than the event has.
		int points = Math.min(touchPoints, event.getPointerCount());
		if (!moved) {
			for (int i = 0; i < points; i++) {
				// The touch becomes a move once any finger passes the slop; until then nothing
				// moves.
				moved |= Math.hypot(event.getX(i) - downX[i], event.getY(i) - downY[i]) > TOUCH_SLOP;
			}
			if (!moved) {
				return;
			}
		}
		// At least 1 ms, so no division by zero.
		float dt = Math.max(1, time - lastMoveTime);
		lastMoveTime = time;
		float x0 = event.getX(0), y0 = event.getY(0);
		if (points == 1) {
			double dx, dy;
			if (options.isGeneralPanningMode()) {
				// The difference of the ground points keeps the point under the finger there, tilt
				// included.
				MapPos from = screenToWorld(lastX[0], lastY[0]), to = screenToWorld(x0, y0);
				dx = from.x - to.x;
				dy = from.y - to.y;
			} else {
				double pixel = PIXEL_SIZE0 / Math.pow(2, zoom), r = Math.toRadians(rotation);
				double sx = x0 - lastX[0], sy = y0 - lastY[0];
				// The map follows the finger: at rotation 0, moving right by sx moves the focus
				// left by sx pixels.
				dx = -pixel * (sx * Math.cos(r) + sy * Math.sin(r));
				dy = -pixel * (sx * Math.sin(r) - sy * Math.cos(r));
			}
			MapPos focus = getFocusPoint();
			updateFocusPoint(focus.x + dx, focus.y + dy);
			// Per frame of FRAME_MS. Example: 3000 units in 32 ms give 1500 units a frame.
			panVelX = dx / dt * FRAME_MS;
			panVelY = dy / dt * FRAME_MS;
			rotVel = 0;
		} else if (points == 2) {
			float x1 = event.getX(1), y1 = event.getY(1);
			float dy0 = y0 - lastY[0], dy1 = y1 - lastY[1];
			panVelX = panVelY = rotVel = 0;
			// Tilts when both fingers move the same way vertically and each moves further
			// vertically than either moves horizontally.
			if (dy0 * dy1 > 0 && Math.min(Math.abs(dy0), Math.abs(dy1)) > Math.max(Math.abs(x0 - lastX[0]), Math.abs(x1 - lastX[1]))) {
				// Example: both fingers 10 pixels down add 2 degrees.
				updateTilt(tilt + (dy0 + dy1) / 2 * TILT_PER_PIXEL);
			} else {
				double before = Math.hypot(lastX[1] - lastX[0], lastY[1] - lastY[0]), after = Math.hypot(x1 - x0, y1 - y0);
				if (before > 0 && after > 0) {
					// Zooms by log2 of the change in finger distance: twice as far apart adds 1.
					updateZoom(zoom + (float) (Math.log(after / before) / Math.log(2)));
				}
				if (components.constraints.isRotatable()) {
					double turn = Math.toDegrees(Math.atan2(y1 - y0, x1 - x0) - Math.atan2(lastY[1] - lastY[0], lastX[1] - lastX[0]));
					// Wraps into -180..180. Example: 350 becomes -10, and -350 becomes 10.
					turn = (turn + 540) % 360 - 180;
					updateRotation(rotation + (float) turn);
					// Per frame of FRAME_MS, like the pan velocity.
					rotVel = (float) turn / dt * FRAME_MS;
				}
			}
		}
		for (int i = 0; i < points; i++) {
			lastX[i] = event.getX(i);
			lastY[i] = event.getY(i);
		}
	}

	private void onTouchUp(float x, float y, long time) {
		if (multiTouch) {
			// A two-finger tap.
			if (!moved && options.isDualClickZoomOut()) {
				zoom(-1, ZOOM_DURATION);
			}
		} else if (!moved) {
			if (options.isDoubleClickZoomIn() && time - lastTapTime < ViewConfiguration.getDoubleTapTimeout()
					&& Math.hypot(x - lastTapX, y - lastTapY) < DOUBLE_TAP_SLOP) {
				zoom(1, ZOOM_DURATION);
				// Reset, so a third tap starts a new pair.
				lastTapTime = Long.MIN_VALUE / 2;
			} else {
				lastTapTime = time;
				lastTapX = x;
				lastTapY = y;
				// A long click is decided by how long the finger was down.
				if (options.isClickTypeDetection() && time - downTime >= ViewConfiguration.getLongPressTimeout()) {
					longClick(x, y);
				} else {
					click(x, y);
				}
			}
		} else if (time - lastMoveTime < KINETIC_TIMEOUT) {
			if (options.isKineticPanning()) {
				startKineticPanning();
			}
			if (options.isKineticRotation()) {
				startKineticRotation();
			}
		}
	}

	/** Goes on with the last pan velocity, slowing in each frame's beginFrame. */
	@Override
	public void startKineticPanning() {
		kineticPanning = true;
		requestRenderView();
	}

	@Override
	public void stopKineticPanning() {
		kineticPanning = false;
		panVelX = panVelY = 0;
	}

	@Override
	public void startKineticRotation() {
		kineticRotation = true;
		requestRenderView();
	}

	@Override
	public void stopKineticRotation() {
		kineticRotation = false;
		rotVel = 0;
	}
}
