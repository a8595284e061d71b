package com.renvinor.components;

import android.graphics.Bitmap;

import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Utils;

/**
 * Container for various map specific options (antialiasing, panning modes, etc).
 */
public class Options {			
	public static final int DEFAULT_TILE_SIZE = 256;
	public static final float DEFAULT_DRAW_DISTANCE = 8.0f;
	/**
	 * Clamped to 120..160 by setPreloadFOV.
	 */
	public static final float DEFAULT_PRELOAD_FOV = 130;
	public static final float DEFAULT_SKY_OFFSET = 4.86f;
	public static final int DEFAULT_CLEAR_COLOR = 0xFFFFFFFF;
	public static final int DEFAULT_BACKGROUND_PLANE_COLOR = 0xFFB2B2B2;
	
	public static final int NORMAL_RENDERMODE = 0;
	public static final int STEREO_RENDERMODE = 1;

	/**
	 * Drawing disabled.
	 */
	public static final int DRAW_NOTHING = 0;
	/**
	 * Drawing a solid color.
	 */

	public static final int DRAW_COLOR = 1;
	/**
	 * Drawing a bitmap.
	 */
	public static final int DRAW_BITMAP = 2;
	
	private final Components components;
	
	/**
	 * Options are volatile so that writes from the UI thread become visible to render and worker
	 * threads without locking.
	 */
	private volatile boolean preloading;
	private volatile float preloadFOV;
	private volatile float halfPreloadFOVTan;
	private volatile int skyDrawMode = DRAW_NOTHING;
	private volatile float skyOffset = DEFAULT_SKY_OFFSET;
	private volatile int backgroundPlaneDrawMode = DRAW_NOTHING;
	private volatile Color backgroundPlaneColor = new Color(DEFAULT_BACKGROUND_PLANE_COLOR); 
	private volatile int backgroundImageDrawMode = DRAW_NOTHING;
	private volatile Color clearColor = new Color(DEFAULT_CLEAR_COLOR);
	private volatile float drawDistance = DEFAULT_DRAW_DISTANCE;
	private volatile boolean tileFading;
	private volatile boolean seamlessHorizontalPan;
	private volatile boolean doubleClickZoomIn;
	private volatile boolean dualClickZoomOut;
	private volatile boolean kineticPanning;
	private volatile boolean kineticRotation;
	private volatile boolean generalPanningMode = true;
	private volatile boolean clickTypeDetection = true;
	private volatile int tileSize = DEFAULT_TILE_SIZE;
	private volatile float tileZoomLevelBias = 0.0f;
	private volatile int renderMode = NORMAL_RENDERMODE;
	private volatile float stereoModeStrength = 1.0f;
	/**
	 * Not volatile, unlike the other fields, so a new listener is not guaranteed to be seen at
	 * once on other threads.
	 */
	private MapListener mapListener;

	public Options(Components components) {
		this.components = components;
		
		// Run through the setter so that halfPreloadFOVTan matches preloadFOV.
		setPreloadFOV(DEFAULT_PRELOAD_FOV);
		// Default cache sizes: 15 MB of textures, 5 MB compressed in memory, 50 MB persistent.
		components.textureMemoryCache.setSize(15 * 1024 * 1024);
		components.compressedMemoryCache.setSize(5 * 1024 * 1024);
		components.persistentCache.setSize(50 * 1024 * 1024);
	}

	/**
	 * Is the pre-loading enabled
	 */
	public boolean isPreloading() {
		return preloading;
	}
	
	/**
	 * Sets the enable of pre-loading
	 */
	public void setPreloading(boolean preloading) {
		this.preloading = preloading;
	}
	
	/**
	 * returns the field of view of the pre-loading, default value is {@link #DEFAULT_PRELOAD_FOV}
	 */
	public float getPreloadFOV() {
		return preloadFOV;	
	}
	
	public float getHalfPreloadFOVTan() {
		return halfPreloadFOVTan;	
	}
	
	/**
	 * Sets the value of field of view of the pre-loading, which can from 120 to 160. <br>
	 * When exceed the boundary, it takes the closest value
	 */
	public void setPreloadFOV(float preloadFOV) {
		// Values are clamped, so 100 becomes 120 and 200 becomes 160.
		this.preloadFOV = Utils.toRange( preloadFOV, 120, 160);
		// Tangent of half the angle in radians; the default 130 gives tan(65 deg), about 2.14.
		this.halfPreloadFOVTan = (float) Math.tan(this.preloadFOV * 0.017453292F / 2);
	}
	
	/**
	 * Returns the sky draw mode. Sky drawing is disabled by default
	 */
	public int getSkyDrawMode() {
		return skyDrawMode;
	}

	/**
	 * Enable or disable world simulation with default sky. Sky is used to cover empty space in 3D view.
	 * {@link #DRAW_COLOR} is not supported for the sky and is treated as {@link #DRAW_NOTHING}.
	 *
	 * @param skyDrawMode
	 *            new sky drawing mode
	 */
	public void setSkyDrawMode(int skyDrawMode) {
		// DRAW_COLOR is stored as DRAW_NOTHING, so the getter never returns DRAW_COLOR.
		this.skyDrawMode = skyDrawMode == DRAW_COLOR ? DRAW_NOTHING : skyDrawMode;
	}
	

	/**
	 * Sets the bitmap to be used as a sky texture.
	 * @param bmp sky bitmap
	 */
	public void setSkyBitmap(Bitmap bmp) {
		// Handed straight to the current renderer, not stored here, so after a renderer reset it
		// must be set again.
		components.mapRenderers.getMapRenderer().setSkyBitmap(bmp);
	}
	

	/**
	 * Sets the relative offset of the horizon level, default value is {@value #DEFAULT_SKY_OFFSET}
	 */
	public void setSkyOffset(float skyOffset) {
		this.skyOffset = skyOffset;
	}

	
	/**
	 * Returns the sky offset value {@link #setSkyOffset(float)}
	 */
	public float getSkyOffset() {
		return skyOffset;
	}


	/**
	 * Returns the background plane draw mode
	 */
	public int getBackgroundPlaneDrawMode() {
		return backgroundPlaneDrawMode;
	}

	/**
	 * Sets the draw mode of the plane used to cover empty space in 3D view, default color is gray. <br>
	 */
	public void setBackgroundPlaneDrawMode(int backgroundPlaneDrawMode) {
		this.backgroundPlaneDrawMode = backgroundPlaneDrawMode;
	}
	

	public Color getBackgroundPlaneColor() {
		return backgroundPlaneColor;
	}

	/**
	 * Sets the color of the background plane, default value is {@value #DEFAULT_BACKGROUND_PLANE_COLOR}
	 * Example: { color = 0xFFB3B3B3 }
	 */
	public void setBackgroundPlaneColor(int backgroundPlaneColor) {
		this.backgroundPlaneColor = new Color(backgroundPlaneColor);
	}

	public void setBackgroundPlaneBitmap(Bitmap bmp) {
		components.mapRenderers.getMapRenderer().setBackgroundPlaneBitmap(bmp);
	}

	
	/**
	 * Returns the background image draw mode
	 */
	public int getBackgroundImageDrawMode() {
		return backgroundImageDrawMode;
	}


	/**
	 * Sets the draw mode of the background image, default disabled.
	 */
	public void setBackgroundImageDrawMode(int backgroundImageDrawMode) {
		this.backgroundImageDrawMode = backgroundImageDrawMode;		
	}
		
	
	/**
	 * Sets the Bitmap to be used as a background image. The drawing itself is controlled by
	 * {@link #setBackgroundImageDrawMode(int)}.
	 */
	public void setBackgroundImageBitmap(Bitmap bmp) {
		components.mapRenderers.getMapRenderer().setBackgroundImageBitmap(bmp);
	}

	/**
	 * Return the color value used to clean the screen,  default value {@link #DEFAULT_CLEAR_COLOR}
	 */
	public Color getClearColor() {
		return clearColor;
	}

	/**
	 * Sets the color value used to clean the screen, default value {@link #DEFAULT_CLEAR_COLOR} 
	 */
	public void setClearColor(int clearColor) {
		// Stored as a new Color object, so a reader sees either the whole old color or the whole
		// new one.
		this.clearColor = new Color(clearColor);
	}

	/**
	 * Returns the draw distance, default value is {@link #DEFAULT_DRAW_DISTANCE}
	 */
	public float getDrawDistance() {
		return drawDistance;
	}
	
	/**
	 * Sets the draw distance.
	 */
	public void setDrawDistance(float drawDistance) {
		this.drawDistance = drawDistance ; 
	}

	public boolean isTileFading() {
		return tileFading;
	}

	/**
	 * Enables or disables tile fading. <br>
	 * Default is false.
	 */
	public void setTileFading(boolean tileFading) {
		this.tileFading = tileFading;
	}

	/**
	 * Should to pan horizontally seamlessly.
	 */
	public boolean isSeamlessHorizontalPan() {
		return seamlessHorizontalPan;
	}

	/**
	 * Enables or disables seamless horizontal panning. <br>
	 * Default is false.
	 */
	public void setSeamlessHorizontalPan(boolean seamlessHorizontalPan) {
		this.seamlessHorizontalPan = seamlessHorizontalPan;
	}

	public boolean isDoubleClickZoomIn() {
		return doubleClickZoomIn;
	}

	/**
	 * Enables or disables zooming in on double click. <br>
	 * Default is false.
	 */
	public void setDoubleClickZoomIn(boolean doubleClickZoomIn) {
		this.doubleClickZoomIn = doubleClickZoomIn;
	}
	
	public boolean isDualClickZoomOut() {
		return dualClickZoomOut;
	}

	/**
	 * Enables or disables zooming out on dual click. <br>
	 * Default is false.
	 */
	public void setDualClickZoomOut(boolean dualClickZoomOut) {
		this.dualClickZoomOut = dualClickZoomOut;
	}
	
	public boolean isGeneralPanningMode() {
		return generalPanningMode;
	}


	/**
	 * General panning mode - true: used on scrolling screen in any direction. <br>
	 * Default is true.
	 */
	public void setGeneralPanningMode(boolean generalPanningMode) {
		this.generalPanningMode = generalPanningMode;
	}
	
	public boolean isClickTypeDetection() {
		return clickTypeDetection;
	}

	/**
	 * Enabled timed click detection. <br>
	 * Default is true.
	 */
	public void setClickTypeDetection(boolean clickTypeDetection) {
		this.clickTypeDetection = clickTypeDetection;
	}

	/**
	 * Gets the map listener that is notified during some events.
	 *
	 * @return the current map listener or null if no map listener specified
	 */
	public MapListener getMapListener() {
		return this.mapListener;
	}

	/**
	 * Sets the map listener that is notified during some events.
	 *
	 * @param newMapListener new map listener
	 */
	public void setMapListener(final MapListener newMapListener) {
		// Setting the same listener again does nothing; otherwise a new status handler replaces
		// the previous one on both task pools.
		if (this.mapListener != newMapListener) {
			this.mapListener = newMapListener;
			// The handler captures this listener; null is checked on every callback, so clearing
			// the listener leaves handlers that do nothing.
			CancelableThreadPoolExecutor.StatusHandler statusHandler = new CancelableThreadPoolExecutor.StatusHandler() {
				@Override
				public void onActivated() {
					if (newMapListener != null) {
						newMapListener.onBackgroundTaskStartedInternal();
					}
				}
				
				@Override
				public void onDeactivated() {
					if (newMapListener != null) {
						newMapListener.onBackgroundTaskFinishedInternal();
					}
				}
			};
			components.rasterTaskPool.setStatusHandler(statusHandler);
			components.vectorTaskPool.setStatusHandler(statusHandler);
		}
	}
	
	public void setTextureMemoryCacheSize(int maxCacheSize) {
		components.textureMemoryCache.setSize(maxCacheSize);
	}
	
	public void setCompressedMemoryCacheSize(int maxCacheSize) {
		components.compressedMemoryCache.setSize(maxCacheSize);
	}
	
	public void setPersistentCacheSize(int maxCacheSize) {
		components.persistentCache.setSize(maxCacheSize);
	}
	
	public void setPersistentCachePath(String path) {
		components.persistentCache.setPath(path);
	}
		
	public boolean isKineticPanning() {
		return kineticPanning;
	}

	/**
	 * Sets the value for if should kinetic panning be enabled
	 */
	public void setKineticPanning(boolean kineticPanning) {
		this.kineticPanning = kineticPanning;
	}
	
	public boolean isKineticRotation() {
		return kineticRotation;
	}
	
	/**
	 * Sets the value for is kinetic rotation enable
	 */
	public void setKineticRotation(boolean kineticRotation) {
		this.kineticRotation = kineticRotation;
	}

	
	public int getTileSize() {
		return tileSize;
	}

	/**
	 * Sets the tile graphics size 2 at power of n, default is 256x256 pixels.
	 */
	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}


	public float getTileZoomLevelBias() {
		return tileZoomLevelBias;
	}
	
	/**
	 * bias is addition to zoom to choose which tile level to use for each tile:  tile zoom level = camera zoom + bias.
	 *
	 * @param tileZoomLevelBias new bias
	 */
	public void setTileZoomLevelBias(float tileZoomLevelBias) {
		this.tileZoomLevelBias = tileZoomLevelBias;
	}

	public int getRenderMode() {
		return renderMode;
	}


	/**
	 * Sets the mode for OpenGL rendering
	 * 
	 * @param renderMode
	 *            NORMAL_RENDERMODE for normal OpenGL usage STEREO_RENDERMODE for stereo rendering.
	 */
	public boolean setRenderMode(int renderMode) {
		// The mode is only stored if the renderers accept the change; on failure the previous mode
		// stays and false is returned.
		if (renderMode != this.renderMode) {
			if (!components.mapRenderers.reset(renderMode)) {
				//failed to handle rendermode change, return previously set mode
				return false;
			}
			this.renderMode = renderMode;
		}
		return true;
	}


	public float getStereoModeStrength() {
		return stereoModeStrength;
	}


	/**
	 * stereoModeStrength: set the stereo mode strength. 0 is no strength, 1.0f is standard.
	 *
	 * @param stereoModeStrength the strength
	 */
	public void setStereoModeStrength(float stereoModeStrength) {
		this.stereoModeStrength = stereoModeStrength;
	}
}
