/*
 * Uploads each texture's bitmap on first request and reuses its texture id afterwards, charging an
 * estimated byte size against the limit. Entries pushed out of the LRU map move to a pending map
 * instead of being deleted at once, so a texture still drawn in the current or previous frame
 * keeps its id. getTexture revives such an entry. createAndDeleteTextures deletes pending entries
 * that have gone unused for two frames and advances the frame counter, so it is expected once per
 * frame.
 */
package com.renvinor.cache;

import android.graphics.Bitmap;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.GLUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Maintains an LRU cache of textures. Must be called on OpenGL thread.
 */
public class TextureInfoCache {
  private int currentSize = 0;
  private int maxSize;
  private int currentFrame = 0;
  private LinkedHashMap<TextureInfo, TextureEntry> entries = new LinkedHashMap<TextureInfo, TextureEntry>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<TextureInfo, TextureEntry> eldest) {
      // Evicted entries keep their GL texture until createAndDeleteTextures finds them stale.
      if (currentSize > maxSize) {
        currentSize -= eldest.getValue().size;
        pendingEntries.put(eldest.getKey(), eldest.getValue());
        return true;
      } else {
        return false;
      }
    };
  };
  private Map<TextureInfo, TextureEntry> pendingEntries = new HashMap<TextureInfo, TextureEntry>();
  
  private class TextureEntry {
    public int textureId;
    public int frame;
    public final int size;
    
    public TextureEntry(Bitmap bitmap) {
      if (bitmap != null) {
        // Row bytes times height, times 4/3 to allow for mipmap levels; e.g. 1024 row bytes by 256
        // rows gives 349525.
        size = bitmap.getRowBytes() * bitmap.getHeight() * 4 / 3;
      } else {
        size = 0;
      }
    }
  }

  public TextureInfoCache(int size) {
    maxSize = size;
  }
  
  public int getTexture(final GL10 gl, final TextureInfo textureInfo) {
    TextureEntry entry = entries.get(textureInfo);
    if (entry == null) {
      // A pending entry found again moves back into the LRU map, and its size is charged again.
      entry = pendingEntries.remove(textureInfo);
      if (entry != null) {
        currentSize += entry.size;
        entries.put(textureInfo, entry);
      }
    }
    if (entry != null) {
      entry.frame = currentFrame;
      return entry.textureId;
    }
    // Reads the bitmap under the info's lock; with no bitmap, nothing is cached and 0 is returned.
    synchronized (textureInfo) {
      if (textureInfo.bitmap != null) {
        entry = new TextureEntry(textureInfo.bitmap);
        entry.textureId = GLUtils.buildMipmaps(gl, textureInfo.bitmap);
        // A wrap value of 0 selects clamp-to-edge; any other value selects repeat.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, textureInfo.wrapS == 0 ? GL11.GL_CLAMP_TO_EDGE : GL11.GL_REPEAT);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, textureInfo.wrapT == 0 ? GL11.GL_CLAMP_TO_EDGE : GL11.GL_REPEAT);
        currentSize += entry.size;
        entries.put(textureInfo, entry);
        entry.frame = currentFrame;
      }
    }
    return entry != null ? entry.textureId : 0;
  }
  
  public void dispose(GL10 gl) {
    for (TextureEntry entry : pendingEntries.values()) {
      GLUtils.deleteTexture(gl, entry.textureId);
    }
    pendingEntries.clear();

    for (TextureEntry entry : entries.values()) {
      GLUtils.deleteTexture(gl, entry.textureId);
    }
    entries.clear();

    currentSize = 0;
  }
  
  public synchronized void createAndDeleteTextures(GL10 gl) {
    if (!pendingEntries.isEmpty()) {
      Iterator<Map.Entry<TextureInfo, TextureEntry>> iterator = pendingEntries.entrySet().iterator();
      while (iterator.hasNext()) {
        TextureEntry entry = iterator.next().getValue();
        // Deletes entries last used before the previous frame: at frame 10, entries stamped 10 or
        // 9 stay and one stamped 8 is deleted.
        if (entry.frame != currentFrame && entry.frame + 1 != currentFrame) {
          GLUtils.deleteTexture(gl, entry.textureId);
          iterator.remove();
        }
      }
    }
    currentFrame++;
  }

  /**
   * Clears all bookkeeping without deleting textures and restarts frame counting at 0.
   */
  public synchronized void onSurfaceCreated(GL10 gl) {
    entries.clear();
    pendingEntries.clear();
    currentSize = 0;
    currentFrame = 0;
  }
}
