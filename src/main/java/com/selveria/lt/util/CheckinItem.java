/*
 * Mutable holder for one check-in: text, photo, time, author, place and county, type and subtype,
 * float coordinates, and comment and like counts.
 */
package com.selveria.lt.util;

public class CheckinItem {
	public long Id;

	public String Text;

	public String Photo;

	public String Time;

	public int UserId;

	public String Nickname;

	public int PlaceId;

	public String PlaceName;

	public String CountyAlias;

	public int CountyCode;

	public String PlaceFeature;

	public int Type;

	public int Subtype;

	public float Lat;

	public float Lon;

	public int CommentCount;

	public int LikeCount;
	
	public CheckinItem(){}
}
