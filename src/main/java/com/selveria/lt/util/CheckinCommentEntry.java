/*
 * A check-in comment that can be passed as a Parcelable, storing the author, the replied-to user,
 * the time and the text. writeToParcel writes eight fields in a fixed order. The Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Two entries are equal
 * when their checkinCommentId values match, whatever their other fields hold.
 */
package com.selveria.lt.util;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckinCommentEntry implements Parcelable {
	public String userAvatar;
	public int userId;
	public String userNickname;
	public long checkinCommentId;
	public int re_userId;
	public String re_userNickname;
	public String addTime;
	public String content;

	public CheckinCommentEntry(String userAvatar, int userId,
			String userNickname, long checkinCommentId, int re_userId,
			String re_userNickname, String addTime, String content) {
		this.userAvatar = userAvatar;
		this.userId = userId;
		this.userNickname = userNickname;
		this.checkinCommentId = checkinCommentId;
		this.re_userId = re_userId;
		this.re_userNickname = re_userNickname;
		this.addTime = addTime;
		this.content = content;
	}

	/**
	 * The reads must follow writeToParcel's order and types exactly. Moving or adding a field on
	 * one side only would shift every value that follows it.
	 */
	public CheckinCommentEntry(Parcel in) {
		this.userAvatar = in.readString();
		this.userId = in.readInt();
		this.userNickname = in.readString();
		this.checkinCommentId = in.readLong();
		this.re_userId = in.readInt();
		this.re_userNickname = in.readString();
		this.addTime = in.readString();
		this.content = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.userAvatar);
		dest.writeInt(this.userId);
		dest.writeString(this.userNickname);
		dest.writeLong(this.checkinCommentId);
		dest.writeInt(this.re_userId);
		dest.writeString(this.re_userNickname);
		dest.writeString(this.addTime);
		dest.writeString(this.content);
	}

	/**
	 * Android uses CREATOR to rebuild entries and arrays of entries from a Parcel.
	 */
	public static final Parcelable.Creator<CheckinCommentEntry> CREATOR = new Parcelable.Creator<CheckinCommentEntry>() {

		@Override
		public CheckinCommentEntry[] newArray(int size) {
			return new CheckinCommentEntry[size];
		}

		@Override
		public CheckinCommentEntry createFromParcel(Parcel in) {
			return new CheckinCommentEntry(in);
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof CheckinCommentEntry)) {
			return false;
		} else {
			CheckinCommentEntry lhs = (CheckinCommentEntry)o;
			// Only the comment id is compared, so the same comment fetched twice with different
			// text or times still counts as equal.
			return this.checkinCommentId == lhs.checkinCommentId;
		}
	}

	@Override
	public int hashCode() {
		throw new UnsupportedOperationException();
	}
}
