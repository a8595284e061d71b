/*
 * Draws text labels as textured quads, one per visible text, and manages the GL textures behind
 * them. update runs before draw: it swaps two texture maps, reuses textures that are still needed,
 * uploads at most four new ones per call, deletes the rest and stores the text list for draw. draw
 * then positions, orients and scales each quad from its style, the camera state and its texture
 * size. It skips any text whose texture is not uploaded yet. allTexturesReady reports through
 * isDepthTested whether every label is uploaded and has finished fading in.
 */
package com.renvinor.renderers.drawers;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.TextLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for text labels.
 */
public class TextRenderer implements PickableRenderer {
	private final TextLayer layer;
	/**
	 * Texture ids in use for the current frame, keyed by texture info; draw only draws texts found
	 * here.
	 */
	private Map<TextureInfo, Integer> textures;
	/**
	 * Holds last frame's map during update and is cleared at the end of update, so outside update
	 * it is empty.
	 */
	private Map<TextureInfo, Integer> previousTextures;
	private List<Text> texts;
	/**
	 * False while any text still waits for upload or is within its 400 ms fade-in.
	 */
	private boolean allTexturesReady;

	public TextRenderer(final TextLayer layer) {
		this.texts = new ArrayList<Text>();
		this.textures = new HashMap<TextureInfo, Integer>();
		this.previousTextures = new HashMap<TextureInfo, Integer>();
		this.allTexturesReady = false;
		this.layer = layer;
	}

	@Override
	public void update(final GL10 gl10) {
		List<Text> elements = null;
		// A hidden layer is handled as an empty list, so all of its textures get deleted below.
		if (this.layer.isVisible()) {
			elements = this.layer.getVisibleElements();
		}
		if (elements == null) {
			elements = new ArrayList<Text>();
		}
		// Swapping the maps makes last frame's ids the lookup source and reuses the other map,
		// emptied by the previous update, for this frame.
		Map<TextureInfo, Integer> helperTextures = this.previousTextures;
		this.previousTextures = this.textures;
		this.textures = helperTextures;
		this.allTexturesReady = true;
		// Caps texture uploads at four per call; texts beyond that are skipped this time and
		// picked up by later calls.
		int maxUpdates = 4;
		long currentTime = System.currentTimeMillis();
		boolean fadeText = this.layer.isTextFading();
		for (Text text : elements) {
			if (text.getInternalState().activeStyle == null || text.getInternalState().textVisible == false) {
				continue;
			}
			// A text whose timestamp is less than 400 ms old is still fading in.
			if (fadeText && text.getInternalState().textTimestamp + 400L > currentTime) {
				this.allTexturesReady = false;
			}
			TextureInfo textureInfo = text.getInternalState().getTextureInfo();
			int textureId;
			Integer cachedTextureId = this.previousTextures.get(textureInfo);
			if (cachedTextureId == null) {
				if (maxUpdates < 1) {
					this.allTexturesReady = false;
					// Skipped texts are absent from textures, so draw leaves them out until a
					// later update uploads them.
					continue;
				}
				// upload texture
				synchronized (textureInfo) {
					// Holds the textureInfo lock while its bitmap is read for upload.
					textureId = GLUtils.buildMipmaps(gl10, textureInfo.bitmap);
				}
				// Clamp wrapping applies to the currently bound 2D texture and keeps edge texels
				// from repeating across the quad.
				gl10.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl10.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				maxUpdates -= 1;
			} else {
				textureId = cachedTextureId;
			}
			this.textures.put(textureInfo, textureId);
		}
		// Any id in the old map that this frame did not reuse is deleted, so a texture lives only
		// while some visible text needs it.
		for (Map.Entry<TextureInfo, Integer> entry : this.previousTextures.entrySet()) {
			TextureInfo textureInfo = entry.getKey();
			int textureId = entry.getValue();
			if (this.textures.containsKey(textureInfo) == false) {
				// delete old texture
				GLUtils.deleteTexture(gl10, textureId);
			}
		}
		// Emptying the old map prepares it for the next swap.
		this.previousTextures.clear();
		this.texts = elements;
	}

	@Override
	public boolean isDepthTested() {
		// Depth testing turns on only once all labels are uploaded and fully faded in.
		return this.allTexturesReady;
	}

	@Override
	public boolean isBlended() {
		// Blending follows the layer's z-ordering setting.
		return this.layer.isZOrdered();
	}

	@Override
	public void release(final GL10 gl10) {
		// Only textures needs deleting, because previousTextures is emptied at the end of every
		// update.
		for (Integer textureId : this.textures.values()) {
			GLUtils.deleteTexture(gl10, textureId);
		}
		this.textures.clear();
		this.texts = new ArrayList<Text>();
	}

	@Override
	public void draw(final GL10 gl10, final CameraState cameraState) {
		// Opaque white is the default modulation color; it is reset after the loop as well, since
		// fading changes it.
		gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl10.glEnable(GL10.GL_TEXTURE_2D);
		gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		MapPos cameraPos = cameraState.cameraPos;
		long currentTime = System.currentTimeMillis();
		boolean fadeText = this.layer.isTextFading();

		for (Text text : this.texts) {
			TextStyle style = (TextStyle) text.getInternalState().activeStyle;
			if (style == null) {
				continue;
			}
			TextureInfo textureInfo = text.getInternalState().getTextureInfo();
			if (textureInfo == null) {
				continue;
			}
			Integer textureIdObj = this.textures.get(textureInfo);
			if (textureIdObj == null) {
				continue;
			}
			int textureId = textureIdObj;

			MapPos origin = text.getInternalState().mapPos;
			// Angle of the text relative to the screen, kept within 0 to 360: a camera at 30 and a
			// text at 250 give (30 - 250 + 360) % 360 = 140.
			float imageRotation = (cameraState.rotationDeg - text.getInternalState().rotationDeg + 360.0f) % 360.0f;

			gl10.glPushMatrix();
			gl10.glTranslatef((float) (origin.x - cameraPos.x),
					(float) (origin.y - cameraPos.y),
					(float) (style.offset3DZ - cameraPos.z));
			boolean rotated180 = false;
			// Case 0 rotates with the camera and tilts with it, and case 1 rotates with the camera
			// but stays flat. Case 2 uses only the text's own rotation, turned 180 degrees when
			// the text would read upside down. Other values add no rotation.
			switch (style.orientation) {
			case 0:
				gl10.glRotatef(text.getInternalState().rotationDeg + cameraState.rotationDeg, 0, 0, 1);
				gl10.glRotatef(cameraState.tiltDeg, 1, 0, 0);
				break;
			case 1:
				gl10.glRotatef(text.getInternalState().rotationDeg + cameraState.rotationDeg, 0, 0, 1);
				break;
			case 2:
				// With the 140 from above, rotated180 is true and the quad is rotated by 250 + 180
				// = 430 degrees.
				if (imageRotation > 90.0f && imageRotation < 270.0f) {
					rotated180 = true;
				}
				gl10.glRotatef(rotated180 ? text.getInternalState().rotationDeg + 180 : text.getInternalState().rotationDeg, 0, 0, 1);
				break;
			default:
				break;
			}
			// Anchor offsets are half the texture size times the anchor, divided by zoomPow2; the
			// y anchor flips sign when rotated180 so the label stays on the same side.
			gl10.glTranslatef((style.offset2DX + style.anchorX * textureInfo.width * 0.5f) / cameraState.zoomPow2,
					(style.offset2DY + (rotated180 ? -style.anchorY : style.anchorY) * textureInfo.height * 0.5f) / cameraState.zoomPow2,
					0.0f);
			// Scaling the unit quad by texture size over zoomPow2 means that doubling zoomPow2
			// halves the quad in map units.
			gl10.glScalef(textureInfo.width / cameraState.zoomPow2, textureInfo.height / cameraState.zoomPow2, 1.0f);
			gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureInfo.texCoordBuf);
			if (fadeText) {
				// Alpha rises linearly over 400 ms, so a text 200 ms old gets 0.5; all four
				// channels use it, matching premultiplied alpha.
				float alpha = Math.min(1.0f, (currentTime - text.getInternalState().textTimestamp) / 400.0f);
				gl10.glColor4f(alpha, alpha, alpha, alpha);
			}
			GLUtils.drawQuad(gl10);
			gl10.glPopMatrix();
		}

		gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public MapPos getLabelPos(final VectorElement element, final CameraState state, final MapPos labelMapPos) {
		if (element instanceof Text) {
			// Text labels anchor at their own map position.
			return ((Text) element).getInternalState().mapPos;
		}
		return labelMapPos;
	}

	@Override
	public void drawPicking(final GL10 gl10, final CameraState cameraState, final PickingState pickingState) {
		// Text renderer doesn't support picking
	}
}
