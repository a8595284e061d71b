/*
 * Keeps compressed tile bytes in memory, keyed by long ids. Least recently used entries are
 * evicted once the summed byte length exceeds the limit. With a limit of zero, every operation
 * does nothing.
 */
package com.renvinor.cache;

import com.renvinor.utils.LinkedLongHashMap;

public class CompressedMemoryCache {
  private int maxSize;
  private int currentSize;
  @SuppressWarnings("serial")
  private LinkedLongHashMap<byte[]> cache = new LinkedLongHashMap<byte[]>() {
    @Override
    protected boolean removeEldestEntry(long key, byte[] tile) {
      // Evicts only while over budget: with limit 100, total 120 and an eldest tile of 30 bytes,
      // the total drops to 90 and the tile is removed.
      if (currentSize > maxSize) {
        currentSize -= tile.length;
        return true;
      } else {
        return false;
      }
    };
  };
  
  public synchronized void setSize(int size) {
    maxSize = size;
    cache.removeEldestEntries();
  }
  
  public synchronized void add(long key, byte[] data) {
    if (maxSize == 0) {
      return;
    }
    // A replaced entry's bytes leave the total before anything is evicted.
    byte[] old = cache.getWithoutMod(key);
    if (old != null) {
      currentSize -= old.length;
    }
    currentSize += data.length;
    cache.put(key, data);
  }
  
  public synchronized byte[] get(long key) {
    if (maxSize == 0) {
      return null;
    }
    return cache.get(key);
  }

  public synchronized void remove(long key) {
    if (maxSize == 0) {
      return;
    }
    byte[] data = cache.get(key);
    if (data == null) {
      return;
    }
    currentSize -= data.length;
    cache.remove(key);
  }
}
