/*
 * Turns server JSON records for users, user messages and user acts into ContentValues rows and
 * inserts them through a ContentResolver into the matching SelveriaContract tables, and maps
 * numeric scores or levels to rank labels. The array savers walk a JSONArray in index order and
 * hand each element to the single-record savers. A bad element throws JSONException and stops the
 * loop, leaving earlier rows already inserted. needSync is a separate one-hour staleness check
 * against the system clock.
 */
package com.selveria.lt.util;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.selveria.lt.provider.SelveriaContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {
	/**
	 * Stale only when strictly more than one hour (1000*60*60 = 3,600,000 ms) has passed, so a
	 * sync 59 minutes ago gives false and one 61 minutes ago gives true.
	 */
	public static final Boolean needSync(long lastSyncTime)
	{
		long currentDate=System.currentTimeMillis();
		if(currentDate-lastSyncTime>1000l*60l*60l)
			return true;
		else
			return false;
	}
	
	/**
	 * A null object is skipped without any insert. Every key is read before the single insert, so
	 * a missing key makes getInt or getString throw JSONException and no row is written. The three
	 * counts are read with getString and stored as text.
	 */
	public static void saveUser(ContentResolver resolver,JSONObject juser) throws JSONException
	{
		if(juser!=null)
		{
        ContentValues values = new ContentValues();
	    values.put("user_id", juser.getInt("uid"));
	    values.put("user_nickname", juser.getString("nickname"));
	    values.put("user_gender", juser.getInt("gender"));
	    values.put("user_level", juser.getInt("level"));
	    values.put("user_avatar", juser.getString("avatar"));
	    values.put("user_profile_avatar", juser.getString("profileavatar"));
	    values.put("user_memo", juser.getString("memo"));
	    values.put("user_checkin_count", juser.getString("checkincount"));
	    values.put("user_route_count", juser.getString("routecount"));
	    values.put("user_place_visited_count", juser.getString("placevisitedcount"));
	    values.put("user_memo", juser.getString("memo"));
	    resolver.insert(SelveriaContract.Users.CONTENT_URI, values);
		}
	}
	
	/**
	 * There is no null check here, so a null object throws NullPointerException. As in saveUser,
	 * all keys are read before the insert, so a missing key writes nothing. uid is read as a long
	 * here rather than an int.
	 */
	public static void saveUserMessage(ContentResolver resolver,JSONObject juserMessage) throws JSONException
	{
		ContentValues values=new ContentValues();
		values.put("message_id", juserMessage.getInt("umid"));
		values.put("add_time", juserMessage.getString("addtime"));		
		values.put("user_id", juserMessage.getLong("uid"));
		values.put("user_nickname", juserMessage.getString("nickname"));
		values.put("user_avatar", juserMessage.getString("avatar"));
		values.put("type", juserMessage.getInt("messagetype"));
		values.put("re_content", juserMessage.getString("re_content"));
		values.put("content_id", juserMessage.getString("content_id"));
		values.put("content", juserMessage.getString("content"));
		values.put("source_id", juserMessage.getInt("source_id"));
		values.put("source_type", juserMessage.getInt("source_type"));
	    
		resolver.insert(SelveriaContract.UserMessages.CONTENT_URI, values);
	    
	}
	
   /**
    * Buckets the score by tens: 0 has its own label, then 1-9, 10-19 and so on up to 60-69, and 70
    * or more shares the top label. For example, 35 fails the <10, <20 and <30 tests and stops at
    * <40. A negative score also lands in the <10 branch.
    */
   public static String getLevel(int score)
  {
    if(score==0)
    {
      return "一枚路痴";
    }
    else if(score<10)
    {
      return "小积跬步";
    }
    else if(score<20)
    {
      return "捷足千里";
    }
    else if(score<30)
    {
      return "道远知骥";
    }
    else if(score<40)
    {
      return "迷途知返";
    }
    else if(score<50)
    {
      return "问鼎中原";
    }
    else if(score<60)
    {
      return "西出阳关";
    }
    else if(score<70)
    {
      return "天山之巅";
    }
    else if(score>=70)
    {
      return "神游四海";
    }
    else
    {
      return "路探";
    }
  }
   
   
   /**
    * A null or empty array returns without touching the resolver.
    */
   public static void saveUserMessageList(ContentResolver resolver,
			JSONArray jmessages) throws JSONException {

		if (jmessages == null)
			return;

		int messageLen = jmessages.length();

		if (messageLen == 0)
			return;

		for (int i = 0; i < messageLen; i++) {
			JSONObject jmessage = jmessages.getJSONObject(i);
			UserUtils.saveUserMessage(resolver, jmessage);

		}
	}
   
   /**
    * A null act is skipped. Otherwise all seven keys are read before the single insert into
    * UserActs, so a missing key throws and writes no row.
    */
   public static void saveAct(ContentResolver resolver, JSONObject juserAct)
			throws JSONException {
		if (juserAct != null) {
			ContentValues values = new ContentValues();
			values.put("user_id",
					juserAct.getInt("uid"));
			values.put("uaid",
					juserAct.getLong("uaid"));
			values.put("act_type",
					juserAct.getInt("acttype"));
			values.put("add_time",
					juserAct.getString("addtime"));
			values.put("cotent_id",
					juserAct.getLong("content_id"));
			values.put("text", juserAct.getString("text"));
			values.put("image",
					juserAct.getString("image"));
			resolver.insert(SelveriaContract.UserActs.CONTENT_URI, values);
		}
	}

	/**
	 * Uses the same null and empty guards and in-order loop as saveUserMessageList; a failing
	 * element stops the loop after earlier acts were inserted.
	 */
	public static void saveActs(ContentResolver resolver, JSONArray juserActs)
			throws JSONException {
		if (juserActs == null)
			return;

		int len = juserActs.length();

		if (len == 0)
			return;

		for (int i = 0; i < len; i++) {
			UserUtils.saveAct(resolver, juserActs.getJSONObject(i));
		}
	}
	
   /**
    * Uses the same tens buckets as getLevel, but with explicit lower bounds. Only exactly 70 gets
    * the top label, so a negative level or one above 70 keeps the empty starting text.
    */
   public static String getRankText(int level)
   {
	   String rankText="";
   	if (level == 0) {
			rankText = "路痴一枚";
		} else if (level >= 1 && level < 10) {
			rankText = "小积跬步";
		} else if (level >= 10 && level < 20) {
			rankText = "捷足千里";
		} else if (level >= 20 && level < 30) {
			rankText = "道远知骥";
		} else if (level >= 30 && level < 40) {
			rankText = "迷途知返";
		} else if (level >= 40 && level < 50) {
			rankText = "问鼎中原";
		} else if (level >= 50 && level < 60) {
			rankText = "西出阳关";
		} else if (level >= 60 && level < 70) {
			rankText = "天山之巅";
		} else if (level == 70) {
			rankText = "神游四海";
		}
   	return rankText;
   }

}
