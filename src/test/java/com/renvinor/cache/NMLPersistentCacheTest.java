/*
 * Checks that NMLPersistentCache rebuilds its size index from a DataStore's sorted entries when
 * the store is attached, then evicts by stored byte size, oldest first, removing from the store as
 * well. MapStore is the store here, and its LinkedHashMap order is the age order that
 * getSortedEntries reports. Nested lock calls hold evictions back until as many unlocks have been
 * made.
 */
package com.renvinor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renvinor.cache.NMLPersistentCache.CacheEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMLPersistentCacheTest {

	/** Map-backed store; insertion order is age, oldest first. */
	static class MapStore implements NMLPersistentCache.DataStore {
		/**
		 * LinkedHashMap keeps insertion order, and a put on an existing key keeps its old place
		 */
		final Map<Long, byte[]> map = new LinkedHashMap<Long, byte[]>();

		@Override
		public List<CacheEntry> getSortedEntries() {
			List<CacheEntry> list = new ArrayList<CacheEntry>();
			for (Map.Entry<Long, byte[]> e : map.entrySet()) {
				// The size of each entry is its array length, which the cache sums against its
				// limit
				list.add(new CacheEntry(e.getKey(), e.getValue().length));
			}
			return list;
		}

		@Override
		public byte[] get(long id) {
			return map.get(id);
		}

		@Override
		public void add(long id, byte[] data) {
			map.put(id, data);
		}

		@Override
		public void remove(long id) {
			map.remove(id);
		}
	}

	@Test
	public void rebuildsIndexFromStoreAndHoldsEvictionsWhileLocked() {
		MapStore store = new MapStore();
		store.add(1, new byte[4]);
		store.add(2, new byte[4]);
		// Limit of 10 bytes, while the store already holds 8
		NMLPersistentCache cache = new NMLPersistentCache(10);
		cache.setDataStore(store);
		assertTrue(cache.contains(1) && cache.contains(2));

		// The stored sizes count, and the store's oldest entry goes first
		cache.add(3, new byte[4]);
		cache.add(3, new byte[4]); // replaces its bytes in the total
		// 8 from the store plus 4 makes 12, past 10, so the oldest, 1, is removed from the store;
		// the second add of 3 leaves the total at 8
		assertEquals(Set.of(2L, 3L), store.map.keySet());
		assertFalse(cache.contains(1));

		cache.lock();
		cache.lock();
		// Locked twice, so 4 takes the total to 12 with no eviction, and one unlock still leaves
		// it held
		cache.add(4, new byte[4]);
		cache.unlock();
		assertEquals(Set.of(2L, 3L, 4L), store.map.keySet());
		cache.unlock();
		// The last unlock runs the held eviction: 2, now oldest, goes and the total is back to 8
		assertEquals(Set.of(3L, 4L), store.map.keySet());
		// An unlock with no lock left throws
		assertThrows(RuntimeException.class, cache::unlock);
	}
}
