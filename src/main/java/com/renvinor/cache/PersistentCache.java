/*
 * Tracks the sizes of tiles held in a database, through a helper opened on a path, and evicts
 * least recently used tiles once their summed size exceeds the limit. Database failures are logged
 * and otherwise ignored, so the index keeps or drops an entry whether or not the database call
 * succeeded.
 */
package com.renvinor.cache;

import com.renvinor.db.PersistentCacheDbHelper;
import com.renvinor.log.Log;
import com.renvinor.utils.LinkedLongHashMap;

public class PersistentCache {
  private int maxSize;
  private int currentSize;
  private PersistentCacheDbHelper dbHelper;
  @SuppressWarnings("serial")
  private LinkedLongHashMap<Integer> sizes = new LinkedLongHashMap<Integer>() {
    @Override
    protected boolean removeEldestEntry(long key, Integer size) {
      // A database removal that throws is only logged; the entry still leaves the index and the
      // total.
      if (currentSize > maxSize) {
        currentSize -= size;
        try {
          dbHelper.remove(key);
        }
        catch (RuntimeException ex) {
          Log.debug("PersistentCache: database exception: " + ex.getMessage());
        }
        return true;
      } else {
        return false;
      }
    };
  };
  
  /**
   * Any previous helper is closed before a new one is opened on the given path, and the new helper
   * is given this cache.
   */
  public synchronized void setPath(String path) {
    closeDb();
    dbHelper = new PersistentCacheDbHelper(path, this);
  }
  
  public synchronized void setSize(int size) {
    maxSize = size;
    sizes.removeEldestEntries();
  }
  
  public synchronized void add(long key, byte[] data) {
    if (dbHelper == null || maxSize == 0) {
      return;
    }
    // A replaced entry's bytes leave the total before anything is evicted.
    Integer old = sizes.getWithoutMod(key);
    if (old != null) {
      currentSize -= old;
    }
    currentSize += data.length;
    sizes.put(key, data.length);

    try {
      dbHelper.add(key, data);
    }
    catch (RuntimeException ex) {
      Log.debug("PersistentCache: database exception: " + ex.getMessage());
    }
  }
  
  public synchronized byte[] get(long key) {
    if (dbHelper == null || maxSize == 0) {
      return null;
    }
    // Mark the entry as recently used
    sizes.get(key);
    try {
      return dbHelper.get(key);
    }
    catch (RuntimeException ex) {
      Log.debug("PersistentCache: database exception: " + ex.getMessage());
      return null;
    }
  }

  public synchronized void remove(long key) {
    // Removal needs only an open helper, so it still works with a limit of zero.
    if (dbHelper == null) {
      return;
    }
    Integer size = sizes.get(key);
    if (size == null) {
      return;
    }
    currentSize -= size;
    sizes.remove(key);
    
    try {
      dbHelper.remove(key);
    }
    catch (RuntimeException ex) {
      Log.debug("PersistentCache: database exception: " + ex.getMessage());
    }
  }
  
  public void closeDb() {
    if (dbHelper != null) {
      dbHelper.closeDb();
      dbHelper = null;
    }
  }
}
