package com.renvinor.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash map from primitive long keys to values, chained in buckets, without boxing the keys.
 */
public class LongHashMap<V> {
	/**
	 * A key-value pair of the map.
	 */
	public static class Entry<V> {
		final long key;
		V value;
		Entry<V> next;

		Entry(long key, V value, Entry<V> next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}

		public V getValue() {
			return value;
		}
	}

	/**
	 * The length is always a power of two (16, then doubled), which the mask in index relies on.
	 */
	private Entry<V>[] buckets = newBuckets(16);
	private int size;

	@SuppressWarnings("unchecked")
	private static <V> Entry<V>[] newBuckets(int n) {
		return (Entry<V>[]) new Entry[n];
	}

	private static int index(long key, int length) {
		// Folding moves the upper key bits into the masked bits. Keys 1L << 32 and 2L << 32 land
		// in buckets 1 and 2 instead of both in bucket 0.
		int h = (int) (key ^ (key >>> 32));
		h ^= h >>> 16;
		return h & (length - 1);
	}

	private Entry<V> find(long key) {
		for (Entry<V> e = buckets[index(key, buckets.length)]; e != null; e = e.next) {
			if (e.key == key) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Returns the previous value of the key, or null.
	 */
	public V put(long key, V value) {
		Entry<V> e = find(key);
		if (e != null) {
			V old = e.value;
			e.value = value;
			return old;
		}
		// The table grows before adding once size reaches 3/4 of the buckets. With 16 buckets, the
		// 13th distinct key triggers the doubling.
		if (size >= buckets.length * 3 / 4) {
			// Grow to twice the buckets and rehash
			Entry<V>[] old = buckets;
			buckets = newBuckets(old.length * 2);
			for (Entry<V> o : old) {
				while (o != null) {
					Entry<V> next = o.next;
					// Bucket indexes depend on the length, so every entry is rehashed. Chain order
					// may reverse, which lookups do not rely on.
					int i = index(o.key, buckets.length);
					o.next = buckets[i];
					buckets[i] = o;
					o = next;
				}
			}
		}
		int i = index(key, buckets.length);
		buckets[i] = new Entry<V>(key, value, buckets[i]);
		size++;
		return null;
	}

	public V get(long key) {
		Entry<V> e = find(key);
		return e != null ? e.value : null;
	}

	public boolean containsKey(long key) {
		return find(key) != null;
	}

	/**
	 * Returns the removed value, or null when the key was absent.
	 */
	public V remove(long key) {
		int i = index(key, buckets.length);
		Entry<V> prev = null;
		for (Entry<V> e = buckets[i]; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null) {
					buckets[i] = e.next;
				} else {
					prev.next = e.next;
				}
				size--;
				return e.value;
			}
		}
		return null;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		// Clearing also shrinks the table back to 16 buckets.
		buckets = newBuckets(16);
		size = 0;
	}

	/**
	 * Iterates the entries in no particular order; its remove() removes the last returned entry.
	 */
	public Iterator<Entry<V>> entrySetIterator() {
		return new Iterator<Entry<V>>() {
			private int bucket = -1;
			// This relies on declaration order: bucket is already -1 here, so the first scan
			// starts at bucket 0.
			private Entry<V> next = advance(null);
			private Entry<V> last;

			private Entry<V> advance(Entry<V> e) {
				// The iterator stays in the current chain, then scans later buckets for a
				// non-empty one.
				if (e != null && e.next != null) {
					return e.next;
				}
				while (++bucket < buckets.length) {
					if (buckets[bucket] != null) {
						return buckets[bucket];
					}
				}
				return null;
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public Entry<V> next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				last = next;
				next = advance(next);
				return last;
			}

			@Override
			public void remove() {
				if (last == null) {
					throw new IllegalStateException();
				}
				// next is already found, and unlinking last does not change it
				LongHashMap.this.remove(last.key);
				// Clearing last makes a second remove() without next() throw.
				last = null;
			}
		};
	}
}
