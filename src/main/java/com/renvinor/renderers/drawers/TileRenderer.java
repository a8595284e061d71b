/*
 * Draws a raster layer's visible tiles as textured quads, cross-fading from the previous tile set
 * when the set changes. update fetches the visible tiles and starts a fade when the list reference
 * changes. It then advances fadeAlpha by 0.1 per call and forces it to 1 wherever fading is
 * disabled. draw paints the previous tiles at the layer alpha underneath the current tiles, whose
 * alpha is the layer alpha scaled by fadeAlpha. Each tile's texture comes from the texture cache,
 * and tiles without a cached texture are skipped.
 */
package com.renvinor.renderers.drawers;

import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class TileRenderer implements LayerRenderer {

	/**
	 * Fade progress of the current tiles, from 0 to 1; at 1 the previous tiles are no longer
	 * drawn.
	 */
	private float fadeAlpha;
	private List<TileDrawData> tiles;
	/**
	 * Tile list replaced by the latest change, drawn underneath while fadeAlpha is below 1.
	 */
	private List<TileDrawData> previousTiles;
	private final RasterLayer layer;
	private final TextureMemoryCache textureCache;
	private final Options options;
	/**
	 * Buffer holding the 12 floats of one quad, reused for every tile.
	 */
	private final FloatBuffer vertexBuffer;
	/**
	 * Four corners of three coordinates each.
	 */
	private final float[] vertexCoords = new float[12];

	public TileRenderer(final RasterLayer layer, final TextureMemoryCache textureCache, final Options options) {
		this.layer = layer;
		this.textureCache = textureCache;
		this.options = options;

		// Four bytes per float gives 48 bytes, allocated direct and in native order for use as a
		// GL client array.
		ByteBuffer bb = ByteBuffer.allocateDirect(4 * this.vertexCoords.length);
		bb.order(ByteOrder.nativeOrder());
		this.vertexBuffer = bb.asFloatBuffer();
	}

	@Override
	public void draw(final GL10 gl10, final CameraState state) {

		gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl10.glEnable(GL10.GL_TEXTURE_2D);

		Color tileColor = this.layer.getTileColor();

		// Previous tiles appear only mid-fade and are drawn at full layer alpha, so the new tiles
		// blend over them.
		if (this.fadeAlpha < 1.0f && this.previousTiles != null) {
			float layerAlpha = tileColor.a;
			// Color channels are premultiplied by the layer alpha.
			gl10.glColor4f(
					layerAlpha * tileColor.r,
					layerAlpha * tileColor.g,
					layerAlpha * tileColor.b,
					layerAlpha);
			for (TileDrawData drawData : this.previousTiles) {
				drawTile(gl10, drawData, state);
			}
		}

		if (this.tiles != null) {
			// The current tiles fade in: at fadeAlpha 0.3 and layer alpha 1 they draw at 0.3.
			float fadedAlpha = tileColor.a * this.fadeAlpha;
			gl10.glColor4f(
					fadedAlpha * tileColor.r,
					fadedAlpha * tileColor.g,
					fadedAlpha * tileColor.b,
					fadedAlpha);
			for (TileDrawData drawData : this.tiles) {
				drawTile(gl10, drawData, state);
			}
		}
		gl10.glColor4f(1, 1, 1, 1);
		gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void update(final GL10 gl10) {

		List<TileDrawData> newTiles = this.layer.getVisibleTiles();
		// Compares references, so a new list object starts a fade even if it holds the same tiles.
		if (this.tiles != newTiles) {
			// The first tile list appears without fading, since there is nothing to fade from.
			if (this.tiles == null) {
				this.fadeAlpha = 1.0f;
			} else {
				this.fadeAlpha = 0.0f;
			}
			this.previousTiles = this.tiles;
			this.tiles = newTiles;
		}

		if (this.fadeAlpha < 1) {
			// Each update advances the fade by 0.1, so a fade from 0 completes in about ten calls;
			// the clamp below absorbs float rounding.
			this.fadeAlpha += 0.1f;
		}
		if (this.fadeAlpha > 1) {
			this.fadeAlpha = 1;
		}
		// Fading is skipped when it is disabled globally or for this layer, when the tile color is
		// translucent, or when this layer is not the base layer.
		if (!this.options.isTileFading() || !this.layer.isTileFading()) {
			this.fadeAlpha = 1;
		}
		if (this.layer.getTileColor().a < 1) {
			this.fadeAlpha = 1;
		}
		Components components = this.layer.getComponents();
		if (components != null && components.layers.getBaseLayer() != this.layer) {
			this.fadeAlpha = 1;
		}
	}

	@Override
	public boolean isDepthTested() {
		// Depth testing stays off while a fade is in progress.
		return this.fadeAlpha >= 1;
	}

	private void drawTile(final GL10 gl10, final TileDrawData drawData, final CameraState state) {
		// A texture id of 0 means the cache has no texture for this tile, so the tile is skipped.
		int textureId = this.textureCache.getWithoutMod(drawData.fullTileId);
		if (textureId == 0) {
			return;
		}
		MapPos cameraPos = state.cameraPos;

		// Corners go in the order (minX,minY), (maxX,minY), (minX,maxY), (maxX,maxY), which a
		// triangle strip turns into two triangles. Coordinates are camera-relative, with the tile
		// plane at height 0.
		this.vertexCoords[0] = (float) (drawData.minX - cameraPos.x);
		this.vertexCoords[1] = (float) (drawData.minY - cameraPos.y);
		this.vertexCoords[2] = -(float) cameraPos.z;
		this.vertexCoords[3] = (float) (drawData.maxX - cameraPos.x);
		this.vertexCoords[4] = (float) (drawData.minY - cameraPos.y);
		this.vertexCoords[5] = -(float) cameraPos.z;
		this.vertexCoords[6] = (float) (drawData.minX - cameraPos.x);
		this.vertexCoords[7] = (float) (drawData.maxY - cameraPos.y);
		this.vertexCoords[8] = -(float) cameraPos.z;
		this.vertexCoords[9] = (float) (drawData.maxX - cameraPos.x);
		this.vertexCoords[10] = (float) (drawData.maxY - cameraPos.y);
		this.vertexCoords[11] = -(float) cameraPos.z;

		this.vertexBuffer.put(vertexCoords);
		// put advances the position to 12, so it is rewound for GL to read from the start.
		this.vertexBuffer.position(0);

		gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
		gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, drawData.texBuf);

		gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Draws 12 / 3 = 4 vertices.
		gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, this.vertexCoords.length / 3);
	}

	@Override
	public void release(final GL10 gl10) {
	}

	@Override
	public boolean isBlended() {
		// Tiles report as not blended whatever the tile alpha.
		return false;
	}
}
