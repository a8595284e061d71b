/*
 * Checks that CompressedMemoryCache counts entries by their byte length, moves an entry to newest
 * when it is read, and evicts the eldest once the total passes the set size. Each test makes its
 * own cache and calls setSize before adding.
 */
package com.renvinor.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressedMemoryCacheTest {

	@Test
	public void evictsEldestPastByteSize() {
		CompressedMemoryCache cache = new CompressedMemoryCache();
		cache.setSize(10);
		cache.add(1, new byte[4]);
		cache.add(2, new byte[4]);
		cache.get(1); // 1 is now newer than 2
		// 4 + 4 + 4 makes 12, past 10, so the eldest, 2, goes and leaves 8
		cache.add(3, new byte[4]);
		assertNull(cache.get(2));
		assertNotNull(cache.get(1));
		assertNotNull(cache.get(3));

		// A smaller size evicts at once, down to the newest tile
		cache.setSize(4);
		assertNull(cache.get(1));
		assertNotNull(cache.get(3));
	}

	@Test
	public void largeTileEvictsAllItMustAndReAddedKeyCountsOnce() {
		CompressedMemoryCache cache = new CompressedMemoryCache();
		cache.setSize(10);
		cache.add(1, new byte[4]);
		cache.add(2, new byte[4]);
		// 8 + 9 makes 17; dropping 1 leaves 13, still past 10, so 2 goes too and the 9-byte tile
		// stays alone
		cache.add(3, new byte[9]);
		assertNull(cache.get(1));
		assertNull(cache.get(2));
		assertNotNull(cache.get(3));

		cache = new CompressedMemoryCache();
		cache.setSize(12);
		cache.add(1, new byte[4]);
		// The second add of key 1 replaces its 4 bytes, so 1, 2 and 3 come to 12 and fit; counting
		// 1 twice would have made 16 and evicted it
		cache.add(1, new byte[4]);
		cache.add(2, new byte[4]);
		cache.add(3, new byte[4]);
		assertNotNull(cache.get(1));
		assertNotNull(cache.get(2));
	}

	@Test
	public void sizeZeroTurnsItOff() {
		CompressedMemoryCache cache = new CompressedMemoryCache();
		cache.setSize(10);
		cache.add(1, new byte[4]);
		// Zero drops what is held, and later adds keep nothing
		cache.setSize(0);
		assertNull(cache.get(1));
		cache.add(2, new byte[4]);
		assertNull(cache.get(2));
	}
}
