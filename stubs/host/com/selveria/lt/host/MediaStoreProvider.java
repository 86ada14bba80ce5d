/*
 * Stand-in for the device's media store (MediaStore.Images), which Robolectric does not have: one
 * in-memory table of image rows with the columns the app's gallery screens read. A test inserts
 * the rows of real image files through the ContentResolver, as the device's media scanner would.
 */
package com.selveria.lt.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase m_database;

	@Override
	public boolean onCreate() {
		m_database = SQLiteDatabase.create(null);
		m_database.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
				+ " bucket_id TEXT, bucket_display_name TEXT, date_modified INTEGER, orientation INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return m_database.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, m_database.insert("images", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	/**
	 * update and delete change no row and return 0, where the device's media store applies them.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
