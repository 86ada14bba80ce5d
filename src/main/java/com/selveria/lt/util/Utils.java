/*
 * Static helpers: hex encoding of bytes, a connectivity check, input validators, and date-time
 * conversions. The date-time methods parse the server's "yyyy-MM-dd HH:mm:ss" strings and reformat
 * them for display, sharing four static SimpleDateFormat instances. String overloads parse with
 * the full formatter, then delegate to the Date overloads. Each parsing method prints the stack
 * trace on failure and returns a fallback rather than throwing: the input string, null, true, 1 or
 * a fixed message.
 */
package com.selveria.lt.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Writes two lowercase hex digits per byte, in array order. A signed byte is shifted into
	 * 0..255 by adding 256, and values below 16 get a leading zero: byte -1 becomes 255, giving
	 * "ff", and byte 10 gives "0a". An empty array gives an empty string.
	 */
	public static String bytesToHexString(byte[] bytes) { 
		StringBuffer hexString = new StringBuffer(); 
		//把数组每一字节换成16进制连成字符串 
		int digital; 
		
		for (int i = 0; i < bytes.length; i++) { 
			digital = bytes[i]; 
			if (digital < 0) { 
				digital += 256; 
			} 
			if (digital < 16) { 
				hexString.append("0"); 
			} 
			hexString.append(Integer.toHexString(digital));
		} 
		return hexString.toString(); 
	}
	
  public static class NetworkUtils {
		
		/**
		 * 判断网络连接
		 * */
		public static final Boolean isOnline(Context activity) {
			// Returns true for a network that is connected or still connecting, and false when
			// there is no active network. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE
			// permission.
			ConnectivityManager cm = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}

			return false;
		}

	}
	
   public static class ValidationUtils {
	   public final static Pattern EMAIL_ADDRESS_PATTERN = Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
						+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
						+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	   
	   
		/**
		 * matches() requires the whole sequence to fit the pattern, not just a substring of it.
		 */
		public static Boolean isEmailValid(CharSequence email) {
			return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
		}
		/**
		 * Null or empty fails; otherwise only a minimum length of six is checked, with no upper
		 * bound or character rule.
		 */
		public static boolean isPasswordValid(CharSequence password) {
			return !TextUtils.isEmpty(password) && password.length() >= 6;
		}
		
	   /**
	    * Accepts 6 to 40 characters inclusive. TextUtils.isEmpty rejects null first, so length()
	    * is never called on null.
	    */
	   public static boolean isRouteTitleValid(String text)
		{
			if(TextUtils.isEmpty(text) || text.length()<6 || text.length()>40)
			{
				return false;
			}
			return true;
		}
	   
	   /**
	    * Same shape as isRouteTitleValid, with bounds 2 to 20 inclusive.
	    */
	   public static boolean isUserNameValid(String text)
		{
			if(TextUtils.isEmpty(text) || text.length()<2 || text.length()>20)
			{
				return false;
			}
			return true;
		}

	}
   
   
	public static class DateTimeUtils {
		/**
		 * These formatters use the default locale and time zone and are shared by every method
		 * below.
		 */
		private final static SimpleDateFormat fullFormatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private final static SimpleDateFormat HHmmFormatter=new SimpleDateFormat("HH:mm");
		private final static SimpleDateFormat localDayFormatter=new SimpleDateFormat("yy-MM-dd");
		private final static SimpleDateFormat localTimeFormatter=new SimpleDateFormat("yy-MM-dd HH:mm");
		/**
		 * Keeps only hours and minutes: "2020-03-01 09:05:00" gives "09:05". An unparsable string
		 * returns the fixed text below instead.
		 */
		public final static String buildHHmmTime(String strDateTime) {
			Date startTime;
				
			try {
				startTime = fullFormatter.parse(strDateTime);
				return buildHHmmTime(startTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}		
			return "wrong time format";
		}
		
		public final static String buildHHmmTime(Date datetime) {
					
			return  HHmmFormatter.format(datetime);
		}
		
		/**
		 * Returns null when the string does not parse, so callers must check it before use.
		 */
		public final static Date buildDate(String strDateTime)
		{
			Date date=null;
			try {
				date=fullFormatter.parse(strDateTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date;
		}

		/**
		 * Compares the yyyyMMdd renderings of both timestamps, so only the calendar day counts:
		 * "2020-03-01 00:01:00" and "2020-03-01 23:59:00" match. If either string fails to parse,
		 * the result is true.
		 */
		public static Boolean isTheSameDay(String strCurrDate, String strPrevDate) {
			 
			try {
			Date currDate = fullFormatter.parse(strCurrDate);
			Date prevDate = fullFormatter.parse(strPrevDate);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			String currNumber = formatter.format(currDate);
			String prevNumber = formatter.format(prevDate);
			if (currNumber.compareTo(prevNumber) == 0)
				return true;
			else
				return false;
			} catch (ParseException e) {
			e.printStackTrace();
		}
			return true;
		}
		

		
		/**
		 * On success, "2020-03-01 09:05:00" gives "20-03-01"; on a parse failure the argument is
		 * returned unchanged.
		 */
		public static CharSequence buildLocalDay(String strCurrDate)
		{
			
			try {
				Date currDate=fullFormatter.parse(strCurrDate);
				strCurrDate=localDayFormatter.format(currDate)	;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return strCurrDate;
		}
		
		 /**
		  * Like buildLocalDay but keeps the time: "2020-03-01 09:05:00" gives "20-03-01 09:05".
		  */
		 public static CharSequence buildLocalTime(String strCurrDate)
		 {
			 try {
				 Date currDate=fullFormatter.parse(strCurrDate);
				strCurrDate= localTimeFormatter.format(currDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 return strCurrDate;
			 
		 }
		 
		 public static CharSequence buildLocalTime(Date currDate)
		 {
			return localTimeFormatter.format(currDate);
		 }
		 
		 
		 
		public static CharSequence formateDate(String dateTimeStr)
		{
			try {
				Date date = fullFormatter.parse(dateTimeStr);
				return formateDate(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return dateTimeStr;

		}
		

		
		/**
		 * Compares the date's year and day-of-year against now, then against now moved back one
		 * and two days. Calendar.add rolls the year, so on 1 January the previous day matches 31
		 * December. A match gives a label plus HH:mm. Older dates, and any future date, fall
		 * through to yy-MM-dd.
		 */
		public static CharSequence formateDate(Date date)
		{
			String result="";
			Calendar cthis=Calendar.getInstance();
		    cthis.setTimeInMillis(System.currentTimeMillis());
		    
		    Calendar cthat=Calendar.getInstance();
		    cthat.setTime(date);
		    
		    if(cthis.get(Calendar.YEAR)==cthat.get(Calendar.YEAR) && cthis.get(Calendar.DAY_OF_YEAR)==cthat.get(Calendar.DAY_OF_YEAR))
		    {
		    	result="今天 "+Utils.DateTimeUtils.buildHHmmTime(date);
		    }
		    else
		    {
		    	// Moves the reference back in place; the next add steps back one more day,
		    	// reaching the day before yesterday.
		    	cthis.add(Calendar.DAY_OF_YEAR, -1);
		    	
		    	if(cthis.get(Calendar.YEAR)==cthat.get(Calendar.YEAR) && cthis.get(Calendar.DAY_OF_YEAR)==cthat.get(Calendar.DAY_OF_YEAR))
		    	{
		    		result="昨天 "+Utils.DateTimeUtils.buildHHmmTime(date);
		    	}
		    	 else
		    	 {
		    		 cthis.add(Calendar.DAY_OF_YEAR, -1);
		    		if( cthis.get(Calendar.YEAR)==cthat.get(Calendar.YEAR) && cthis.get(Calendar.DAY_OF_YEAR)==cthat.get(Calendar.DAY_OF_YEAR))
		    		{
		    			result="前天 "+Utils.DateTimeUtils.buildHHmmTime(date);
		    		}
		    		else
		    		{
		    			result = localDayFormatter.format(date);
		    		}
		    	 }
		    }
			return result;

		}
		
		/**
		 * Gives the 1-based day number of the route: a start of "2020-03-01" and a current date of
		 * 2020-03-03 give 3, also across New Year. Either string failing to parse gives 1.
		 */
		public static int calculateSpan(String strCurrDate,String routeStartDate)
		{
					
			int daySpan=1;
			
			try {
				Date currDate = fullFormatter.parse(strCurrDate);
				Calendar cthis=Calendar.getInstance();
				cthis.setTime(currDate);
				
				// The start date is read at local midnight. The current timestamp is truncated to
				// its own midnight below, by formatting and re-parsing with this pattern, so the
				// time of day never shifts the count.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Date startDate=formatter.parse(routeStartDate);
				Calendar cthat=Calendar.getInstance();
				cthat.setTime(startDate);
				
				// Whole days between the two dates, so a route across New Year keeps counting up;
				// half a day is added so a daylight-saving hour does not lose a day.
				Date currDay = formatter.parse(formatter.format(cthis.getTime()));
				// Example: "2020-03-03 23:00:00" truncates to 2020-03-03 00:00, which is 48 hours
				// after the start. 48 + 12 = 60 hours, integer division by 24 gives 2, and adding
				// 1 gives day 3.
				daySpan = (int) ((currDay.getTime() - cthat.getTimeInMillis() + 12 * 3600 * 1000L) / (24 * 3600 * 1000L)) + 1;
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			
			return daySpan;
		}
		

	}
	
	

}
