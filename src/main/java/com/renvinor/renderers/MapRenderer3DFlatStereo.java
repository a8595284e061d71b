/*
 * Renders the map as side-by-side stereo on top of MapRenderer3DFlat when one of two stereo
 * display APIs can be switched on through reflection. onSurfaceChanged probes the APIs and sets
 * supported. onDrawFrame then reuses the base class's frame steps but draws the scene twice, once
 * per half-width viewport, each with an eye-specific shifted camera and an asymmetric frustum,
 * before drawing overlays over the full screen. Per-eye modelview matrices are rebuilt only after
 * a camera change, under generalLock, because they read shared camera fields. Without stereo
 * support, drawing falls back to the base renderer.
 */
package com.renvinor.renderers;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MutableVector;
import com.renvinor.log.Log;
import com.renvinor.utils.Const;
import com.renvinor.utils.Matrix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

public class MapRenderer3DFlatStereo extends MapRenderer3DFlat {
	private static final int LEFT_SIDE = 0;
	private static final int RIGHT_SIDE = 1;
	/**
	 * EYE_SEPARATION and FOCAL_LENGTH set the horizontal frustum shift in renderEye; the camera
	 * offset in updateEyeMatrices uses its own 0.02 factor.
	 */
	private static final float EYE_SEPARATION = 0.04f;
	private static final float FOCAL_LENGTH = 4.0f;
	private static final float ASPECT_RATIO = 1.0f;
	
	private final double[] modelviewMatrix1Dbl = new double[16];
	private final double[] modelviewMatrix2Dbl = new double[16];
	private final float[] localMVMatrix1 = new float[16];
	private final float[] localMVMatrix2 = new float[16];

	/**
	 * Index 11 holds -1, the slot a column-major OpenGL perspective frustum matrix keeps at -1.
	 */
	private final float[] projectionMatrix1 = new float[] {
			0, 0, 0, 0, 
			0, 0, 0, 0,
			0, 0, 0, -1, 
			0, 0, 0, 0
	};
	private final float[] projectionMatrix2 = new float[] {
			0, 0, 0, 0, 
			0, 0, 0, 0,
			0, 0, 0, -1, 
			0, 0, 0, 0
	};
	private final MutableVector cameraOffset = new MutableVector();
	private boolean supported = false;

	/**
	 * Counts eye updates since the last camera change: 1 before the left eye, 2 before the right
	 * eye, and 0 once both are done.
	 */
	private int matricesChangeCount;

	public MapRenderer3DFlatStereo(Components components) {
		super(components);
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The second API is tried only when the first reports false, which includes portrait, so
		// in portrait both APIs receive a request to turn stereo off.
		supported = enableHTC3DStereo(view.getHolder().getSurface(), width, height);
		if (!supported) {
			supported = enableReal3DStereo(view.getHolder(), width, height);
		}
		
		// super runs before the aspect override, so that it sets width and height for the override
		// to read.
		super.onSurfaceChanged(gl, width, height);
		
		if (supported) {
			// For side-by-side 3D mode, use hardcoded aspect ratio
			aspect = this.width / this.height / ASPECT_RATIO;
			// With ASPECT_RATIO at 1, the aspect stays that of the whole surface even though each
			// eye draws into half its width; the horizontal field of view is derived from it.
			halfFovTanX = aspect * Const.HALF_FOV_TAN_Y;
			halfFovCosXY = (float) Math.cos(Math.atan(halfFovTanX)) * Const.HALF_FOV_COS_Y;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!supported) {
			super.onDrawFrame(gl);
			return;
		}

		// These steps follow the base frame sequence, with the two renderEye calls in place of a
		// single scene draw.
		redrawPending = false;
		frameStartTime = System.currentTimeMillis();
		rSelectedVectorElement = selectedVectorElement;

		beginFrame(gl);
		prepareFrame(gl);
		updateCamera();
		updateFrustum();
		updateVisibleElements();
		updateMatrices(gl);

		// Eye matrices depend on the base camera matrices, so they are rebuilt only when
		// updateCamera reports a change.
		if (matricesChanged) {
			// Trace: the left call sees 1, bumps it to 2 and updates; the right call sees 2,
			// resets it to 0 and updates. Both eyes are therefore rebuilt exactly once per camera
			// change.
			matricesChangeCount = 1;
			updateEyeMatrices(gl, LEFT_SIDE);
			updateEyeMatrices(gl, RIGHT_SIDE);
		}
		
		loadTextures(gl);
		uploadBuffers(gl);
		
		final Color color = options.getClearColor();
		gl.glClearColor(color.r, color.g, color.b, color.a);
		// Cleared once for both eyes, since the two viewports do not overlap.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		renderEye(gl, LEFT_SIDE);
		renderEye(gl, RIGHT_SIDE);

		// Drawn after renderEye has restored the full viewport and the base matrices, so overlays
		// cover the whole screen once.
		drawOverlays(gl);
		
		lastFrameTime = (int) (System.currentTimeMillis() - frameStartTime);
		if (lastFrameTime > 200) {
			Log.debug("onDrawFrame: Last frame time " + lastFrameTime + "ms");
		}
		
		finishFrame(gl);
		Thread.yield();
	}
	
	private void renderEye(GL10 gl, int eyeIndex) {
		// The shift scales with near. With near 1 and strength 1, eyeSep is 1/4 × 0.04 = 0.01,
		// which moves the left frustum 0.005 right and the right frustum 0.005 left.
		double eyeSep = ((double) near / FOCAL_LENGTH)
				* EYE_SEPARATION * options.getStereoModeStrength();

		if (eyeIndex == LEFT_SIDE) {
			// The left eye fills the left half of the surface; the right eye's viewport below
			// starts at widthDiv2.
			gl.glViewport(0, 0, (int) (widthDiv2), (int) height);
			double ymax = near * Const.HALF_FOV_TAN_Y;
			double ymin = -ymax;
			double xmin = -ymax * aspect;
			double xmax = ymax * aspect;

			// derive the left and right camera frustum shape from
			// the eye separation
			xmin += (eyeSep / 2);
			xmax += (eyeSep / 2);

			Matrix.frustumReinitializeM(projectionMatrix1, xmin, xmax, ymin,
					ymax, near, far);
			
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadMatrixf(projectionMatrix1, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadMatrixf(localMVMatrix1, 0);
		} else {
			gl.glViewport((int) (widthDiv2), 0, (int) (widthDiv2), (int) height);
			double ymax = near * Const.HALF_FOV_TAN_Y;
			double ymin = -ymax;
			double xmin = -ymax * aspect;
			double xmax = ymax * aspect;

			// derive the left and right camera frustum shape from
			// the eye separation
			xmin -= (eyeSep / 2);
			xmax -= (eyeSep / 2);

			Matrix.frustumReinitializeM(projectionMatrix2, xmin, xmax, ymin,
					ymax, near, far);

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadMatrixf(projectionMatrix2, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadMatrixf(localMVMatrix2, 0);
		}
		
		drawBackground(gl);
		drawTiles(gl);
		drawPolygons(gl);
		drawLines(gl);
		drawPoints(gl);
		drawMarkers(gl);
		drawTexts(gl);
		
		// Restore modelviewMatrix and projection matrix
		gl.glViewport(0, 0, (int) width, (int) height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(projectionMatrix, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(localMVMatrix, 0);
	}
	
	/**
	 * Shifts both the camera and the look-at point sideways by the same offset, so the eyes look
	 * in parallel; convergence comes from the frustum shift in renderEye.
	 */
	private void updateEyeMatrices(GL10 gl, final int side) {
		// Recompute left and right eye modelviewMatrixes (as copies of base-class modelviewMatrix
		// with different camera position).		
		if (matricesChangeCount > 0) {
			if (matricesChangeCount > 1) {
				matricesChangeCount = 0; // optimization: update once, but only until next camera change event 
			} else {
				matricesChangeCount++;
			}
			// Locks because focusPoint, cameraPos and upVector are camera state guarded by
			// generalLock, and because this overwrites the base modelviewMatrixDbl and
			// modelviewMatrix.
			generalLock.lock();
			try {

				final double scale = side == LEFT_SIDE ? -1 : 1;
				// The look-at target's z is taken as 0, matching the target passed below, so the
				// view direction is focus minus camera with -cameraPos.z as its z.
				cameraOffset.setCoords(focusPoint.x - cameraPos.x, focusPoint.y - cameraPos.y,
						-cameraPos.z);
				// Crossing the view direction with the up vector gives a sideways vector. After
				// normalizing and scaling it is 0.02 × stereo strength long, and it is negated for
				// the left eye.
				cameraOffset.crossProduct(cameraOffset, upVector);
				cameraOffset.normalize3D();
				cameraOffset.multiply(options.getStereoModeStrength() * 0.02f);
				Matrix.setLookAtM(modelviewMatrixDbl,
						cameraPos.x + scale * cameraOffset.x, cameraPos.y + scale
								* cameraOffset.y, cameraPos.z + scale
								* cameraOffset.z, focusPoint.x + scale
								* cameraOffset.x, focusPoint.y + scale
								* cameraOffset.y, 0 + scale * cameraOffset.z,
						upVector.x, upVector.y, upVector.z);

				Matrix.doubleToFloatM(modelviewMatrix, 0, modelviewMatrixDbl, 0);

				// Rebuilds the local modelview from this eye's matrix, and the result is copied
				// into this eye's arrays; after both calls the base fields hold the right eye's
				// view.
				updateLocalModelview();

				if (side == LEFT_SIDE) {
					Matrix.copyM(modelviewMatrix1Dbl, 0, modelviewMatrixDbl, 0);
					Matrix.doubleToFloatM(localMVMatrix1, 0, localMVMatrixDbl, 0);
				} else {
					Matrix.copyM(modelviewMatrix2Dbl, 0, modelviewMatrixDbl, 0);
					Matrix.doubleToFloatM(localMVMatrix2, 0, localMVMatrixDbl, 0);
				}

			} finally {
				generalLock.unlock();
			}
		}
	}
	
	/**
	 * Reports support only when both the display-setting class and its
	 * setStereoscopic3DFormat(Surface, int) method resolve; each lookup failure returns false.
	 */
	public static boolean isHTC3DSupported() {
		ClassLoader classLoader = MapRenderer3DFlatStereo.class.getClassLoader();
		try {
			Class<?> displaySettingClass = classLoader.loadClass("com.htc.view.DisplaySetting");
	        displaySettingClass.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
	        return true;
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return false;
	}
	
	/**
	 * Only checks that the class loads; the constructor and method are resolved later in
	 * enableReal3DStereo.
	 */
	public static boolean isReal3DSupported() {
		ClassLoader classLoader = MapRenderer3DFlatStereo.class.getClassLoader();
		try {
			classLoader.loadClass("com.lge.real3d.Real3D");
			return true;
		} catch (ClassNotFoundException e) {
		}
		return false;
	}
	
	private static boolean enableHTC3DStereo(Surface surface, int width, int height) {
		boolean enable = width > height; // enable only if landscape
		
		try {
			ClassLoader classLoader = MapRenderer3DFlatStereo.class.getClassLoader();
			Class<?> displaySetting = classLoader.loadClass("com.htc.view.DisplaySetting");
			Method m = displaySetting.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
			// Static call with 1 to switch stereo on or 0 to switch it off. The method returns
			// true only when enabling in landscape and the call itself returns true; any
			// reflective failure is logged and gives false.
			Boolean result = (Boolean) m.invoke(null, surface, enable ? 1 : 0);
			Log.debug("enableHTC3DStereo: HTC 3D stereo enabled: " + enable + ", result: " + result);
			return enable && result;
		} catch (Exception e) {
			Log.debug("enableHTC3DStereo: exception while switching to/from stereo mode: " + e);
		}
		return false;
	}

    private static boolean enableReal3DStereo(SurfaceHolder holder, int width, int height) {
		ClassLoader classLoader = MapRenderer3DFlatStereo.class.getClassLoader();
		boolean enable = width > height; // enable only if landscape

		try {
			Class<?> realThreeDClass = classLoader.loadClass("com.lge.real3d.Real3D");
			Constructor<?> realThreeDConstructor = realThreeDClass.getConstructor(SurfaceHolder.class);

			Object realThreeDObject = realThreeDConstructor.newInstance(holder);
			Method setReal3DMethod = null;

			Class<?> realThreeDInfoClass = classLoader.loadClass("com.lge.real3d.Real3DInfo");
			Constructor<?> realThreeDInfoConstructor = realThreeDInfoClass.getConstructor(boolean.class, int.class, int.class);

			// Both the first and the second argument encode enable; the method then returns enable
			// once the setting has been applied to the holder.
			Object realThreeDInfoObject = realThreeDInfoConstructor.newInstance(enable, enable ? 1 : 0, 0);
			setReal3DMethod = realThreeDClass.getMethod("setReal3DInfo", realThreeDInfoClass);
			setReal3DMethod.invoke(realThreeDObject, realThreeDInfoObject);

			Log.debug("enableReal3DStereo: Real 3D stereo enabled: " + enable);
			return enable;
		} catch (Exception e) {
			Log.debug("enableReal3DStereo: exception while switching to/from stereo mode: " + e);
		}

		return false;
	}
}
