package com.ralmerel.pdqute.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's config table of keys and values.
 */
public class DaoConfig {
	public static final String DATABASE = "pdqute.db";
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT)";

	/**
	 * The value stored under the key, or null.
	 */
	public String getValS(String key, SQLiteDatabase db) {
		try (Cursor cursor = db.rawQuery("SELECT value FROM config WHERE key = ?", new String[]{key})) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
