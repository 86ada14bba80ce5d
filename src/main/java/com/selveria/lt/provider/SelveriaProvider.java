package com.selveria.lt.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.selveria.lt.provider.SelveriaDatabase.Tables;

/**
 * Serves every directory URI of SelveriaContract from the table of the same name. Callers pass
 * their own selection and sort order, which go to SQLite unchanged. Every query watches its URI
 * and every write notifies it, so the list loaders reload what a service has just stored.
 */
public class SelveriaProvider extends ContentProvider {
	/** The table behind each URI path; its index is the path's UriMatcher code. */
	private static final String[] TABLES = { Tables.LATEST_CHECKINS, Tables.USER_CHECKINS,
			Tables.DRAFT_CHECKINS, Tables.CHECKIN_LIKES, Tables.CHECKIN_COMMENTS, Tables.USERS,
			Tables.USER_ACTS, Tables.USER_MESSAGES, Tables.USER_ROUTES, Tables.FAV_ROUTES,
			Tables.PLACES_NEARBY, Tables.USER_VISITED_PLACES };

	/**
	 * Same order as TABLES: getType reads it with the same match code.
	 */
	private static final String[] TYPES = { SelveriaContract.LatestCheckins.CONTENT_TYPE,
			SelveriaContract.UserCheckins.CONTENT_TYPE, SelveriaContract.DraftCheckins.CONTENT_TYPE,
			SelveriaContract.CheckinLikes.CONTENT_TYPE, SelveriaContract.CheckinComments.CONTENT_TYPE,
			SelveriaContract.Users.CONTENT_TYPE, SelveriaContract.UserActs.CONTENT_TYPE,
			SelveriaContract.UserMessages.CONTENT_TYPE, SelveriaContract.UserRoutes.CONTENT_TYPE,
			SelveriaContract.FavRoutes.CONTENT_TYPE, SelveriaContract.Places.CONTENT_TYPE,
			SelveriaContract.UserVisitedPlaces.CONTENT_TYPE };

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// A URI whose path is a table name matches that table's index; for example, the path
		// "users" gives code 5.
		for (int i = 0; i < TABLES.length; i++) {
			URI_MATCHER.addURI(SelveriaContract.CONTENT_AUTHORITY, TABLES[i], i);
		}
	}

	private SelveriaDatabase m_database;

	@Override
	public boolean onCreate() {
		m_database = new SelveriaDatabase(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		int match = URI_MATCHER.match(uri);
		// An unknown URI gives a null type here, while query, insert, update and delete throw
		// IllegalArgumentException for it.
		return match == UriMatcher.NO_MATCH ? null : TYPES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = m_database.getReadableDatabase().query(getTable(uri), projection, selection,
				selectionArgs, null, null, sortOrder);
		// Lets a loader's cursor requery when notifyChange is later called on this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** A row whose server id is already stored replaces the older row (see SelveriaDatabase). */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = m_database.getWritableDatabase().insert(getTable(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure; observers are then not notified.
		if (rowId == -1) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = m_database.getWritableDatabase().update(getTable(uri), values, selection,
				selectionArgs);
		// Observers are notified even when no row matched.
		notifyChange(uri);
		return count;
	}

	/** A null selection deletes every row, as the page-1 refreshes and logout expect. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = m_database.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	private static String getTable(Uri uri) {
		int match = URI_MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return TABLES[match];
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
