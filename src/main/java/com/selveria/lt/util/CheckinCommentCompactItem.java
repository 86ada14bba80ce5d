/*
 * Plain holder for a comment's id, nickname and content.
 */
package com.selveria.lt.util;

public class CheckinCommentCompactItem {
	public int Id;
	
	public String Nickname;
	
	public String Content;
}
