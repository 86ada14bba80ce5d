package com.selveria.lt.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {

	/** A time the server sends as a date alone shows as no time. */
	@Test
	public void timeAgoOfATimeTheFullPatternCannotReadIsEmpty() {
		assertEquals("", TimeUtils.timeAgo("2013-05-01"));
	}
}
