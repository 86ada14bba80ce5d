package com.selveria.lt.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.selveria.lt.provider.SelveriaContract.CheckinComments;
import com.selveria.lt.provider.SelveriaContract.CheckinLikes;
import com.selveria.lt.provider.SelveriaContract.DraftCheckins;
import com.selveria.lt.provider.SelveriaContract.FavRoutes;
import com.selveria.lt.provider.SelveriaContract.LatestCheckins;
import com.selveria.lt.provider.SelveriaContract.Places;
import com.selveria.lt.provider.SelveriaContract.UserActs;
import com.selveria.lt.provider.SelveriaContract.UserMessages;
import com.selveria.lt.provider.SelveriaContract.UserRoutes;
import com.selveria.lt.provider.SelveriaContract.UserVisitedPlaces;
import com.selveria.lt.provider.SelveriaContract.Users;

/**
 * The tables behind SelveriaProvider, one per contract URI and named after its path. Every table
 * except the drafts is a cache of server data; each has a UNIQUE key on the server id with ON
 * CONFLICT REPLACE, so a row fetched again replaces its older copy.
 */
public class SelveriaDatabase extends SQLiteOpenHelper {
	/**
	 * Each name is also the URI path SelveriaProvider matches, so renaming a table changes its
	 * content URI too.
	 */
	private static final String DATABASE_NAME = "selveria.db";
	/**
	 * Raising this runs onUpgrade, which drops and recreates every cache table but leaves the
	 * draft table as it is.
	 */
	private static final int DATABASE_VERSION = 1;

	interface Tables {
		String LATEST_CHECKINS = "latest_checkins";
		String USER_CHECKINS = "user_checkins";
		String DRAFT_CHECKINS = "draft_checkins";
		String CHECKIN_LIKES = "checkin_likes";
		String CHECKIN_COMMENTS = "checkin_comments";
		String USERS = "users";
		String USER_ACTS = "user_acts";
		String USER_MESSAGES = "user_messages";
		String USER_ROUTES = "user_routes";
		String FAV_ROUTES = "fav_routes";
		String PLACES_NEARBY = "places_nearby";
		String USER_VISITED_PLACES = "user_visited_places";
	}

	/** Tables holding server data only; an upgrade drops them. Drafts exist only here and are kept. */
	private static final String[] CACHE_TABLES = { Tables.LATEST_CHECKINS, Tables.USER_CHECKINS,
			Tables.CHECKIN_LIKES, Tables.CHECKIN_COMMENTS, Tables.USERS, Tables.USER_ACTS,
			Tables.USER_MESSAGES, Tables.USER_ROUTES, Tables.FAV_ROUTES, Tables.PLACES_NEARBY,
			Tables.USER_VISITED_PLACES };

	/**
	 * Each type starts with a space, so a column name plus its type makes one definition, e.g.
	 * "checkin_id INTEGER".
	 */
	private static final String INT = " INTEGER", TEXT = " TEXT", REAL = " REAL";

	/** A server check-in as CheckinUtils writes it into the latest, user and liked tables. */
	private static final String[] CHECKIN_COLUMNS = { LatestCheckins.CHECKIN_ID + INT,
			LatestCheckins.ROUTE_ID + INT, LatestCheckins.ROUTE_TITLE + TEXT,
			LatestCheckins.USER_ID + INT, LatestCheckins.USER_NICKNAME + TEXT,
			LatestCheckins.USER_AVATAR + TEXT, LatestCheckins.CHECKIN_TYPE + INT,
			LatestCheckins.CHECKIN_SUBTYPE + INT, LatestCheckins.CHECKIN_TEXT + TEXT,
			LatestCheckins.CHECKIN_PHOTO + TEXT, LatestCheckins.ADD_TIME + TEXT,
			LatestCheckins.CHECKIN_TIME + TEXT, LatestCheckins.CHECKIN_COMMENT_COUNT + INT,
			LatestCheckins.CHECKIN_LIKE_COUNT + INT, LatestCheckins.CHECKIN_PLACE_ID + INT,
			LatestCheckins.CHECKIN_PLACE_NAME + TEXT, LatestCheckins.CHECKIN_COUNTY_CODE + INT,
			LatestCheckins.CHECKIN_COUNTY_ALIAS + TEXT, LatestCheckins.CHECKIN_LNG + REAL,
			LatestCheckins.CHECKIN_LAT + REAL };

	/** A route as RouteUtils writes it into the user and faved route tables. */
	private static final String[] ROUTE_COLUMNS = { UserRoutes.ROUTE_ID + INT,
			UserRoutes.USER_ID + INT, UserRoutes.USER_NICKNAME + TEXT, UserRoutes.USER_AVATAR + TEXT,
			UserRoutes.ROUTE_TITLE + TEXT, UserRoutes.ROUTE_START_DATE + TEXT,
			UserRoutes.ROUTE_LAST_DATE + TEXT, UserRoutes.ROUTE_PUBLISH + INT,
			UserRoutes.ROUTE_DAY_COUNT + INT, UserRoutes.ROUTE_CHECKIN_COUNT + INT,
			UserRoutes.ROUTE_FAV_COUNT + INT, UserRoutes.ROUTE_COUNTIES + TEXT };

	/** A place as PlaceUtils writes it into the nearby and visited place tables. */
	private static final String[] PLACE_COLUMNS = { Places.PLACE_ID + INT, Places.PLACE_NAME + TEXT,
			Places.PLACE_LAT + REAL, Places.PLACE_LON + REAL, Places.PLACE_CATEGORY_CODE + INT,
			Places.PLACE_CATEGORY_LABEL + TEXT, Places.PLACE_IS_VISITED + INT };

	public SelveriaDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Latest and user check-ins share one layout plus IS_LIKE; each is keyed on the server
		// check-in id alone.
		createTable(db, Tables.LATEST_CHECKINS, LatestCheckins.CHECKIN_ID, CHECKIN_COLUMNS,
				LatestCheckins.IS_LIKE + INT);
		createTable(db, Tables.USER_CHECKINS, LatestCheckins.CHECKIN_ID, CHECKIN_COLUMNS,
				LatestCheckins.IS_LIKE + INT);
		// A draft's checkin_id is the local time in millis of its first save; saving it again
		// (edit, or a failed send) passes the same id, so the new row replaces the old one.
		createTable(db, Tables.DRAFT_CHECKINS, DraftCheckins.CHECKIN_ID, new String[] {
				DraftCheckins.CHECKIN_ID + INT, DraftCheckins.ROUTE_ID + INT,
				DraftCheckins.ROUTE_TITLE + TEXT, DraftCheckins.CHECKIN_TYPE + INT,
				DraftCheckins.CHECKIN_SUBTYPE + INT, DraftCheckins.CHECKIN_TEXT + TEXT,
				DraftCheckins.CHECKIN_PHOTO + TEXT, DraftCheckins.ADD_TIME + TEXT,
				DraftCheckins.CHECKIN_TIME + TEXT, DraftCheckins.CHECKIN_PLACE_ID + INT,
				DraftCheckins.CHECKIN_PLACE_NAME + TEXT, DraftCheckins.IS_PLACE_VISITED + INT,
				DraftCheckins.CHECKIN_LAT + REAL, DraftCheckins.CHECKIN_LNG + REAL });
		// The signed-in user's likes: one row per liked check-in.
		createTable(db, Tables.CHECKIN_LIKES, CheckinLikes.CHECKIN_ID, CHECKIN_COLUMNS,
				CheckinLikes.LIKE_ID + INT, CheckinLikes.LIKE_TIME + TEXT);
		// Keyed on the comment id, so one check-in may hold many comment rows.
		createTable(db, Tables.CHECKIN_COMMENTS, CheckinComments.CHECKIN_COMMENT_ID, new String[] {
				CheckinComments.CHECKIN_COMMENT_ID + INT, CheckinComments.CHECKIN_ID + INT,
				CheckinComments.USER_ID + INT, CheckinComments.USER_NICKNAME + TEXT,
				CheckinComments.USER_AVATAR + TEXT, CheckinComments.COMMENT_CONTENT + TEXT,
				CheckinComments.RE_USER_ID + INT, CheckinComments.RE_USER_NICKNAME + TEXT,
				CheckinComments.ADD_TIME + TEXT });
		// One row per user id; a refetched profile replaces the whole row.
		createTable(db, Tables.USERS, Users.USER_ID, new String[] { Users.USER_ID + INT,
				Users.USER_NICKNAME + TEXT, Users.USER_AVATAR + TEXT, Users.USER_PROFILE_AVATAR + TEXT,
				Users.USER_MEMO + TEXT, Users.USER_GENDER + INT, Users.USER_LEVEL + INT,
				Users.USER_CHECKIN_COUNT + INT, Users.USER_ROUTE_COUNT + INT,
				Users.USER_PLACE_VISITED_COUNT + INT });
		createTable(db, Tables.USER_ACTS, UserActs.USER_ACT_ID, new String[] {
				UserActs.USER_ACT_ID + INT, UserActs.USER_ID + INT, UserActs.ACT_TYPE + INT,
				UserActs.ADD_TIME + TEXT, UserActs.CONTENT_ID + INT, UserActs.TEXT + TEXT,
				UserActs.IMAGE + TEXT });
		createTable(db, Tables.USER_MESSAGES, UserMessages.MESSAGE_ID, new String[] {
				UserMessages.MESSAGE_ID + INT, UserMessages.ADD_TIME + TEXT, UserMessages.USER_ID + INT,
				UserMessages.USER_NICKNAME + TEXT, UserMessages.USER_AVATAR + TEXT,
				UserMessages.TYPE + INT, UserMessages.CONTENT_ID + INT, UserMessages.CONTENT + TEXT,
				UserMessages.RE_CONTENT + TEXT, UserMessages.SOURCE_ID + INT,
				UserMessages.SOURCE_TYPE + INT });
		// Route tables share ROUTE_COLUMNS and differ only in their extra columns; both are keyed
		// on the route id.
		createTable(db, Tables.USER_ROUTES, UserRoutes.ROUTE_ID, ROUTE_COLUMNS,
				UserRoutes.SYNC_TIME + INT, UserRoutes.IS_FAV + INT);
		createTable(db, Tables.FAV_ROUTES, FavRoutes.ROUTE_ID, ROUTE_COLUMNS,
				FavRoutes.FAV_ID + INT, FavRoutes.FAV_TIME + TEXT);
		// Each check-in type keeps its own nearby list, so a place may appear once per type.
		createTable(db, Tables.PLACES_NEARBY, Places.PLACE_ID + "," + Places.PLACE_TYPE,
				PLACE_COLUMNS, Places.PLACE_TYPE + INT, Places.PLACE_DISTANCE + INT);
		// Each user's visited list holds a place once.
		createTable(db, Tables.USER_VISITED_PLACES,
				UserVisitedPlaces.USER_ID + "," + UserVisitedPlaces.PLACE_ID, PLACE_COLUMNS,
				UserVisitedPlaces.USER_ID + INT, UserVisitedPlaces.COUNTY_CODE + INT,
				UserVisitedPlaces.COUNTY_ALIAS + TEXT, UserVisitedPlaces.VISIT_TIME + TEXT);
	}

	/**
	 * The cache tables are dropped and refetched; the draft table and its unsent rows stay, since
	 * onCreate creates only missing tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// DROP TABLE IF EXISTS lets this run even if a cache table is missing.
		for (String table : CACHE_TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// CREATE TABLE IF NOT EXISTS leaves the draft table's old schema in place, so a new draft
		// column will not appear through this path.
		onCreate(db);
	}

	/**
	 * Builds "CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT,<columns>,<moreColumns>,UNIQUE (<uniqueKey>) ON CONFLICT REPLACE)". Names are
	 * appended unquoted, so they must be plain SQL identifiers. uniqueKey may list several
	 * columns, e.g. "place_id,place_type".
	 */
	private static void createTable(SQLiteDatabase db, String table, String uniqueKey,
			String[] columns, String... moreColumns) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
				.append(" (").append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : columns) {
			sql.append(',').append(column);
		}
		for (String column : moreColumns) {
			sql.append(',').append(column);
		}
		// SQLite's REPLACE deletes the conflicting row and inserts a new one. The row therefore
		// gets a fresh _id, and any column missing from the new values is null rather than kept.
		sql.append(",UNIQUE (").append(uniqueKey).append(") ON CONFLICT REPLACE)");
		db.execSQL(sql.toString());
	}
}
