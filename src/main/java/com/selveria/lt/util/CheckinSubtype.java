package com.selveria.lt.util;

import android.graphics.drawable.Drawable;

/**
 * 签到子类型, 用于客户端存储某一个子类型的各种信息，生成某一个UI元素, 如按钮ToggleButton。
 */
public class CheckinSubtype {

	/**
	 * The checkin Subtype's name
	 */
	private String m_text;

	/**
	 * The checkin Subtype like 100
	 */
	private int m_subtypeCode;

	/**
	 * The checkin Subtype's image
	 */
	private Drawable m_img;

	/**
	 * @param text
	 *            The checkin Subtype's name
	 * @param subtypeCode
	 *            The checkin Subtype like 100
	 * @param img
	 *            The checkin Subtype's image
	 */
	public CheckinSubtype(String text, int subtypeCode, Drawable img) {
		// Stores the display name, numeric subtype code and image used to build one UI element
		// such as a toggle button for this subtype.
		m_text = text;
		m_subtypeCode = subtypeCode;
		m_img = img;
	}

	/**
	 * @return the checkin Subtype's name
	 */
	public String GetText() {
		return m_text;
	}

	/**
	 * @return the checkin Subtype code
	 */
	public int GetCode() {
		// The code's hundreds digit selects the main type in CheckinTypeUtils, e.g. 203 belongs to
		// main type 2.
		return m_subtypeCode;
	}

	/**
	 * @return the checkin Subtype's image
	 */
	public Drawable getDrawable() {
		return m_img;
	}
}
