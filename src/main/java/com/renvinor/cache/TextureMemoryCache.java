/*
 * Turns bitmaps into mipmapped textures keyed by long ids and keeps them in an LRU map, charged by
 * estimated byte size. add only queues a bitmap. createAndDeleteTextures, which also advances the
 * frame counter, uploads at most one queued bitmap per call and replaces and deletes any texture
 * already held for its key. Entries evicted over the limit move to a side map and keep their
 * texture until they go unused for two frames, and get can move them back. A lookup returns 0 when
 * the key has no texture yet.
 */
package com.renvinor.cache;

import android.graphics.Bitmap;

import com.renvinor.utils.GLUtils;
import com.renvinor.utils.LinkedLongHashMap;
import com.renvinor.utils.LongHashMap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TextureMemoryCache {
  private int maxSize;
  private int currentSize;
  private int currentFrame;
  @SuppressWarnings("serial")
  private LinkedLongHashMap<BitmapEntry> cache = new LinkedLongHashMap<BitmapEntry>() {
    @Override
    protected boolean removeEldestEntry(long key, BitmapEntry entry) {
      if (currentSize > maxSize) {
        currentSize -= entry.size;
        oldEntries.put(key, entry);
        return true;
      } else {
        return false;
      }
    };

    // Lists each entry's key by following the linked nodes from head.
    @Override
    public String toString() {
      String result = "";
      BitmapEntry entry;
      LinkedLongHashMap.LinkedEntry node = head;
      while (node != null) {
        entry = (BitmapEntry) node.value;
        result += entry.key + "; ";
        node = node.next;
      }
      return result;
    };
  };
  private LongHashMap<BitmapEntry> oldEntries = new LongHashMap<BitmapEntry>();
  private List<BitmapEntry> pendingUploads = new LinkedList<BitmapEntry>();
  
  private class BitmapEntry {
    public final long key;
    public Bitmap bitmap;
    public int textureId;
    public int frame;
    public final int size;

    public BitmapEntry(long key, Bitmap bitmap) {
      this.key = key;
      this.bitmap = bitmap;
      // Adds about a third to the bitmap size to allow for mipmaps; e.g. 1024 row bytes by 256
      // rows gives 348651.
      size = (int) (bitmap.getRowBytes() * bitmap.getHeight() * 1.33f);
    }
  }
  
  public TextureMemoryCache() {
    currentFrame = 0;
  }
  
  public synchronized void setSize(int size) {
    maxSize = size;
    cache.removeEldestEntries();
  }
  
  /**
   * If the key is already waiting for upload, its queued bitmap is recycled and replaced by the
   * new one in the same queue position; otherwise the new bitmap joins the end of the queue.
   */
  public synchronized void add(long key, Bitmap bitmap) {
    BitmapEntry newEntry = new BitmapEntry(key, bitmap);
    
    ListIterator<BitmapEntry> iterator = pendingUploads.listIterator();
    while (iterator.hasNext()) {
      BitmapEntry entry = iterator.next();
      if (entry.key == key) {
        entry.bitmap.recycle();
        iterator.set(newEntry);
        return;
      }
    }
    
    pendingUploads.add(newEntry);
  }
  
  public synchronized int get(long key) {
    BitmapEntry entry = cache.get(key);
    if (entry == null) {
      // An evicted entry whose texture still exists is revived into the LRU map, and its size is
      // charged again.
      entry = oldEntries.remove(key);
      if (entry == null) {
        return 0;
      }
      currentSize += entry.size;
      cache.put(key, entry);
    }
    entry.frame = currentFrame;
    return entry.textureId;
  }
  
  /**
   * Stamps the frame, so an evicted entry's texture survives the next cleanup, but leaves the
   * entry in the side map.
   */
  public synchronized int getWithoutMod(long key) {
    BitmapEntry entry = cache.getWithoutMod(key);
    if (entry == null) {
      entry = oldEntries.get(key);
      if (entry == null) {
        return 0;
      }
    }
    entry.frame = currentFrame;
    return entry.textureId;
  }
  
  public synchronized int createAndDeleteTextures(final GL10 gl) {
    boolean added = false;
    
    if (pendingUploads.size() > 0) {
      int uploads = 0;
      Iterator<BitmapEntry> iterator = pendingUploads.iterator();
      BitmapEntry newEntry = iterator.hasNext() ? iterator.next() : null;
      
      // With the bound of one, three queued bitmaps need three calls, one per frame.
      while (newEntry != null && uploads < 1) {
        iterator.remove();
        added = true;

        newEntry.frame = currentFrame;
        newEntry.textureId = GLUtils.buildMipmaps(gl, newEntry.bitmap);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        // Once uploaded, the bitmap's pixels are released and the entry holds only the texture id.
        newEntry.bitmap.recycle();
        newEntry.bitmap = null;

        // Replacing a key deletes the old texture at once and removes its size before the new
        // entry is charged.
        BitmapEntry oldEntry = cache.get(newEntry.key);
        if (oldEntry != null) {
          currentSize -= oldEntry.size;
          cache.remove(oldEntry.key);
          GLUtils.deleteTexture(gl, oldEntry.textureId);
        }
        currentSize += newEntry.size;
        cache.put(newEntry.key, newEntry);
        
        newEntry = iterator.hasNext() ? iterator.next() : null;
        uploads++;
      }
    }
    
    if (!oldEntries.isEmpty()) {
      Iterator<LongHashMap.Entry<BitmapEntry>> iterator = oldEntries.entrySetIterator();
      while (iterator.hasNext()) {
        BitmapEntry entry = iterator.next().getValue();
        if (entry.frame != currentFrame && entry.frame + 1 != currentFrame) {
          GLUtils.deleteTexture(gl, entry.textureId);
          iterator.remove();
        }
      }
    }
    currentFrame++;
    // Returns 1 if a bitmap was uploaded in this call, else 0.
    return added ? 1 : 0;
  }

  /**
   * Drops all entries and queued bitmaps without deleting textures and restarts the frame count.
   */
  public synchronized void onSurfaceCreated(GL10 gl) {
    cache.clear();
    oldEntries.clear();
    pendingUploads.clear();
    currentSize = 0;
    currentFrame = 0;
  }
}
