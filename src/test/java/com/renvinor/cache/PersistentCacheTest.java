package com.renvinor.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistentCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesReadsBackAndEvicts() throws Exception {
		String a = tmp.newFile("a.db").getPath();
		PersistentCache cache = new PersistentCache();
		cache.setSize(10);
		cache.setPath(a);
		cache.add(1, new byte[] { 0, 0, 0, 0 });
		cache.add(1, new byte[] { 1, 2, 3, 4 }); // replaces its bytes in the total
		cache.add(2, new byte[] { 5, 6, 7, 8 });
		cache.get(1); // 1 is now newer than 2
		// 8 bytes held, 12 with 3, over 10; 2 was used least recently, so it goes.
		cache.add(3, new byte[] { 9, 9, 9, 9 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, cache.get(1));
		assertNull(cache.get(2));
		assertArrayEquals(new byte[] { 9, 9, 9, 9 }, cache.get(3));

		// A new path serves only its own file; the old file kept its tiles
		cache.setPath(tmp.newFile("b.db").getPath());
		assertNull(cache.get(1));
		// Returning to a finds the tiles as the evictions left them.
		cache.setPath(a);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, cache.get(1));
		assertNull(cache.get(2));
		// The database stays open until closed here.
		cache.closeDb();
	}
}
