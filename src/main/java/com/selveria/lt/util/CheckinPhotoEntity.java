package com.selveria.lt.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a CDN host and a server file name; each size link is built from them on demand, so only
 * these two strings are stored and parcelled.
 */
public class CheckinPhotoEntity implements Parcelable {

	private static String CDN = Constants.URL.SELVERIA_PIC;
	private static String m_format = "%s%s/%s";

	private String m_cdn;
	private String m_filename;

	/**
	 * A convenient constructor for cdn is different to default
	 * 
	 * @param cdn
	 *            CDN domain name
	 * @param filename
	 *            Photo file name of server
	 */
	public CheckinPhotoEntity(String cdn, String filename) {
		m_cdn = cdn;
		m_filename = filename;
	}

	/**
	 * Constructor
	 * 
	 * @param filename
	 *            Photo file name of server
	 */
	public CheckinPhotoEntity(String filename) {
		m_cdn = CDN;
		m_filename = filename;
	}

	public CheckinPhotoEntity(JSONObject photo) {
		// optString yields an empty string rather than null for a missing key, so a missing "cdn"
		// gives links with no host base instead of using the default photo host.
		this(photo.optString("cdn"), photo.optString("file"));
	}

	public CheckinPhotoEntity(Parcel source) {
		m_cdn = source.readString();
		m_filename = source.readString();
	}

	/**
	 * Get thumbnail photo link
	 * 
	 * @return thumbnail photo link
	 */
	public String getThumbnail() {
		return String.format(m_format, m_cdn, "thumbnail", m_filename);
	}

	/**
	 * Get original file name of server
	 * 
	 * @return Original file name
	 */
	public String getFileName() {
		return m_filename;
	}

	/**
	 * Get middle photo link
	 * 
	 * @return middle photo link
	 */
	public String getMiddle() {
		return String.format(m_format, m_cdn, "middle", m_filename);
	}

	/**
	 * Get large photo link
	 * 
	 * @return large photo link
	 */
	public String getLarge() {
		return String.format(m_format, m_cdn, "large", m_filename);
	}

	/**
	 * build a array of CheckinPhotoEntity from a JSON string
	 * 
	 * @param photos
	 *            JSON string of photos
	 * @return CheckinPhotoEntity array
	 */
	public static CheckinPhotoEntity[] buildListFromString(String photos) {
		// Returns null for a null or empty input, for an empty JSON array, and when parsing fails,
		// so callers must treat null as "no photos".
		if (TextUtils.isEmpty(photos)) {
			return null;
		}
		CheckinPhotoEntity entitys[] = null;
		try {
			ArrayList<CheckinPhotoEntity> photo_list = new ArrayList<CheckinPhotoEntity>();
			JSONArray plist = new JSONArray(photos);
			int len = plist.length();
			if (len > 0) {
				int index = 0;
				for (; index < len; index++) {
					// Each array element must be a plain file-name string; every entity here gets
					// the default CDN, never a per-photo one.
					photo_list.add(new CheckinPhotoEntity(plist.getString(index)));
				}
				entitys = new CheckinPhotoEntity[len];
				// The array is sized exactly to len, so toArray fills it in place and returns that
				// same array.
				photo_list.toArray(entitys);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return entitys;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in the Parcel constructor: cdn first, then file
		// name.
		dest.writeString(m_cdn);
		dest.writeString(m_filename);
	}

	public static final Parcelable.Creator<CheckinPhotoEntity> CREATOR = new Creator<CheckinPhotoEntity>() {

		@Override
		public CheckinPhotoEntity[] newArray(int size) {
			return new CheckinPhotoEntity[size];
		}

		@Override
		public CheckinPhotoEntity createFromParcel(Parcel source) {
			return new CheckinPhotoEntity(source);
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CheckinPhotoEntity))
			return false;
		CheckinPhotoEntity lhs = (CheckinPhotoEntity) o;
		// Equality compares file names only, so two entities on different CDNs are equal; a null
		// file name here throws NullPointerException.
		return this.getFileName().equals(lhs.getFileName());
	}

	@Override
	public int hashCode() {
		// Throws on every call, so instances cannot be keys in a HashMap or elements of a HashSet.
		throw new UnsupportedOperationException();
	}
}
