/*
 * Indexes the ids and byte sizes of entries held by a pluggable data store, and evicts least
 * recently used ones from the store once their summed size exceeds the limit. The in-memory index
 * tracks recency and the running total, while the store holds the bytes. Store failures are
 * logged, and where a store write or removal fails, the index is adjusted to match what the store
 * still holds. Nested lock and unlock calls hold evictions off. Until a store is set, or with a
 * limit of zero, adds, lookups and contains do nothing.
 */
package com.renvinor.cache;

import com.renvinor.log.Log;
import com.renvinor.utils.LinkedLongHashMap;

import java.util.List;

public class NMLPersistentCache {
  private int maxSize;
  private int currentSize;
  private int lockCount;
  private DataStore dataStore;
  @SuppressWarnings("serial")
  private LinkedLongHashMap<Integer> sizes = new LinkedLongHashMap<Integer>() {
    @Override
    protected boolean removeEldestEntry(long id, Integer size) {
      // Evicts only when no lock is held and the total is over the limit. If the store removal
      // throws, the size is restored and the entry stays indexed.
      if (lockCount == 0 && currentSize > maxSize) {
        currentSize -= size;
        if (dataStore != null) {
          try {
            dataStore.remove(id);
          }
          catch (RuntimeException ex) {
            Log.debug("NMLPersistentCache: data store exception: " + ex.getMessage());
            currentSize += size;
            return false;
          }
        }
        return true;
      } else {
        return false;
      }
    };
  };
  
  /**
   * Id and byte size of one stored entry, as the store reports it when attached.
   */
  public static class CacheEntry {
    public final long id;
    public final int size;
    
    public CacheEntry(long id, int size) {
      this.id = id;
      this.size = size;
    }
  }
  
  /**
   * Backing storage for the bytes. getSortedEntries is read once per setDataStore to rebuild the
   * index. Any method may throw a RuntimeException, which the cache logs.
   */
  public static interface DataStore {
    public List<CacheEntry> getSortedEntries();
    public byte[] get(long id);
    public void add(long id, byte[] data);
    public void remove(long id);
  }

  public NMLPersistentCache(int size) {
    this.maxSize = size;
    this.currentSize = 0;
    this.lockCount = 0;
    this.dataStore = null;
  }

  public DataStore getDataStore() {
    return dataStore;
  }

  /**
   * Replacing the store discards the old index and total, then re-adds each entry of the new store
   * in the order the list gives.
   */
  public synchronized void setDataStore(DataStore dataStore) {
    this.dataStore = dataStore;
    sizes.clear();
    currentSize = 0;
    if (dataStore != null) {
      for (CacheEntry entry : dataStore.getSortedEntries()) {
        currentSize += entry.size;
        this.sizes.put(entry.id, entry.size);
      }
    }
  }
  
  public synchronized void setSize(int size) {
    maxSize = size;
    sizes.removeEldestEntries();
  }

  /**
   * Each lock must be matched by one unlock; while the count is above zero, the eviction hook
   * refuses to remove anything.
   */
  public synchronized void lock() {
    lockCount++;
  }

  public synchronized void unlock() {
    if (lockCount <= 0) {
      throw new RuntimeException("Lock count already zero");
    }
    lockCount--;
    // Evictions skipped while locked are caught up once the last lock is released.
    if (lockCount == 0) {
      sizes.removeEldestEntries();
    }
  }
  
  public synchronized void add(long key, byte[] data) {
    if (dataStore == null || maxSize == 0) {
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
      dataStore.add(key, data);
    }
    catch (RuntimeException ex) {
      Log.debug("NMLPersistentCache: data store exception: " + ex.getMessage());
      // On a failed store write the key leaves the index, and its size the total unless an
      // eviction above already took it out.
      if (sizes.remove(key) != null) {
        currentSize -= data.length;
      }
    }
  }
  
  public synchronized boolean contains(long key) {
    if (dataStore == null || maxSize == 0) {
      return false;
    }
    return sizes.getWithoutMod(key) != null;
  }
  
  public synchronized byte[] get(long key) {
    if (dataStore == null || maxSize == 0) {
      return null;
    }
    // Mark the entry as recently used
    sizes.get(key);
    try {
      return dataStore.get(key);
    }
    catch (RuntimeException ex) {
      Log.debug("NMLPersistentCache: data store exception: " + ex.getMessage());
      return null;
    }
  }

  public synchronized void remove(long key) {
    if (dataStore == null) {
      return;
    }
    Integer size = sizes.get(key);
    if (size == null) {
      return;
    }
    currentSize -= size;
    sizes.remove(key);
    
    try {
      dataStore.remove(key);
    }
    catch (RuntimeException ex) {
      Log.debug("NMLPersistentCache: data store exception: " + ex.getMessage());
      // Store removal failed, so the entry is indexed and counted again, as the bytes are still in
      // the store.
      currentSize += size;
      sizes.put(key, size);
    }
  }
}
