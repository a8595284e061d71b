package com.renvinor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvinor.cache.PersistentCache;

/**
 * SQLite file behind PersistentCache: one table of tile id and data. The cache's size index is
 * not rebuilt from an existing file; it starts empty.
 */
public class PersistentCacheDbHelper {
	private final SQLiteDatabase db;

	public PersistentCacheDbHelper(String path, PersistentCache cache) {
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS tiles (id INTEGER PRIMARY KEY, data BLOB)");
	}

	public void add(long id, byte[] data) {
		// Storing an id again overwrites its data instead of failing on the primary key.
		db.execSQL("INSERT OR REPLACE INTO tiles (id, data) VALUES (?, ?)", new Object[] { id, data });
	}

	public byte[] get(long id) {
		// rawQuery takes its arguments as strings, so the id goes in as decimal text.
		Cursor cursor = db.rawQuery("SELECT data FROM tiles WHERE id = ?", new String[] { Long.toString(id) });
		try {
			// Null when the id has no row.
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		}
		finally {
			// Closes the cursor even when reading the blob throws.
			cursor.close();
		}
	}

	public void remove(long id) {
		db.execSQL("DELETE FROM tiles WHERE id = ?", new Object[] { id });
	}

	public void closeDb() {
		db.close();
	}
}
