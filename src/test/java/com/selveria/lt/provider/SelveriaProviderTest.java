/*
 * Robolectric tests of the content provider and its database, both driven through the
 * application's ContentResolver. Saving the same checkin id twice through CheckinUtils must leave
 * a single latest-checkin row holding the second save's text and like count, and must notify an
 * observer of that URI. Calling the database's upgrade from version 1 to 2 must keep the rows in
 * draft_checkins and empty user_checkins.
 */
package com.selveria.lt.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selveria.lt.util.CheckinUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelveriaProviderTest {

	private final ContentResolver m_resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void checkinFetchedTwiceStaysOneRowWithNewerValuesAndNotifies() throws Exception {
		// A one-element array lets the anonymous observer set a flag that the test reads
		// afterwards, since a plain local boolean cannot be assigned from inside it.
		final boolean[] notified = { false };
		// Passing true for notifyForDescendants means a change reported on a row URI below this
		// one also sets the flag.
		m_resolver.registerContentObserver(SelveriaContract.LatestCheckins.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				notified[0] = true;
			}
		});

		// Both saves use cid 7, so the second one meets the row the first created; org.json
		// accepts the unquoted keys and single-quoted strings.
		CheckinUtils.saveLatestCheckin(m_resolver, new JSONObject("{cid:7,ctext:'old',likecount:1}"));
		CheckinUtils.saveLatestCheckin(m_resolver, new JSONObject("{cid:7,ctext:'new',likecount:2}"));

		Cursor cursor = m_resolver.query(SelveriaContract.LatestCheckins.CONTENT_URI,
				new String[] { "checkin_text", "checkin_like_count" }, null, null, null);
		// A count of one shows that the second save replaced the first row instead of adding
		// another.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("new", cursor.getString(0));
		assertEquals(2, cursor.getInt(1));
		assertTrue(notified[0]);
	}

	@Test
	public void upgradeKeepsUnsentDraftsAndClearsFetchedRows() {
		ContentValues draft = new ContentValues();
		draft.put("checkin_id", 5L);
		draft.put("checkin_text", "unsent");
		m_resolver.insert(SelveriaContract.DraftCheckins.CONTENT_URI, draft);
		ContentValues fetched = new ContentValues();
		fetched.put("checkin_id", 6L);
		m_resolver.insert(SelveriaContract.UserCheckins.CONTENT_URI, fetched);

		SelveriaDatabase database = new SelveriaDatabase(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = database.getWritableDatabase();
		// onUpgrade is called directly on the already open database, so the test does not depend
		// on a newer schema version being installed.
		database.onUpgrade(db, 1, 2);

		// The tables are read by name on the raw database, bypassing the provider's URIs.
		Cursor drafts = db.query("draft_checkins", new String[] { "checkin_text" }, null, null, null, null, null);
		assertEquals(1, drafts.getCount());
		drafts.moveToFirst();
		assertEquals("unsent", drafts.getString(0));
		assertEquals(0, db.query("user_checkins", null, null, null, null, null, null).getCount());
	}
}
