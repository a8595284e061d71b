/*
 * Draws a layer's visible 3D polygons as colored triangles, and can redraw the same triangles in
 * flat per-element colors for picking. Both draw and drawPicking first call fillBuffers, which
 * rebuilds the shared vertex, color and picking-color buffers from the layer's current elements.
 * They then submit those buffers to GL in batches. Because the buffers are rebuilt on each call,
 * update and release have empty bodies. Vertices are stored relative to the camera position, and
 * colors are premultiplied by the style alpha.
 */
package com.renvinor.renderers.drawers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;
import com.renvinor.style.Style;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.Polygon3DLayer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for 3D polygons.
 */
public class Polygon3DRenderer implements PickableRenderer {
	private final Polygon3DLayer layer;
	/**
	 * Camera-relative x, y, z triples for every visible vertex, rebuilt by fillBuffers.
	 */
	private FloatVertexBuffer vertexBuffer;
	/**
	 * One RGBA byte quadruple per vertex, so index k*4 here lines up with vertex k*3 in
	 * vertexBuffer.
	 */
	private ByteVertexBuffer colorBuffer;
	/**
	 * Filled only when fillBuffers receives a PickingState; after a plain draw it is left empty.
	 */
	private ByteVertexBuffer pickingColorBuffer;
	/**
	 * Scratch array of four bytes that ColorUtils fills with an encoded element id before it is
	 * copied into pickingColorBuffer.
	 */
	private byte[] pickingColor;

	public Polygon3DRenderer(final Polygon3DLayer layer) {
		this.vertexBuffer = new FloatVertexBuffer();
		this.colorBuffer = new ByteVertexBuffer();
		this.pickingColorBuffer = new ByteVertexBuffer();
		this.pickingColor = new byte[4];
		this.layer = layer;
	}

	@Override
	public void draw(final GL10 gl10, final CameraState cameraState) {
		gl10.glDisable(GL10.GL_TEXTURE_2D);
		gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Passing null skips building picking colors, since draw only reads colorBuffer.
		this.fillBuffers(cameraState, null);

		int maxVerts = GLUtils.getMaxVertexBufferSize(gl10);
		// Vertices are submitted in batches of at most maxVerts, since the GL limit may be smaller
		// than the whole buffer. maxVerts is rounded down to whole triangles: with 10000 vertices
		// and a limit of 4096 this draws 4095, 4095 and 1810.
		for (int k = 0; k < vertexBuffer.size() / 3; k += maxVerts) {
			int count = Math.min(maxVerts, vertexBuffer.size() / 3 - k);
			gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.build(k * 3, count * 3));
			gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl10.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer.build(k * 4, count * 4));
			gl10.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl10.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
		}
		gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	@Override
	public MapPos getLabelPos(final VectorElement element, final CameraState state, final MapPos labelMapPos) {
		if (element instanceof Polygon3D) {
			// Returns the precomputed label position stored in the polygon's internal state
			// instead of the proposed one.
			return ((Polygon3D) element).getInternalState().labelMapPos;
		}
		return labelMapPos;
	}

	@Override
	public void drawPicking(final GL10 gl10, final CameraState cameraState, final PickingState pickingState) {
		gl10.glDisable(GL10.GL_TEXTURE_2D);
		gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Rebuilds all buffers with picking colors, binding each visible element through
		// pickingState.bindElement.
		this.fillBuffers(cameraState, pickingState);

		int maxVerts = GLUtils.getMaxVertexBufferSize(gl10);
		// Same batching as draw, but color comes from pickingColorBuffer so each drawn pixel
		// identifies its element.
		for (int k = 0; k < vertexBuffer.size() / 3; k += maxVerts) {
			int count = Math.min(maxVerts, vertexBuffer.size() / 3 - k);
			gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.build(k * 3, count * 3));
			gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl10.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, pickingColorBuffer.build(k * 4, count * 4));
			gl10.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl10.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
		}
		gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	private void fillBuffers(final CameraState state, final PickingState pickingState) {
		// A null list is treated as empty, so the buffers are still cleared and nothing is drawn.
		List<Polygon3D> visibleElements = this.layer.getVisibleElements();
		if (visibleElements == null) {
			visibleElements = new ArrayList<Polygon3D>();
		}
		MapPos cameraPos = state.cameraPos;
		// Clearing first means each call reflects only the elements visible now.
		this.vertexBuffer.clear();
		this.colorBuffer.clear();
		this.pickingColorBuffer.clear();

		for (Polygon3D element : visibleElements) {
			Style style = element.getInternalState().activeStyle;
			// Elements without an active style add neither vertices nor colors, which keeps the
			// buffers aligned.
			if (style == null) {
				continue;
			}
			MapPos originMapPos = element.getInternalState().originMapPos;
			// The offset is taken in double precision before narrowing to float, which keeps
			// precision when map coordinates are large but the camera is close by.
			float originX = (float) (originMapPos.x - cameraPos.x);
			float originY = (float) (originMapPos.y - cameraPos.y);
			float originZ = (float) (originMapPos.z - cameraPos.z);

			float[] vertices = element.getInternalState().vertices;
			int vertexIndex = 0;
			// A trailing partial triple in vertices is ignored.
			while (vertexIndex + 3 <= vertices.length) {
				this.vertexBuffer.add(vertices[vertexIndex + 0] + originX,
						vertices[vertexIndex + 1] + originY,
						vertices[vertexIndex + 2] + originZ);
				vertexIndex += 3;
			}

			Color polygonColor = style.color;
			float[] colors = element.getInternalState().colors;
			// The colors array must hold one RGB triple per vertex. Otherwise colorBuffer and
			// vertexBuffer drift apart, and the batch offsets in draw pair vertices with the wrong
			// colors.
			for (int i = 0; i < colors.length; i += 3) {
				// Channels are premultiplied by alpha. With a color of 1.0, style r 0.5 and style
				// a 0.5, r is 1.0*0.5*255 = 127.5, which times 0.5 gives 63.75 and is stored as
				// 63; alpha is stored as 127.
				float r = colors[i + 0] * polygonColor.a * 255.0f;
				float g = colors[i + 1] * polygonColor.a * 255.0f;
				float b = colors[i + 2] * polygonColor.a * 255.0f;
				// The float-to-byte cast goes through int, so 200 becomes -56 in Java but reads
				// back as 200 under GL_UNSIGNED_BYTE.
				this.colorBuffer.add((byte) (r * polygonColor.r),
						(byte) (g * polygonColor.g),
						(byte) (b * polygonColor.b),
						(byte) (255.0f * polygonColor.a));
			}

			if (pickingState != null) {
				// bindElement yields an integer id for the element, which is encoded into the four
				// bytes of pickingColor.
				ColorUtils.encodeIntAsColor(pickingState.bindElement(element), this.pickingColor);
				// The same picking color is written once per vertex, so the whole polygon carries
				// one id.
				for (int i = 0; i < colors.length; i += 3) {
					this.pickingColorBuffer.add(this.pickingColor[0], this.pickingColor[1], this.pickingColor[2], this.pickingColor[3]);
				}
			}
		}
	}

	@Override
	public void update(final GL10 gl10) {
	}

	@Override
	public boolean isBlended() {
		// Returns true unconditionally, as the per-vertex colors carry alpha.
		return true;
	}

	@Override
	public boolean isDepthTested() {
		return true;
	}

	@Override
	public void release(final GL10 gl10) {
	}
}
