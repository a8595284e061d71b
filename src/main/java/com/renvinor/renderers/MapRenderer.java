/*
 * Contract for the GL renderer behind the map view, extending GLSurfaceView.Renderer with camera
 * control, coordinate conversion, layer and selection notifications and screen capture.
 * AnimationQueue reads the current zoom, rotation, tilt and focus point through the getters when
 * an animation starts. It then writes interpolated values back through the update methods each
 * frame and calls requestRenderView to keep frames coming. MapRenderers uses getView to tell
 * whether a renderer is already attached to a view.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Vector;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;

public interface MapRenderer extends GLSurfaceView.Renderer {
	
	public void setBackgroundPlaneBitmap(Bitmap backgroundPlaneBitmap);

	public void setBackgroundImageBitmap(Bitmap backgroundImageBitmap);

	public void setSkyBitmap(Bitmap skyBitmap);

	public void onStartMapping();

	public void onStopMapping();

	public boolean onTouchEvent(MotionEvent event);
	
	public void frustumChanged();

	public void startKineticPanning();

	public void stopKineticPanning();

	public void startKineticRotation();

	public void stopKineticRotation();
	
	/**
	 * AnimationQueue calls this on each frame of a pan with the interpolated x and y only; the
	 * focus point's z is not passed.
	 */
	public void updateFocusPoint(double cx, double cy);
	
	public void updateZoom(float newZoomFactor);
	
	public void updateRotation(float newRotationFactor);
	
	/**
	 * The four update methods receive values already interpolated by AnimationQueue, while the
	 * durationMs methods below take an animation length instead.
	 */
	public void updateTilt(float newTiltFactor);

	/**
	 * Get current zoom level.
	 * @return current zoom level.
	 */
	public float getZoom();

	/**
	 * Get current rotation (in degrees).
	 * @return current rotation.
	 */
	public float getRotation();

	/**
	 * Get current tilting.
	 * @return current tilting
	 */
	public float getTilt();

	/**
	 * Get focus point position.
	 * @return focus point position.
	 */
	public MapPos getFocusPoint();

	/**
	 * Get current camera state. 
	 * @return {@link CameraState} object representing current state of the camera.
	 */
	public CameraState getCameraState();
	
	/**
	 * Get current camera position.
	 * @return camera position.
	 */
	public MapPos getCameraPos();

	public Vector getUpVector();
	
	public float getAspectRatio();
	
	/**
	 * Near and far planes take the terrain height as input.
	 */
	public float getNearPlane(double terrainHeight);

	public float getFarPlane(double terrainHeight);

	public float getBestZoom0Distance();
	
	/**
	 * Modelview matrices come back as double arrays, while the projection matrix is a float array.
	 */
	public double[] getModelviewMatrix();
	
	public double[] getModelviewProjectionMatrix();
	
	public float[] getProjectionMatrix();
	
	public MapPos mapTileToWorld(MapTile mapTile, MapPos pos);
	
	public MapTile worldToMapTile(double x, double y, int zoom, MutableMapPos tilePos);
	
	public MapPos worldToScreen(double x, double y, double height);

	public MapPos screenToWorld(double x, double y);

	/**
	 * Overload taking an explicit ground altitude for the picked point.
	 */
	public MapPos screenToWorld(double x, double y, float groundAltitude);

	public void layerChanged(Layer layer);

	public void layerVisibleElementsChanged(Layer layer);

	public void selectVectorElement(VectorElement element);

	public VectorElement getSelectedVectorElement();

	public void deselectVectorElement();

	/**
	 * AnimationQueue calls this after each add and after any update that leaves animations
	 * pending.
	 */
	public void requestRenderView();

	public void requestScreenCapture();
	
	public Bitmap getScreenCapture();
	
	public void setViewDistance(float drawDistance);

	public void setView(GLSurfaceView view);
	
	/**
	 * MapRenderers.reset replaces the renderer only while this returns null.
	 */
	public GLSurfaceView getView();

	public void setGeneralLock(boolean lock);

	public void click(float screenX, float screenY);
	
	public void longClick(float screenX, float screenY);

	/**
	 * Flag controlling horizontal camera teleportation.
	 * @param flag whether to allow horizontal camera teleportation
	 */
	public void horizontalTeleport(boolean flag);
	
	public void zoom(float zoom, int durationMs);

	public void rotate(float rotation, int durationMs);

	public void tilt(float tilt, int durationMs);

	public void setFocusPoint(double cx, double cy, int durationMs);
	
	public void setZoom(float zoom, int durationMs);

	public void setRotation(float rotation, int durationMs);
	
	public void setTilt(float tilt, int durationMs);
	
	public void setLookAtParams(double lat, double lon, double dist, double zoom,
            double tilt, double px, double py, double rotation, boolean flyTo, boolean rotatableCompass, boolean rotatableCompassShown);

	/**
	 * Shorter overload without px, py and rotation.
	 */
	public void setLookAtParams(double lat, double lon, double dist, double zoom,
            double tilt, boolean flyTo, boolean rotatableCompass, boolean rotatableCompassShown);

}
