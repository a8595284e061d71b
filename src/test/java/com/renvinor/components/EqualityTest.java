/*
 * Checks that MutableVector, Vector and MapPos treat a negative zero coordinate as zero in equals
 * and hashCode, so values that compare equal also hash alike.
 */
package com.renvinor.components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EqualityTest {
	@Test
	public void negativeZeroEqualsAndHashesAsZero() {
		// 0 * -1 gives -0.0, which == takes for 0.0
		assertEquals(new MutableVector(0, 1, 2), new MutableVector(0 * -1.0, 1, 2));
		assertEquals(new MutableVector(0, 1, 2).hashCode(), new MutableVector(0 * -1.0, 1, 2).hashCode());
		assertEquals(new Vector(0, 1, 2).hashCode(), new Vector(0 * -1.0, 1, 2).hashCode());
		assertEquals(new MapPos(1, 0).hashCode(), new MapPos(1, 0 * -1.0).hashCode());
	}
}
