package com.renvinor.rasterlayers;

import com.renvinor.components.Bounds;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MapTile;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.utils.Const;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Abstract base class for raster layers. The renderer asks for each visible tile it lacks with
 * {@link #fetchTile}, after adding its full id ({@link #getTileIdOffset()} + tile id) to
 * components.retrievingTiles. The layer delivers the tile by adding its bitmap to
 * components.textureMemoryCache under the full id, removing the id from retrievingTiles (also when
 * the tile can't be had, so it may be asked again) and calling the renderer's requestRenderView().
 */
public abstract class RasterLayer extends Layer {

    /**
     * Texture coordinate data for a specific tile to be drawn.
     */
    public static class TileDrawData {
        public final float minX, minY, maxX, maxY;
        public final long fullTileId;
        public final FloatBuffer texBuf;

        /**
         * Stores the fields as given. The buffer is kept as a reference, so later writes to it are
         * seen by the renderer.
         */
        public TileDrawData(final float minX, final float minY, final float maxX, final float maxY, final long fullTileId, final FloatBuffer texBuf) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.fullTileId = fullTileId;
            this.texBuf = texBuf;
        }
    }

    /**
     * Volatile, and replaced as a whole list, so readers see either the old list or the new one.
     * The list contents are not copied.
     */
    protected volatile List<TileDrawData> visibleTiles;

    protected Color tileColor = new Color(0xffffffff);
    protected boolean tileFading = true;
    protected int fetchPriority = 0;

    protected Bounds bounds;
    protected final int minZoom;
    protected final int maxZoom;
    protected final int id;
    /**
     * Layer id times TILE_ID_OFFSET, which gives each layer its own range of full tile ids. Ids of
     * 2^13 or more overflow the product.
     */
    protected final long tileIdOffset;
    
    protected String location;
    
    protected RasterLayer(Projection projection, int minZoom, int maxZoom, int id, String location) {
        super(projection);
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.id = id;
        this.tileIdOffset = id * Const.TILE_ID_OFFSET;
        this.location = location;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public Color getTileColor() {
        return tileColor;
    }

    /**
     * Asks for a redraw only when the layer is attached to components. Before attachment the
     * colour is just stored.
     */
    public void setTileColor(Color tileColor) {
        this.tileColor = tileColor;
        Components components = getComponents();
        if (components != null) {
            components.mapRenderers.getMapRenderer().requestRenderView();
        }
    }

    public boolean isTileFading() {
        return tileFading;
    }

    public void setTileFading(boolean tileFading) {
        this.tileFading = tileFading;
    }

    public int getFetchPriority() {
        return fetchPriority;
    }

    /**
     * Only affects tasks submitted after the change. Already queued fetches keep their old
     * priority.
     */
    public void setFetchPriority(int fetchPriority) {
        this.fetchPriority = fetchPriority;
    }

    public int getId() {
        return id;
    }

    public long getTileIdOffset() {
        return tileIdOffset;
    }

    public synchronized List<TileDrawData> getVisibleTiles() {
        return visibleTiles;
    }

    /**
     * Triggers a redraw so that the new tile set becomes visible. With no components attached,
     * only the list is stored.
     */
    public synchronized void setVisibleTiles(List<TileDrawData> tiles) {
        visibleTiles = tiles;
        Components components = getComponents();
        if (components != null) {
            components.mapRenderers.getMapRenderer().requestRenderView();
        }
    }

    public abstract void fetchTile(final MapTile tile);

    public abstract void flush();

    /**
     * If the layer is not attached, the task is silently dropped and never run.
     */
    protected void executeFetchTask(Runnable task) {
        Components components = getComponents();
        if (components != null) {
            components.rasterTaskPool.execute(task, fetchPriority);
        }
    }
}
