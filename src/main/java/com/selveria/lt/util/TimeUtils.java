/*
 * Parses server timestamps in "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" form and turns them into
 * display strings: relative "time ago" text, screen dates, database dates, clock times and date
 * spans. All methods share the static formatter fields. Each method handles an unparseable string
 * in its own way: some return null, StringToMillisecond returns 0, getDateSpan returns an empty
 * string.
 */
package com.selveria.lt.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {

	private static final SimpleDateFormat allowedInputTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat allowedInputDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final SimpleDateFormat HHMM_FORMAT = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat MD_FORMAT = new SimpleDateFormat("MM月dd日");
	private static final SimpleDateFormat DATABASE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat YYYY_MM_FORMAT = new SimpleDateFormat("yyyy年MM月");
	private static final SimpleDateFormat YYYY_MD_FORMAT = new SimpleDateFormat("yyyy年MM月dd日");
	private static final SimpleDateFormat YYYY_MD_HHMM_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static final SimpleDateFormat MD_DATE_FORMAT = new SimpleDateFormat("MM/dd");
	private static final SimpleDateFormat YYYY_MD_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");

	// get time
	public static Date StringToDate(String strDatetime) {
		// Returns null when the string does not match the full date-time pattern.
		Date date = null;
		try {
			date = allowedInputTimeFormat.parse(strDatetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	// get Calendar from String
	public static Calendar StringToCalendar(String strDatetime) {
		// Unlike StringToDate, a parse failure discards the calendar and returns null, so callers
		// must check for null.
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(allowedInputTimeFormat.parse(strDatetime));
		} catch (ParseException e) {
			e.printStackTrace();
			cal = null;
		}
		return cal;
	}

	public static long StringToMillisecond(String strDatetime) {
		long time = 0;
		try {
			// Catches Exception rather than ParseException so that both a null Date from a failed
			// parse and a null input end up as 0.
			time = StringToDate(strDatetime).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return time;
	}

	// get Calendar from String with format
	public static Calendar StringToCalendar(String strDatetime,
			SimpleDateFormat format) {
		// Same as the one-argument form but with the caller's pattern; null on parse failure.
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(format.parse(strDatetime));
		} catch (ParseException e) {
			e.printStackTrace();
			cal = null;
		}
		return cal;
	}

	// return time ago.
	public static String timeAgo(String strDatetime) {
		Calendar thatCalendar = StringToCalendar(strDatetime);
		// A string the full pattern cannot parse gives no calendar, and no time is shown.
		return thatCalendar == null ? "" : timeAgo(thatCalendar);
	}

	// return time ago.
	public static String timeAgo(Calendar thatCalendar) {
		// Days are compared by DAY_OF_YEAR only within the same calendar year.
		String timeAgo = null;

		// get current time.
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		Date thatDate = thatCalendar.getTime();

		if (now.get(Calendar.YEAR) == thatCalendar.get(Calendar.YEAR)) {
			int dayDiff = now.get(Calendar.DAY_OF_YEAR) - thatCalendar.get(Calendar.DAY_OF_YEAR);
			// 0 shows just the clock time, 1 and 2 prefix the clock time with a fixed word, and
			// anything else, including a negative difference for a later date this year, shows
			// month and day.
			switch (dayDiff) {
				case 0:
					timeAgo = HHMM_FORMAT.format(thatDate);
					break;
				case 1:
					timeAgo = "昨天 " + HHMM_FORMAT.format(thatDate);
					break;
				case 2:
					timeAgo = "前天 " + HHMM_FORMAT.format(thatDate);
					break;
				default:
					timeAgo = MD_FORMAT.format(thatDate);
					break;
			}
		} else {
			// Any other year shows year and month, even when the date is only one day back across
			// the new-year boundary.
			timeAgo = YYYY_MM_FORMAT.format(thatDate);
		}
		
		return timeAgo;
	}
	
	/**
	 * parse reads only the leading date, so a full date-time string also works and comes back as
	 * its date part; returns null when no date can be read.
	 */
	public static String getDatabaseDate(String strDatetime) {
		String formatedDate = null;
		try {
			Date d = allowedInputDateFormat.parse(strDatetime);
			formatedDate = DATABASE_DATE_FORMAT.format(d);
		} catch (ParseException e) {
			// do nothing.
		}
		return formatedDate;
	}

	/**
	 * Same parsing as getDatabaseDate but formatted with year, month and day labels for display;
	 * null on failure.
	 */
	public static String getScreenDate(String strDatetime) {
		String formatedDate = null;
		try {
			Date d = allowedInputDateFormat.parse(strDatetime);
			formatedDate = YYYY_MD_FORMAT.format(d);
		} catch (ParseException e) {
			// do nothing.
		}
		return formatedDate;
	}

	public static String HHmm(String strDatetime) {
		String formatedTime = null;
		try {
			Date d = allowedInputTimeFormat.parse(strDatetime);
			// A new formatter with the same pattern as HHMM_FORMAT is built on each call; returns
			// null when the full pattern does not parse.
			formatedTime = new SimpleDateFormat("HH:mm").format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatedTime;
	}

	/**
	 * @param datetime
	 * @return formated datetime string.
	 */
	public static CharSequence getFullTime(Date datetime) {
		
		return YYYY_MD_HHMM_FORMAT.format(datetime);
	}

	/**
	 * Each end is shown as month/day when it falls in the current year and as year/month/day
	 * otherwise; when both ends render the same, only one is shown, otherwise they are joined with
	 * " - ". If either string fails to parse, the result is empty.
	 */
	public static String getDateSpan(String startDateString,
			String lastDateString) {
		String returnText = "";
		try {
			Date startDate = allowedInputDateFormat.parse(startDateString);
			Date lastDate = allowedInputDateFormat.parse(lastDateString);
			Calendar startCanlendar = Calendar.getInstance();
			startCanlendar.setTime(startDate);
			Calendar lastCanlendar = Calendar.getInstance();
			lastCanlendar.setTime(lastDate);
			
			Calendar now = Calendar.getInstance();
			
			int startYearDiff = now.get(Calendar.YEAR) - startCanlendar.get(Calendar.YEAR);
			String returnStart = startYearDiff == 0 ? 
					MD_DATE_FORMAT.format(startDate) : YYYY_MD_DATE_FORMAT.format(startDate);
			
			int lastYearDiff = now.get(Calendar.YEAR) - lastCanlendar.get(Calendar.YEAR);
			String returnLast = lastYearDiff == 0 ? 
					MD_DATE_FORMAT.format(lastDate) : YYYY_MD_DATE_FORMAT.format(lastDate);
			
			returnText = returnStart.equals(returnLast) ? returnStart 
					: String.format("%s - %s", returnStart, returnLast);
		} catch (ParseException e) {
			// do nothing.
		}
		
		return returnText;
	}
}
