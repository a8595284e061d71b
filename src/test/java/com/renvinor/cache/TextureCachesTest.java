/*
 * Checks TextureMemoryCache and TextureInfoCache against StubGL, which records GL calls and the
 * texture ids still alive. Bitmaps handed to add become GL textures only in
 * createAndDeleteTextures, one upload per call, and that same call deletes an evicted texture once
 * it has gone unused for two frames. TextureInfoCache builds textures on demand in getTexture and
 * returns an evicted one without rebuilding while its texture is still alive.
 */
package com.renvinor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renvinor.components.TextureInfo;
import com.renvinor.stubs.StubGL;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureCachesTest {
	private final StubGL gl = StubGL.create();

	private static Bitmap bitmap() {
		// 4x4 ARGB_8888 is 64 bytes, so a size of 100 holds one such texture, even with a third
		// more for mipmaps, but not two
		return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void memoryCacheUploadsOneBitmapAFrameAndDeletesAfterTwoUnusedFrames() {
		TextureMemoryCache cache = new TextureMemoryCache();
		cache.setSize(100); // room for one 4x4 texture
		cache.add(1, bitmap());
		cache.add(2, bitmap());
		// Only one of the two queued bitmaps is uploaded per call, so 2 still reads 0
		assertEquals(1, cache.createAndDeleteTextures(gl));
		assertEquals(1, gl.count("glGenTextures"));
		assertEquals(0, cache.get(2));
		int t1 = cache.get(1); // used in frame 1
		assertNotEquals(0, t1);

		assertEquals(1, cache.createAndDeleteTextures(gl)); // frame 1: uploads 2, evicts 1
		assertEquals(0, cache.createAndDeleteTextures(gl)); // frame 2: 1 unused once
		assertTrue(gl.liveTextures().contains(t1));
		cache.createAndDeleteTextures(gl); // frame 3: unused twice
		assertFalse(gl.liveTextures().contains(t1));
		// Once deleted, the evicted key reads 0, while the newer upload stays
		assertEquals(0, cache.get(1));
		assertNotEquals(0, cache.get(2));
	}

	@Test
	public void infoCacheBuildsOnceAndBringsBackEvicted() {
		TextureInfoCache cache = new TextureInfoCache(100); // room for one 4x4 texture
		TextureInfo a = new TextureInfo(bitmap(), new float[8], 1, 1);
		TextureInfo b = new TextureInfo(bitmap(), new float[8], 1, 1);
		int ta = cache.getTexture(gl, a);
		assertEquals(ta, cache.getTexture(gl, a));
		int tb = cache.getTexture(gl, b); // evicts a
		assertEquals(ta, cache.getTexture(gl, a)); // back without rebuilding; evicts b
		// One generation each for a and b; bringing a back made no third
		assertEquals(2, gl.count("glGenTextures"));

		for (int i = 0; i < 3; i++) {
			cache.createAndDeleteTextures(gl);
		}
		// After three frames with b unused, only a's texture is left alive
		assertEquals(Set.of(ta), gl.liveTextures());
		assertNotEquals(tb, cache.getTexture(gl, b)); // deleted, so built anew

		// 64 bytes and a third more for mipmaps each, so 200 holds two and deletes neither
		TextureInfoCache two = new TextureInfoCache(200);
		TextureInfo c = new TextureInfo(bitmap(), new float[8], 1, 1);
		int tc = two.getTexture(gl, c);
		two.getTexture(gl, a);
		for (int i = 0; i < 3; i++) {
			two.createAndDeleteTextures(gl);
		}
		assertTrue(gl.liveTextures().contains(tc));
	}
}
