/*
 * Renders a string as a map label anchored at its own position or at a BaseElement (a point or a
 * polyline) whose coordinates are projected with it. Placement lives in a TextInternalState that
 * calculateInternalState and updateInternalPlacement replace rather than edit, and the measured
 * text, its size and the cached TextureInfo are carried into each new state. setActiveStyle
 * re-measures the text and drops the texture when colour, font, size or text change, and
 * getTextureInfo later draws a fresh bitmap on demand.
 */
package com.renvinor.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.projections.Projection;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Text extends VectorElement {
  /**
   * Whatever the text is attached to; calculateInternalState projects its map coordinates and
   * keeps the result on the element.
   */
  public static abstract class BaseElement {
    protected abstract void calculateInternalState(Projection proj);
  }
  
  public static class BaseLine extends BaseElement {
    public final List<MapPos> mapPoses;
    public List<MapPos> mapPosesInternal;
    
    public BaseLine(List<MapPos> mapPoses) {
      this.mapPoses = new ArrayList<MapPos>(mapPoses);
    }

    @Override
    protected void calculateInternalState(Projection proj) {
      mapPosesInternal = new ArrayList<MapPos>();
      for (MapPos mapPos : mapPoses ) {
        mapPosesInternal.add(proj.toInternal(mapPos.x, mapPos.y));
      }
    }
  }
  
  public static class BasePoint extends BaseElement {
    public final MapPos mapPos;
    public MapPos mapPosInternal;
    
    public BasePoint(MapPos mapPos) {
      this.mapPos = mapPos;
    }

    @Override
    protected void calculateInternalState(Projection proj) {
      mapPosInternal = proj.toInternal(mapPos.x, mapPos.y);
    }
  }
  
  /**
   * Snapshot for one anchor and rotation, made anew on every move; textVisible starts false on
   * each instance.
   */
  public static class TextInternalState extends InternalState {
    public final MapPos mapPos;
    public final float rotationDeg;
    public volatile boolean textVisible;

    public long textTimestamp;
    public String text;
    public float textWidth;
    public float textHeight;

    private volatile TextureInfo textureInfo;
    
    public TextInternalState(MapPos mapPos, float rotationDeg, Envelope envelope) {
      super(envelope);

      this.mapPos = mapPos;
      this.rotationDeg = rotationDeg;
    }
    
    /**
     * Builds the texture lazily from the current text and active style and caches it until
     * releaseTextureInfo; returns null while no style is active.
     */
    public synchronized TextureInfo getTextureInfo() {
      TextStyle style = (TextStyle) activeStyle;
      if (style == null) {
        return null;
      }
      
      TextureInfo textureInfo = this.textureInfo;
      if (textureInfo == null) {
        textureInfo = createTextureInfo(text, style);
        this.textureInfo = textureInfo;
      }

      return textureInfo;
    }

    public synchronized void releaseTextureInfo() {
      TextureInfo textureInfo = this.textureInfo;
      if (textureInfo != null) {
        // Cleared before recycling so the next getTextureInfo builds a new texture instead of
        // handing out a recycled bitmap; recycling runs under the TextureInfo's own monitor, so it
        // waits for other blocks holding that lock.
        this.textureInfo = null;

        synchronized (textureInfo) {
          textureInfo.bitmap.recycle();
        }
      }
    }
  }
  
  private String text;
  private MapPos mapPos;
  private float rotation;
  private BaseElement baseElement;

  public Text(MapPos mapPos, String text, TextStyle style, Object userData) {
    this(mapPos, text, new StyleSet<TextStyle>(style), userData);
  }

  public Text(MapPos mapPos, String text, StyleSet<TextStyle> styleSet, Object userData) {
    super(null, styleSet, userData);

    baseElement = null;
    this.text = text;
    this.mapPos = mapPos;
  }

  public Text(BaseElement baseElement, String text, TextStyle style, Object userData) {
    this(baseElement, text, new StyleSet<TextStyle>(style), userData);
  }
  
  public Text(BaseElement baseElement, String text, StyleSet<TextStyle> styleSet, Object userData) {
    super(null, styleSet, userData);
    
    this.baseElement = baseElement;
    this.text = text;
    // Anchored texts start at NaN coordinates; updateInternalPlacement can later store a real
    // position.
    this.mapPos = new MapPos(Double.NaN, Double.NaN);
  }
  
  public StyleSet<TextStyle> getStyleSet() {
    return (StyleSet<TextStyle>) super.getStyleSet();
  }
  
  public void setStyle(TextStyle style) {
    setStyleSet(new StyleSet<TextStyle>(style));
  }
  
  public void setStyleSet(StyleSet<TextStyle> styleSet) {
    if (!styleSet.equals(this.styleSet)) {
      this.styleSet = styleSet;
      updateActiveStyle();
    }
  }
  
  public BaseElement getBaseElement() {
    return baseElement;
  }

  public void setBaseElement(BaseElement baseElement) {
    if (baseElement != this.baseElement) {
      this.baseElement = baseElement;
      updateInternalState();
    }
  }
  
  public MapPos getMapPos() {
    return mapPos;
  }
  
  public void setMapPos(MapPos mapPos) {
    if (!mapPos.equals(this.mapPos)) {
      this.mapPos = mapPos;
      updateInternalState();
    }
  }

  public float getRotation() {
    return rotation;
  }
  
  public void setRotation(float rotation) {
    if (rotation != this.rotation) {
      this.rotation = rotation;
      updateInternalState();
    }
  }
  
  public String getText() {
    return text;
  }
  
  public void setText(String text) {
    // The new text must not be null; a change only restyles, letting setActiveStyle re-measure it.
    if (!text.equals(this.text)) {
      this.text = text;
      updateActiveStyle();
    }
  }
  
  @Override
  public synchronized void setActiveStyle(int zoom) {
    TextInternalState internalState = (TextInternalState) this.internalState;
    if (internalState == null) {
      return;
    }

    TextStyle prevStyle = (TextStyle) internalState.activeStyle;
    TextStyle newStyle = visible ? (TextStyle) styleSet.getZoomStyle(zoom) : null;

    if (newStyle == null) {
      clearActiveStyle();
    } else {
      // Re-measure when there was no previous style or when colour, font or size changed;
      // otherwise the stored size and texture stay valid.
      boolean invalidate = prevStyle == null || !newStyle.color.equals(prevStyle.color) || !newStyle.font.equals(prevStyle.font) || newStyle.size != prevStyle.size;
      // Compared by reference: the state keeps the String object measured last, and setText only
      // stores strings unequal to the old one, so a different object means new text.
      invalidate |= internalState.text != text;

      if (invalidate) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(newStyle.font);
        paint.setTextSize(newStyle.size);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        // Measured as in createTextureInfo with 2 px padding per side, e.g. a 96 px string gives
        // 100, and ascent -15 with descent 4 gives 23.
        float textWidth = paint.measureText(text) + 4;
        float textHeight = -fontMetrics.ascent + fontMetrics.descent + 4;

        internalState.text = text;
        // Scaled by 0.006 × 500000 = 3000, so 100 px becomes 300000, the same values
        // createTextureInfo passes to its TextureInfo.
        internalState.textWidth = textWidth * 0.006f * 500000;
        internalState.textHeight = textHeight * 0.006f * 500000;

        // Drops the old bitmap so the next getTextureInfo draws with the new style and text.
        internalState.releaseTextureInfo();
      }

      internalState.zoom = zoom;
      internalState.activeStyle = newStyle;
    }
  }

  public synchronized void clearActiveStyle() {
    TextInternalState internalState = (TextInternalState) this.internalState;
    if (internalState == null) {
      return;
    }

    internalState.releaseTextureInfo();
    internalState.zoom = 0;
    internalState.activeStyle = null;
  }

  /**
   * Takes an internal position and converts it back to map coordinates through the layer's
   * projection, so the element must be attached; nothing happens unless position or rotation
   * changed.
   */
  public synchronized void updateInternalPlacement(MapPos internalMapPos, float rotation) {
    MapPos newMapPos = layer.getProjection().fromInternal(internalMapPos.x, internalMapPos.y);
    if (!newMapPos.equals(mapPos) || rotation != this.rotation) {
      mapPos = newMapPos;
      this.rotation = rotation;

      // Without a state yet only the fields are stored; calculateInternalState projects them when
      // it runs.
      if (internalState == null) {
        return;
      }

      Envelope envelope = new Envelope(internalMapPos.x, internalMapPos.y);

      // A new state is needed because mapPos and rotationDeg are final; setInternalState carries
      // the text data over.
      setInternalState(new TextInternalState(internalMapPos, rotation, envelope));
    }
  }
  
  protected static TextureInfo createTextureInfo(String text, TextStyle style) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTypeface(style.font);
    paint.setTextSize(style.size);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    
    float textWidth = paint.measureText(text) + 4;
    float textHeight = -fontMetrics.ascent + fontMetrics.descent + 4;
    
    // The bitmap takes its sizes from Utils.upperPow2, and w and h below are the fractions of
    // those sizes that the padded text fills.
    int pow2Width = Utils.upperPow2((int) textWidth);
    int pow2Height = Utils.upperPow2((int) textHeight);

    float w = textWidth / pow2Width;
    float h = textHeight / pow2Height;
    float[] texCoords = new float[8];
    texCoords[0] = 0.0f; texCoords[1] = h;
    texCoords[2] = w; texCoords[3] = h;
    texCoords[4] = 0.0f; texCoords[5] = 0.0f;
    texCoords[6] = w; texCoords[7] = 0.0f;
    
    Bitmap bitmap = Bitmap.createBitmap(pow2Width, pow2Height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // The white 4 px stroke is drawn first and the fill in the style colour over it, giving a
    // white outline; the 2 px offset keeps the outer half of the stroke inside the bitmap.
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4);
    canvas.drawText(text, 2, -fontMetrics.ascent + 2, paint);
    paint.setColor(style.color.colorInt);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawText(text, 2, -fontMetrics.ascent + 2, paint);
    
    return new TextureInfo(bitmap, texCoords, textWidth * 0.006f * 500000, textHeight * 0.006f * 500000);
  }

  @Override
  public TextInternalState getInternalState() {
    return (TextInternalState) internalState;
  }
  
  /**
   * Carrying the measured text, size and texture over spares re-measuring and re-rendering after a
   * move.
   */
  protected void setInternalState(TextInternalState internalState) {
    TextInternalState oldState = (TextInternalState) this.internalState;
    if (oldState != null) {
      internalState.text = oldState.text;
      internalState.textWidth = oldState.textWidth;
      internalState.textHeight = oldState.textHeight;
      internalState.textureInfo = oldState.textureInfo;
    }

    internalState.textTimestamp = System.currentTimeMillis();
    internalState.textVisible = false;

    super.setInternalState(internalState);
  }

  @Override
  public void calculateInternalState() {
    // Needs an attached layer for its projection; the base element is projected first.
    if (baseElement != null) {
      baseElement.calculateInternalState(layer.getProjection());
    }

    MapPos internalMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
    Envelope envelope = new Envelope(internalMapPos.x, internalMapPos.y);

    setInternalState(new TextInternalState(internalMapPos, rotation, envelope));
  }

  @Override
  public MapPos calculateInternalClickPos(MapPos internalClickPos) {
    TextInternalState internalState = (TextInternalState) this.internalState;
    if (internalState != null) {
      return internalState.mapPos;
    }
    return null;
  }
}
