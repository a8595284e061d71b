package com.renvinor.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Access-ordered map from long keys to values, for LRU caches: entries form a list from the
 * eldest (head) to the newest (tail), and get and put move an entry to the newest end. After each
 * put, eldest entries are removed for as long as removeEldestEntry answers true.
 */
public class LinkedLongHashMap<V> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A list node; next leads to newer entries, prev to older ones.
	 */
	public static class LinkedEntry<V> {
		public final long key;
		public V value;
		public LinkedEntry<V> prev;
		public LinkedEntry<V> next;

		LinkedEntry(long key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Transient and rebuilt in readObject. The map finds an entry by key; the linked list holds
	 * the order.
	 */
	private transient HashMap<Long, LinkedEntry<V>> index = new HashMap<Long, LinkedEntry<V>>();
	/** The eldest entry, or null when empty. */
	protected transient LinkedEntry<V> head;
	/** The newest entry, or null when empty. */
	protected transient LinkedEntry<V> tail;

	private void unlink(LinkedEntry<V> e) {
		if (e.prev != null) {
			e.prev.next = e.next;
		} else {
			head = e.next;
		}
		if (e.next != null) {
			e.next.prev = e.prev;
		} else {
			tail = e.prev;
		}
		// linkLast never sets next, so a relinked entry relies on next having been cleared here.
		e.prev = e.next = null;
	}

	private void linkLast(LinkedEntry<V> e) {
		e.prev = tail;
		if (tail != null) {
			tail.next = e;
		} else {
			head = e;
		}
		tail = e;
	}

	/**
	 * Stores the value as the newest entry, then removes eldest entries as removeEldestEntries does.
	 * Returns the previous value of the key, or null.
	 */
	public V put(long key, V value) {
		LinkedEntry<V> e = index.get(key);
		V old = null;
		if (e != null) {
			old = e.value;
			e.value = value;
			// An existing key keeps its entry object and is moved to the newest end.
			unlink(e);
		} else {
			e = new LinkedEntry<V>(key, value);
			index.put(key, e);
		}
		linkLast(e);
		// Eviction runs after linking, so the new entry counts toward whatever limit
		// removeEldestEntry applies.
		removeEldestEntries();
		return old;
	}

	/**
	 * Returns the value and marks the entry as the most recently used.
	 */
	public V get(long key) {
		LinkedEntry<V> e = index.get(key);
		if (e == null) {
			return null;
		}
		// The tail is already the newest, so relinking it would change nothing.
		if (e != tail) {
			unlink(e);
			linkLast(e);
		}
		return e.value;
	}

	/**
	 * Returns the value without changing the order.
	 */
	public V getWithoutMod(long key) {
		LinkedEntry<V> e = index.get(key);
		return e != null ? e.value : null;
	}

	public V remove(long key) {
		LinkedEntry<V> e = index.remove(key);
		if (e == null) {
			return null;
		}
		unlink(e);
		return e.value;
	}

	public void clear() {
		index.clear();
		head = tail = null;
	}

	/**
	 * Whether the eldest entry, given here, should be removed. The default keeps everything.
	 */
	protected boolean removeEldestEntry(long key, V value) {
		return false;
	}

	/**
	 * Removes eldest entries for as long as removeEldestEntry answers true.
	 */
	public void removeEldestEntries() {
		// remove() unlinks head, so every pass looks at the next eldest entry. The loop also stops
		// when the map empties.
		while (head != null && removeEldestEntry(head.key, head.value)) {
			remove(head.key);
		}
	}

	// Entries are written eldest first as key-value pairs, so a long list does not recurse.
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The count goes first so that readObject knows how many pairs follow.
		out.writeInt(index.size());
		for (LinkedEntry<V> e = head; e != null; e = e.next) {
			out.writeLong(e.key);
			out.writeObject(e.value);
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Being transient, index is neither read back nor set by its field initializer on
		// deserialization, so it starts out null here.
		index = new HashMap<Long, LinkedEntry<V>>();
		for (int n = in.readInt(); n > 0; n--) {
			LinkedEntry<V> e = new LinkedEntry<V>(in.readLong(), (V) in.readObject());
			index.put(e.key, e);
			// Linking entries in read order restores the list from eldest to newest. No eviction
			// runs while reading.
			linkLast(e);
		}
	}
}
