package com.renvinor.renderers;

import com.renvinor.components.Components;
import com.renvinor.components.Options;

/**
 * Holds the active renderer and picks the stereo or flat implementation from the render mode.
 */
public class MapRenderers {

    private final Components components;
    private MapRenderer mapRenderer;

    public MapRenderers(Components components) {
        this.components = components;
        // If stereo is requested but unsupported, reset creates nothing, so fall back to the flat
        // renderer.
        if (!reset(components.options.getRenderMode())) {
        	mapRenderer = new MapRenderer3DFlat(components);
        }
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    /**
     * @return true if a new renderer was created, false if the current renderer is already attached to a view
     *         or stereo rendering is not supported
     */
    public boolean reset(final int renderMode) {

        // A renderer already attached to a view is never replaced.
        if (mapRenderer == null || mapRenderer.getView() == null) {
	        switch (renderMode) {
	
	        case Options.STEREO_RENDERMODE:
	        	if (MapRenderer3DFlatStereo.isHTC3DSupported() || MapRenderer3DFlatStereo.isReal3DSupported()) {
		        	mapRenderer = new MapRenderer3DFlatStereo(components);
		            return true;
	        	}
	            break;

	        default:
	        	mapRenderer = new MapRenderer3DFlat(components);
	            return true;
	        }
        }

        return false;
    }

}
