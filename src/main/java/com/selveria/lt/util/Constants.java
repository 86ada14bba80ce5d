/*
 * Central store of the app's shared constants: request parameter names, response JSON keys, Intent
 * extra and broadcast action names, preference store and key names, endpoint URLs, refresh
 * intervals and cache directories. Most members are literal constants; the exceptions are URL,
 * GOOGLE and DIR, whose fields are computed once, when that nested class is first initialized. URL
 * and GOOGLE read JVM system properties with built-in defaults, and DIR asks Environment for the
 * external storage path. Numeric codes in different groups reuse the same small numbers, so a
 * number only has meaning together with the group it came from.
 */
package com.selveria.lt.util;

import android.os.Environment;

import java.io.File;

/**
 * The nested static classes serve as namespaces, so callers write Constants.URL.LOGIN or
 * Constants.SPKEY.MY_UID. String and int literals are compile-time constants and are copied into
 * the calling classes when they are compiled. Fields built from System.getProperty or Environment
 * are not constant expressions; reading one triggers initialization of its own nested class.
 */
public class Constants {

	/**
	 * Parameter names for outgoing requests. Several share a literal with a key in JSON (USER_ID
	 * and JSON.USER_ID are both "uid", CHECKIN_ID and JSON.CHECKIN_ID are both "cid"), but they
	 * are separate fields. Changing one side leaves the other untouched, and each must still match
	 * the name the server uses.
	 */
	public static final class PARAM {
		public static final String PARAM_MODE = "mode";
		public static final String USER_ID = "uid";
		public static final String USER_TOKEN = "utoken";
		public static final String EMAIL = "email";
		public static final String PASSWORD = "password";
		public static final String USER_NICKNAME = "nickname";
		public static final String USER_MEMO = "memo";
		public static final String USER_GENDER = "gender";
		public static final String FILE = "file";
		public static final String ACTION_TYPE = "action";
		public static final String PAGE = "p";
		/**
		 * The request spelling is "countycode", while the response key JSON.COUNTY_CODE is
		 * "cntycode", so the two cannot be swapped.
		 */
		public static final String COUNTY_CODE = "countycode";
		public static final String CHECKIN_ID = "cid";
		public static final String PLACE_ID = "pid";
		public static final String PLACE_NAME = "pname";
		public static final String CHECKIN_TYPE = "ctype";
		public static final String CHECKIN_SUBTYPE = "csubtype";
		public static final String CHECKIN_TEXT = "ctext";
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lng";
		public static final String IS_VISITED = "visited";
		/**
		 * The field is called DATE here, but its literal "ctime" is the same one that
		 * JSON.CHECKIN_TIME uses.
		 */
		public static final String CHECKIN_DATE = "ctime";
		public static final String ROUTE_ID = "rid";
		public static final String ROUTE_TITLE = "title";
		public static final String CHECKIN_COMMENT_ID = "ccid";
		public static final String CHECKIN_COMMENT = "comment";
		public static final String REPORT_CONTENT = "report";
		/**
		 * Same literal as JSON.CHECKIN_COMMENT_REPLY_ID, so a reply id sent under this name and
		 * one read back from a comment object use the same name.
		 */
		public static final String REPLY_ID = "re_ccid";
		/**
		 * These three Weibo values (uid, token, token deadline) are sent together;
		 * EXTRA.USER_WEIBO_UID, USER_WEIBO_TOKEN and USER_WEIBO_TOKEN_DEADLINE carry the same
		 * three between screens.
		 */
		public static final String WEIBO_UID = "weibo_uid";
		public static final String WEIBO_TOKEN = "weibo_token";
		public static final String WEIBO_TOKEN_DEADLINE = "weibo_token_deadline";
		public static final String KEYWORD = "keyword";
		/**
		 * The mixed-case field names are kept as they are; every literal in this TQQ group is
		 * lower case and starts with tqq_.
		 */
		public static final String TQQ_Nickname = "tqq_nickname";
	    public static final String TQQ_AccessToken = "tqq_token";
	    public static final String TQQ_TOKEN_DEADLINE = "tqq_token_deadline";
	    public static final String TQQ_OpenId = "tqq_openid";
	    /**
	     * Short share-target names; the literal for SHARE_WEIBO is "wb", not the full word, so any
	     * server-side check compares against "wb".
	     */
	    public static final String SHARE_WEIBO = "wb";
	    public static final String SHARE_TQQ = "tqq";
	}

	/**
	 * CHECKIN is 1 here, and ACT_TYPE.CHECKIN and REPLY.TO_CHECKIN are also 1. Compare a value
	 * only against the group it was read for, here the value carried under JSON.SOURCE_TYPE.
	 */
	public static final class MESSAGE_SOURCE_TYPE {
		public static final int CHECKIN = 1;
	}

	// json key
	public static final class JSON {
		/**
		 * JSON lookups match keys exactly and case-sensitively, so each literal in this class must
		 * equal the server's field name character for character; a wrong key yields a missing
		 * field rather than a compile error.
		 */
		public static final String ERROR = "error";

		public static final String CONTENT = "content";
		public static final String STATUS = "status";

		/**
		 * Same literals as PARAM.LATITUDE and PARAM.LONGITUDE, so coordinates are read back under
		 * the names they were sent with.
		 */
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lng";
		/**
		 * Response keys use the shortened "cnty" spelling; the request parameter for the same code
		 * is PARAM.COUNTY_CODE, "countycode".
		 */
		public static final String COUNTY_ALIAS = "cntyalias";
		public static final String COUNTY_CODE = "cntycode";
		public static final String USER_TOKEN = "utoken";
		public static final String ROUTE = "route";
		public static final String CHECKIN = "checkin";
		public static final String USER_ACT = "useract";
		public static final String USER_ACT_LIST = "useracts";
		public static final String TEXT = "text";
		public static final String IMAGE = "image";

		public static final String CONTENT_ID = "content_id";
		public static final String IS_FAV = "isfav";
		public static final String IS_LIKE = "islike";
		/**
		 * Same literal as PARAM.IS_VISITED, "visited".
		 */
		public static final String IS_VISITED = "visited";

		public static final String ADD_TIME = "addtime";

		public static final String CHECKIN_COUNT = "checkincount";
		public static final String ROUTE_COUNTIES = "counties";
		public static final String USER_LEVEL = "level";
		public static final String USER_PLACE_WISHED_COUNT = "placewishedcount";
		public static final String USER_PLACE_VISITED_COUNT = "placevisitedcount";
		public static final String SOCIAL = "social";
		public static final String USER = "user";
		public static final String USER_GENDER = "gender";
		/**
		 * The plural key "comments" holds the list, while CHECKIN_COMMENT, "comment", is the key
		 * for a single comment's text.
		 */
		public static final String CHECKIN_COMMENT_LIST = "comments";
		public static final String CHECKIN_COMMENT = "comment";
		public static final String CHECKIN_COMMENT_ID = "ccid";
		public static final String CHECKIN_COMMENT_REPLY_ID = "re_ccid";
		public static final String CHECKIN_COMMENT_SOURCE = "source";
		public static final String CHECKIN_COMMENT_COUNT = "commentcount";
		public static final String CHECKIN_LIKE_COUNT = "likecount";
		/**
		 * Uses "ctime", the same literal as PARAM.CHECKIN_DATE, although the two fields carry
		 * different names.
		 */
		public static final String CHECKIN_TIME = "ctime";
		public static final String CHECKIN_PHOTO = "cphoto";
		public static final String CHECKIN_ID = "cid";
		public static final String CHECKIN_LIST = "checkins";

		/**
		 * The re_ prefix marks the user and content that a comment answers, alongside
		 * CHECKIN_COMMENT_REPLY_ID, "re_ccid".
		 */
		public static final String RE_USER_ID = "re_uid";
		public static final String RE_USER_NAME = "re_nickname";
		public static final String RE_CONTENT = "re_content";

		public static final String USER_MESSAGE_COUNT = "messagecount";
		public static final String MESSAGE_LIST = "messages";

		public static final String USER_ACT_ID = "uaid";
		public static final String CHECKIN_LIKE_ID = "clid";
		public static final String CHECKIN_LIKE_TIME = "liketime";
		
		public static final String CHECKIN_AUTHOR_ID = "caid";

		public static final String USER_ID = "uid";
		public static final String PLACE_ID = "pid";
		public static final String ROUTE_ID = "rid";
		public static final String USER_ACT_TYPE = "acttype";
		/**
		 * The literal "title" is generic and is also used by PARAM.ROUTE_TITLE, so the route title
		 * is sent and read under the same name.
		 */
		public static final String ROUTE_TITLE = "title";
		public static final String PLACE_CATEGORY = "category";
		public static final String PLACE_DISTANCE = "distance";
		public static final String PLACE_NAME = "pname";
		public static final String VISIT_TIME = "visittime";
		public static final String ROUTE_DAY_COUNT = "daycount";
		public static final String ROUTE_FAV_COUNT = "favcount";
		public static final String ROUTE_START_DATE = "startdate";
		public static final String ROUTE_FAV_ID = "fid";
		public static final String ROUTE_FAV_TIME = "favtime";
		public static final String ROUTE_LIST = "routes";
		public static final String ROUTE_PUBLISH = "publish";
		public static final String ROUTE_LAST_DATE = "lastdate";
		/**
		 * "profileavatar" and USER_AVATAR, "avatar", are distinct keys; SPKEY.MY_PROFILE_AVATAR
		 * and SPKEY.MY_AVATAR keep the two apart locally as well.
		 */
		public static final String USER_PROFILE_AVATAR = "profileavatar";
		public static final String USER_MEMO = "memo";
		public static final String USER_MESSAGE_ID = "umid";
		
		/**
		 * SOURCE_TYPE carries a number from MESSAGE_SOURCE_TYPE; SOURCE_ID is the id of the object
		 * that the type names.
		 */
		public static final String SOURCE_ID = "source_id";
		public static final String SOURCE_TYPE = "source_type";
		
		public static final String MESSAGE_TYPE = "messagetype";

		public static final String CHECKIN_SUBTYPE = "csubtype";
		public static final String USER_AVATAR = "avatar";

		public static final String CHECKIN_TYPE = "ctype";
		public static final String CHECKIN_TEXT = "ctext";

		/**
		 * The plural keys (users, places, routes, checkins, messages) name list fields, and the
		 * singular ones name fields inside a single object.
		 */
		public static final String USER_LIST = "users";
		public static final String PLACE_LIST = "places";
		public static final String USER_NICKNAME = "nickname";
		public static final String USER_ROUTE_COUNT = "routecount";
	}

	/*
	 * request code for onActivityResult
	 */
	public static final class CODE {
		/**
		 * The four category codes line up with SPKEY.PLACE_TRANSPORT_UPDATE, PLACE_PLAY_UPDATE,
		 * PLACE_FOOD_UPDATE and PLACE_SLEEP_UPDATE.
		 */
		public static final int CODE_TRANSPORT = 1;
		public static final int CODE_PLAY = 2;
		public static final int CODE_FOOD = 3;
		public static final int CODE_SLEEP = 4;
		public static final int CODE_PI_CHECKIN_REQUEST = 1;
		
		/**
		 * Picker and connect codes run from 257 to 265 with no gaps, and
		 * CODE_ADD_PLACE_FROM_SELECT follows at 272. Add a new code at an unused number, because
		 * onActivityResult tells requests apart only by this value.
		 */
		public static final int CODE_PICK_FROM_CAMERA = 257;
		public static final int CODE_PICK_FROM_GALLERY = 258;
		public static final int CODE_CROP_FROM_CAMERA = 259;
		public static final int CODE_CONNECT_WEIBO = 260;
		public static final int CODE_CONNECT_TQQ = 261;
		public static final int CODE_CONNECT_TQQ_REQ = 262;
		
		public static final int CODE_SELECT_ROUTE = 263;
		public static final int CODE_SELECT_IMAGE = 264;
		public static final int CODE_SELECT_PLACE = 265;
		public static final int CODE_ADD_PLACE_FROM_SELECT = 272;
	}
	
	/**
	 * Format string with a single %s placeholder for the route title, filled by String.format. The
	 * surrounding characters are literal text and need no arguments.
	 */
	public static final String ROUTE_TITLE_FORMAT = "来自《%s》";
	
	// url link
	public static final class URL {
		/**
		 * Base for every lt_*.php endpoint below. The JVM property selveria.api replaces the
		 * default, but only if it is set before URL is first initialized; later changes have no
		 * effect. The endpoints are appended with no separator, so the base must end in a slash,
		 * or "lt_login.php" would be glued onto the last path segment.
		 */
		public static final String SELVERIA_API = System.getProperty("selveria.api", "https://api.travelapp.example/");
		/**
		 * Read once from the selveria.pic property with the same timing rule as SELVERIA_API. It
		 * also needs a trailing slash, because the three size folders below are appended to it
		 * directly.
		 */
		public static final String SELVERIA_PIC = System.getProperty("selveria.pic", "http://pic.travelapp.example/");
		
		/**
		 * Each size prefix ends in a slash, so a name appended to it lands inside that folder. For
		 * example, IMAGE_MIDDLE is the picture base followed by "middle/".
		 */
		public static final String IMAGE_THUMBNAIL = SELVERIA_PIC + "thumbnail/";
		public static final String IMAGE_MIDDLE = SELVERIA_PIC + "middle/";
		public static final String IMAGE_LARGE = SELVERIA_PIC + "large/";
		
		/**
		 * Each endpoint is the API base plus a script name, so it follows any override of
		 * SELVERIA_API. For example, LOGIN is that base followed by "lt_login.php".
		 */
		public static final String VERSION = SELVERIA_API + "lt_version.php";
		public static final String LOGIN = SELVERIA_API + "lt_login.php";
		public static final String SIGNUP = SELVERIA_API + "lt_signup.php";
		public static final String QUERY_PROFILE = SELVERIA_API
				+ "lt_query_user_profile.php";
		public static final String QUERY_MY_PROFILE = SELVERIA_API
				+ "lt_query_my_profile.php";
		public static final String UPDATE_PROFILE = SELVERIA_API
				+ "lt_edit_profile.php";

		public static final String FEEDBACK = SELVERIA_API + "lt_feedback.php";

		public static final String QUERY_NEARBY_PLACE = SELVERIA_API
				+ "lt_query_place_nearby.php";
		public static final String QUERY_LATEST_CHECKIN = SELVERIA_API
				+ "lt_query_latest_checkin.php";
		public static final String QUERY_CHECKIN_DETAIL = SELVERIA_API
				+ "lt_query_checkin_detail.php";
		public static final String QUERY_MY_ACT = SELVERIA_API
				+ "lt_query_my_act.php";
		public static final String QUERY_USER_CHECKIN = SELVERIA_API
				+ "lt_query_user_checkin.php";
		public static final String QUERY_PLACE_CHECKIN = SELVERIA_API
				+ "lt_query_place_checkin.php";
		/**
		 * CHECKIN adds a new check-in through lt_add_checkin.php, and MOVE_CHECKIN and
		 * EDIT_CHECKIN change an existing one. The ACTION class has same-named broadcasts for
		 * these operations.
		 */
		public static final String CHECKIN = SELVERIA_API + "lt_add_checkin.php";
		public static final String MOVE_CHECKIN = SELVERIA_API + "lt_move_checkin.php";
		public static final String DELETE_CHECKIN = SELVERIA_API
				+ "lt_delete_checkin.php";
		public static final String EDIT_CHECKIN = SELVERIA_API
				+ "lt_edit_checkin.php";

		public static final String QUERY_ROUTE_DETAIL = SELVERIA_API
				+ "lt_query_route_detail.php";
		public static final String QUERY_HOT_ROUTE = SELVERIA_API
				+ "lt_query_route_hot.php";
		public static final String QUERY_SEARCH_ROUTE = SELVERIA_API
				+ "lt_query_search_route.php";
		public static final String CREATE_ROUTE = SELVERIA_API
				+ "lt_add_route.php";
		/**
		 * RENAME_ROUTE points at lt_edit_route.php; the field name and the script name differ.
		 */
		public static final String RENAME_ROUTE = SELVERIA_API
				+ "lt_edit_route.php";
		public static final String DELETE_ROUTE = SELVERIA_API
				+ "lt_delete_route.php";
		public static final String ADD_FAV_ROUTE = SELVERIA_API
				+ "lt_add_route_fav.php";
		public static final String DELETE_FAV_ROUTE = SELVERIA_API
				+ "lt_delete_route_fav.php";
		public static final String QUERY_FAV = SELVERIA_API
				+ "lt_query_route_fav.php";
		public static final String QUERY_USER_ROUTE = SELVERIA_API
				+ "lt_query_user_route.php";

		/**
		 * The like endpoints add, delete or list; DELETE_CHECKIN_LIKE pairs with
		 * ACTION.DELETE_LIKE_CHECKIN.
		 */
		public static final String ADD_CHECKIN_LIKE = SELVERIA_API
				+ "lt_add_checkin_like.php";
		public static final String DELETE_CHECKIN_LIKE = SELVERIA_API
				+ "lt_delete_checkin_like.php";
		public static final String QUERY_LIKE_CHECKIN = SELVERIA_API
				+ "lt_query_checkin_like.php";
		public static final String QUERY_CHECKIN_COMMENT = SELVERIA_API
				+ "lt_query_checkin_comment.php";
		public static final String ADD_CHECKIN_COMMENT = SELVERIA_API
				+ "lt_add_checkin_comment.php";
		public static final String DELETE_CHECKIN_COMMENT = SELVERIA_API
				+ "lt_delete_checkin_comment.php";

		public static final String QUERY_VISITED_PLACE = SELVERIA_API
				+ "lt_query_user_visited_place.php";
		public static final String QUERY_USER_COMMENT = SELVERIA_API
				+ "lt_query_user_comment.php";
		public static final String QUERY_USER_MESSAGE = SELVERIA_API
				+ "lt_query_user_message.php";
		public static final String QUERY_SEARCH_USER = SELVERIA_API
				+ "lt_query_search_user.php";
		public static final String REPORT = SELVERIA_API + "lt_report.php";

		public static final String RECONNECT_WEIBO = SELVERIA_API + "lt_reconnect_weibo.php";
		/**
		 * A second base, read from the weibo.api property and independent of SELVERIA_API. It
		 * needs a trailing slash because QUERY_WEIBO_PROFILE appends "users/show.json" directly.
		 */
		public static final String WEIBO_API = System.getProperty("weibo.api", "https://api.weibo.com/2/");
		public static final String QUERY_WEIBO_PROFILE = WEIBO_API + "users/show.json";
		
		/**
		 * The TQQ connect, reconnect and disconnect endpoints pair with the ACTION.TQQ_CONNECT,
		 * TQQ_RECONNECT and TQQ_DISCONNECT broadcast groups.
		 */
		public static final String CONNECT_TQQ = SELVERIA_API + "lt_connect_tqq.php";
		public static final String RECONNECT_TQQ = SELVERIA_API + "lt_reconnect_tqq.php";
		public static final String DISCONNECT_TQQ = SELVERIA_API + "lt_disconnect_tqq.php";
	}

	/**
	 * Names of the local stores. Keys from SPKEY are looked up inside one of these, so a value
	 * written under one store name is not found under another.
	 */
	public static final class SPFILE {
		public static final String TOKEN = "com_selveria_android_token";
		public static final String LOCATION = "com_selveria_android_location";
		public static final String PLACE = "com_selveria_android_place";
		public static final String PROFILE = "com_selveria_android_profile";
		/**
		 * The Weibo and TQQ stores are kept apart from TOKEN, so clearing one leaves the others in
		 * place.
		 */
		public static final String WEIBO = "com_weibo_sdk_android_token";
		public static final String TQQ = "com_tqq_sdk_android_token";
	}

	/**
	 * Key names used inside the SPFILE stores; a key only finds its value in the store it was
	 * written to.
	 */
	public static final class SPKEY {
		/**
		 * Cached copies of the signed-in user's own profile fields, mirroring response keys such
		 * as nickname, memo, gender, avatar and level.
		 */
		public static final String MY_UID = "my_uid";
		public static final String MY_TOKEN = "my_token";
		public static final String MY_NICKNAME = "my_nickname";
		public static final String MY_MEMO = "my_memo";
		public static final String MY_GENDER = "my_gender";
		public static final String MY_AVATAR = "my_avatar";
		public static final String MY_LEVEL = "my_level";
		public static final String MY_MESSAGE_COUNT = "my_message_count";

		/**
		 * Cached counters for the signed-in user.
		 */
		public static final String MY_ROUTE_COUNT = "my_route_count";
		public static final String MY_CHECKIN_COUNT = "my_checkin_count";
		public static final String MY_DRAFT_COUNT = "my_draft_count";
		public static final String MY_VISITED_PLACE_COUNT = "my_visited_place_count";
		public static final String MY_WISHED_PLACE_COUNT = "my_wished_place_count";

		/**
		 * The route id and title are stored under two keys, so both should be written together to
		 * keep them in step.
		 */
		public static final String CURRENT_ROUTE_ID = "current_route_id";
		public static final String CURRENT_ROUTE_TITLE = "current_route_title";

		/**
		 * Last-refresh markers. RECENT_CHECKIN_UPDATE is stored under "recent_checkin_time", not a
		 * literal that matches its field name, so searching stored data by the field name will not
		 * find it.
		 */
		public static final String LATEST_CHECKIN_UPDATE = "latest_checkin_update";
		public static final String RECENT_CHECKIN_UPDATE = "recent_checkin_time";
		public static final String MY_CHECKIN_UPDATE = "my_checkin_update";
		public static final String MY_ROUTE_UPDATE = "my_route_update";
		public static final String MY_MESSAGE_UPDATE = "my_message_update";
		public static final String MY_FAV_ROUTE_UPDATE = "my_fav_route_update";
		public static final String MY_LIKE_CHECKIN_UPDATE = "my_like_checkin_update";
		public static final String MY_PROFILE_UPDATE = "my_profile_update";

		/**
		 * One refresh marker per place category, matching the four CODE category values.
		 */
		public static final String PLACE_FOOD_UPDATE = "place_food_update";
		public static final String PLACE_SLEEP_UPDATE = "place_sleep_update";
		public static final String PLACE_TRANSPORT_UPDATE = "place_transport_update";
		public static final String PLACE_PLAY_UPDATE = "place_play_update";

		/**
		 * Last known position. The longitude key ends in "lon", while PARAM and JSON use "lng".
		 */
		public static final String POSITION_TIME = "position_time";
		public static final String POSITION_COUNTY = "position_county";
		public static final String POSITION_LAT = "position_lat";
		public static final String POSITION_LON = "position_lon";

		public static final String MY_WEIBO_NAME = "my_weibo_name";
		public static final String MY_TQQ_NAME = "my_tqq_name";
		/**
		 * POSITION_SUCCEED and MY_TOKEN_DEADLINE sit in the same flat key space as the rest, so
		 * any new key must not reuse an existing literal.
		 */
		public static final String POSITION_SUCCEED = "position_succeed";
		public static final String MY_TOKEN_DEADLINE = "my_token_deadline";
		public static final String MY_PROFILE_AVATAR = "my_profile_avatar";
		public static final String VERSION_CHECK = "version_check";
	}

	/**
	 * Refresh intervals stored as bare numbers. The unit comes from the code that reads them, so
	 * keep any new value in the unit of its neighbours.
	 */
	public static final class INTERVAL {
		public static final int LATEST_CHECKIN = 1;
		public static final int CHECKIN = 24;
		public static final int MESSAGE = 5;
		public static final int ROUTE = 24;
		/**
		 * 7 * 24 is evaluated at compile time to 168, and FAV_ROUTE below is also 168.
		 */
		public static final int LIKE_CHECKIN = 7 * 24;
		public static final int FAV_ROUTE = 7 * 24;
		public static final int REFRESH_PLACE = 30;
		/**
		 * 2 * 60 evaluates to 120.
		 */
		public static final int VERSION = 2 * 60;
		public static final int ROUTE_SYNC = 8;
		/**
		 * The only long in the group. Arithmetic that starts from it stays in long: 90 *
		 * 86,400,000 gives 7,776,000,000, which is above the int maximum of 2,147,483,647. The
		 * same product computed only with int operands would overflow.
		 */
		public static final long LOGIN_TOKEN = 90;
		public static final int PROFILE = 1;
		/**
		 * 3 * 24 evaluates to 72.
		 */
		public static final int MY_RECENT_CHECKIN = 3 * 24;
		public static final int POSITION = 10;
	}

	public static final class GOOGLE {
		/**
		 * The base reads the google.staticmap property once. The fixed query already begins with
		 * "?", so anything appended after it must begin with "&".
		 */
		public static final String STATIC_MAP_API = System.getProperty("google.staticmap", "http://maps.google.com/maps/api/staticmap")
				+ "?sensor=false&language=zh-cn&format=jpg";
		/**
		 * Needs seven arguments in this order: width and height as ints, the center latitude and
		 * longitude, the marker latitude and longitude as doubles, and the scale as an int. %.5f
		 * rounds to five decimals, so 12.3456789 becomes "12.34568". String.format without a
		 * Locale uses the default one, which chooses the decimal separator.
		 */
		public static final String POINT_MAP_FORMAT = STATIC_MAP_API
				+ "&size=%dx%d&center=%.5f,%.5f&markers=color:0x669454|%.5f,%.5f&zoom=14&scale=%d"; // width,height,slat,slng,plat,plng,scale
		/**
		 * 640 is a plain number. Nothing in this class applies it to the %d width or height in
		 * POINT_MAP_FORMAT.
		 */
		public static final int GOOGLE_STATIC_MAP_SIZE_LIMIT = 640;
	}

	/**
	 * Names for Intent extras. Each literal is prefixed with "com.selveria.lt.extra.", so it
	 * cannot clash with short keys that other components put in the same Bundle.
	 */
	public static final class EXTRA {
		public static final String CHECKIN_ID = "com.selveria.lt.extra.cid";
		public static final String CHECKIN_COMMENT_ID = "com.selveria.lt.extra.ccid";
		public static final String ROUTE_ID = "com.selveria.lt.extra.rid";
		public static final String CHECKIN_TEXT = "com.selveria.lt.extra.checkin_text";
		public static final String CHECKIN_IMAGE = "com.selveria.lt.extra.checkin_image";
		public static final String CHECKIN_TYPE = "com.selveria.lt.extra.checkin_type";
		public static final String CHECKIN_SUBTYPE = "com.selveria.lt.extra.checkin_subtype";
		public static final String LATITUDE = "com.selveria.lt.extra.lat";
		public static final String LONGITUDE = "com.selveria.lt.extra.lng";
		/**
		 * UPLOAD_PHOTO and POSITION are separate from the LATITUDE and LONGITUDE extras, so a
		 * receiver reads each one under its own name.
		 */
		public static final String UPLOAD_PHOTO = "com.selveria.lt.extra.upload_photo";
		public static final String POSITION = "com.selveria.lt.extra.position";
		public static final String PLACE_ID = "com.selveria.lt.extra.pid";
		public static final String PLACE_NAME = "com.selveria.lt.extra.place_name";
		public static final String ROUTE_TITLE = "com.selveria.lt.extra.route_title";
		public static final String NAME = "com.selveria.lt.extra.name";
		public static final String COUNTY_CODE = "com.selveria.lt.extra.county_code";
		public static final String COUNTY_ALIAS = "com.selveria.lt.extra.county_alias";
		/**
		 * The extra names are independent of the JSON keys: CHECKIN_TIME here ends in
		 * "checkin_time", while the response key is "ctime".
		 */
		public static final String CHECKIN_TIME = "com.selveria.lt.extra.checkin_time";
		public static final String IS_FAV = "com.selveria.lt.extra.is_fav";
		public static final String IS_VISITED = "com.selveria.lt.extra.is_visited";
		public static final String IS_LIKE = "com.selveria.lt.extra.is_like";
		public static final String MESSAGE = "com.selveria.lt.extra.message";
		public static final String CONTENT = "com.selveria.lt.extra.content";
		public static final String PAGE = "com.selveria.lt.extra.page";
		public static final String USER_ID = "com.selveria.lt.extra.uid";
		public static final String USER_NICKNAME = "com.selveria.lt.extra.user_nickname";
		public static final String USER_AVATAR = "com.selveria.lt.extra.user_avatar";
		public static final String AVATAR = "com.selveria.lt.extra.avatar";
		public static final String USER_MEMO = "com.selveria.lt.extra.user_memo";
		public static final String USER_LEVEL = "com.selveria.lt.extra.user_level";
		public static final String VISITED_PLACE_COUNT = "com.selveria.lt.extra.visited_place_count";
		public static final String ROUTE_COUNTIES = "com.selveria.lt.extra.route_counties";
		public static final String ROUTE_DAY_COUNT = "com.selveria.lt.extra.route_day_count";
		public static final String ROUTE_START_DATE = "com.selveria.lt.extra.route_start_date";
		public static final String ROUTE_LAST_DATE = "com.selveria.lt.extra.route_last_date";
		public static final String ROUTE_PUBLISH = "com.selveria.lt.extra.route_publish";
		/**
		 * IS_LEVEL_UP, ACCOUNT_MODE and LOGIN_STATUS carry flags or mode numbers; ACCOUNT_MODE
		 * holds one of the ACCOUNT_MODE_* values.
		 */
		public static final String IS_LEVEL_UP = "com.selveria.lt.extra.is_level_up";
		public static final String ACCOUNT_MODE = "com.selveria.lt.extra.account_mode";
		public static final String APP_URL = "com.selveria.lt.extra.app_url";
		public static final String EMAIL = "com.selveria.lt.extra.email";
		public static final String PASSWORD = "com.selveria.lt.extra.password";
		public static final String NEW_PLACE_NAME = "com.selveria.lt.extra.new_place_name";
		public static final String REPORT_CONTENT = "com.selveria.lt.extra.report_content";
		public static final String KEYWORD = "com.selveria.lt.extra.keyword";
		public static final String PHOTO_FILE_PATH = "com.selveria.lt.extra.photo_file_path";
		public static final String USER_GENDER = "com.selveria.lt.extra.user_gender";
		public static final String PICK_PLACE_MODE = "com.selveria.lt.extra.place_pick_mode";
		public static final String ADD_TIME = "com.selveria.lt.extra.add_time";
		public static final String LOGIN_STATUS = "com.selveria.lt.extra.login_status";
		public static final String DRAFT_CHECKIN_LEFT = "com.selveria.lt.extra.draft_checkin_left";
		public static final String SHARE_WEIBO = "com.selveria.lt.extra.share_weibo";
		public static final String ROUTE_COUNT = "com.selveria.lt.extra.route_count";
		public static final String CHECKIN_COUNT = "com.selveria.lt.extra.checkin_count";
		public static final String FAV_ROUTE_COUNT = "com.selveria.lt.extra.fav_route_count";
		/**
		 * The original photo path and URI are separate extras from RESULT_PHOTO_URI, so the source
		 * image and the processed result can be passed side by side.
		 */
		public static final String ORIGIN_PHOTO_PATH = "com.selveria.lt.extra.origin_photo_path";
		public static final String ORIGIN_PHOTO_URI = "com.selveria.lt.extra.origin_photo_uri";
		public static final String FEEDBACK_CONTENT = "com.selveria.lt.extra.feedback_content";
		public static final String HAS_SYNC = "com.selveria.lt.extra.has_sync";
		public static final String LIKE_COUNT = "com.selveria.lt.extra.like_count";
		public static final String COMMENT_COUNT = "com.selveria.lt.extra.comment_count";
		public static final String SHARE_TQQ = "com.selveria.lt.extra.share_tqq";
		public static final String MODE = "com.selveria.lt.extra.mode";
		public static final String RESULT_PHOTO_URI = "com.selveria.lt.extra.result_photo_uri";
		/**
		 * These mirror the three PARAM.WEIBO_* request fields, so a screen can carry a Weibo
		 * login's uid, token and deadline on to the request that sends them.
		 */
		public static final String USER_WEIBO_UID = "com.selveria.lt.extra.user_weibo_uid";
		public static final String USER_WEIBO_TOKEN = "com.selveria.lt.extra.user_weibo_token";
		public static final String USER_WEIBO_TOKEN_DEADLINE = "com.selveria.lt.extra.user_weibo_token_deadline";
	}

	/**
	 * Values 1 to 3 for the account type. MODE_* below also starts at 1, so always compare a mode
	 * number with the group it belongs to.
	 */
	public static final int ACCOUNT_MODE_SELVERIA = 1;
	public static final int ACCOUNT_MODE_WEIBO = 2;
	public static final int ACCOUNT_MODE_TENCENT = 3;
	
	/**
	 * Place-screen modes 1 to 5, passed under EXTRA.PICK_PLACE_MODE or EXTRA.MODE.
	 */
	public static final int MODE_ADD_PLACE_FROM_NEARBY = 1;
	public static final int MODE_ADD_PLACE_FROM_SELECT = 2;
	public static final int MODE_MODIFY_PLACE = 3;
	public static final int MODE_SHOW_PLACE = 4;
	public static final int MODE_SELECT_PLACE = 5;
	
	/**
	 * Values for the kind of user activity, read under JSON.USER_ACT_TYPE, "acttype".
	 */
	public static final class ACT_TYPE {
		public static final int CHECKIN = 1;
		public static final int ROUTE = 2;
	}

	/**
	 * Two distinct flag values, 1 and 2.
	 */
	public static final int FLAG_SUCCESS = 1;
	public static final int FLAG_ALERT = 2;

	/**
	 * A fixed notification id. Posting again with the same id replaces the earlier notification
	 * instead of adding another.
	 */
	public static final int ID_CHECKIN_NOTIFICATION = 1;

	public static final class DIR {
		/**
		 * Evaluated once when DIR is initialized. Adding the File to a String uses
		 * File.toString(), which returns its path. The trailing separator lets a file name be
		 * appended directly.
		 */
		public static final String APP = Environment
				.getExternalStorageDirectory() + File.separator + "selveria"
				+ File.separator;
		/**
		 * Each cache folder is APP plus one name plus a separator, so for example IMAGE_CACHE is
		 * the app folder followed by "image" and a separator.
		 */
		public static final String IMAGE_CACHE = APP + "image"
				+ File.separator;
		public static final String AVATAR_CACHE = APP + "avatar"
				+ File.separator;
		public static final String LOCAL_CACHE = APP + "local" + File.separator;
		public static final String SAVE_IMAGE = APP + "save" + File.separator;
	}
	
	/**
	 * 192 and 800 are pixel-style sizes kept as plain ints; nothing in this class applies them.
	 */
	public static final int PROFILE_AVATAR_SIZE = 192;
	public static final int UPLOAD_IMAGE_WIDTH = 800;
	
	/**
	 * Reply target kinds. TO_CHECKIN is 1, the same number as MESSAGE_SOURCE_TYPE.CHECKIN, but the
	 * two belong to different groups.
	 */
	public static final class REPLY {
		public static final int TO_CHECKIN = 1;
		public static final int TO_CHECKIN_COMMENT = 2;
	}
	
	/**
	 * Broadcast action names. Most operations come as a trio: the request name, the same name plus
	 * _DONE, and the same name plus _ERROR. A receiver that listens for only one of the result
	 * names misses the other outcome.
	 */
	public static final class ACTION {
		public static final String DRAFT_CHECKIN = "com.selveria.lt.action.ACTION_DRAFT_CHECKIN";
		public static final String DRAFT_CHECKIN_DONE = "com.selveria.lt.action.ACTION_DRAFT_CHECKIN_DONE";
		public static final String DRAFT_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_DRAFT_CHECKIN_ERROR";
		
		/**
		 * The batch upload adds a fourth name, PROGRESS, for interim updates between the start and
		 * the done or error result.
		 */
		public static final String BATCH_UPLOAD_CHECKIN = "com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN";
		public static final String BATCH_UPLOAD_CHECKIN_DONE = "com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_DONE";
		public static final String BATCH_UPLOAD_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_ERROR";
		public static final String BATCH_UPLOAD_CHECKIN_PROGRESS = "com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_PROGRESS";
		
		public static final String UP_PROFILE = "com.selveria.lt.action.ACTION_UP_PROFILE";
		public static final String UP_PROFILE_DONE = "com.selveria.lt.action.ACTION_UP_PROFILE_DONE";
		public static final String UP_PROFILE_ERROR = "com.selveria.lt.action.ACTION_UP_PROFILE_ERROR";
		
		public static final String UP_CHECKIN = "com.selveria.lt.action.ACTION_UP_CHECKIN";
		public static final String UP_CHECKIN_DONE = "com.selveria.lt.action.ACTION_UP_CHECKIN_DONE";
		public static final String UP_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_UP_CHECKIN_ERROR";
	
		/**
		 * VERSION has only a VERSION_NEW result and no error name.
		 */
		public static final String VERSION = "com.selveria.lt.action.ACTION_VERSION";
		public static final String VERSION_NEW = "com.selveria.lt.action.ACTION_VERSION_NEW";
		
		public static final String LOGIN = "com.selveria.lt.action.ACTION_LOGIN";
		public static final String LOGIN_DONE = "com.selveria.lt.action.ACTION_LOGIN_DONE";
		public static final String LOGIN_ERROR = "com.selveria.lt.action.ACTION_LOGIN_ERROR";
		
		public static final String SIGNUP = "com.selveria.lt.action.ACTION_SIGNUP";
		public static final String SIGNUP_DONE = "com.selveria.lt.action.ACTION_SIGNUP_DONE";
		public static final String SIGNUP_ERROR = "com.selveria.lt.action.ACTION_SIGNUP_ERROR";
		
		public static final String FEEDBACK = "com.selveria.lt.action.ACTION_FEEDBACK";
		public static final String FEEDBACK_DONE = "com.selveria.lt.action.ACTION_FEEDBACK_DONE";
		public static final String FEEDBACK_ERROR = "com.selveria.lt.action.ACTION_FEEDBACK_ERROR";
	
		/**
		 * NEW_PLACE_DONE stands alone, with no request or error name.
		 */
		public static final String NEW_PLACE_DONE = "com.selveria.lt.action.ACTION_NEW_PLACE_DONE";
		
		public static final String WEIBO_RECONNECT = "com.selveria.lt.action.ACTION_WEIBO_RECONNECT";
		public static final String WEIBO_RECONNECT_DONE = "com.selveria.lt.action.ACTION_WEIBO_RECONNECT_DONE";
		public static final String WEIBO_RECONNECT_ERROR = "com.selveria.lt.action.ACTION_WEIBO_RECONNECT_ERROR";

		public static final String TQQ_RECONNECT = "com.selveria.lt.action.ACTION_TQQ_RECONNECT";
		/**
		 * This literal ends in "_DOEN", and so do TQQ_CONNECT_DONE and TQQ_DISCONNECT_DONE.
		 * Senders and receivers therefore have to use these fields, because a string built by hand
		 * from the field name would not match.
		 */
		public static final String TQQ_RECONNECT_DONE = "com.selveria.lt.action.ACTION_TQQ_RECONNECT_DOEN";
		public static final String TQQ_RECONNECT_ERROR = "com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR";

		public static final String TQQ_CONNECT = "com.selveria.lt.action.ACTION_TQQ_CONNECT";
		public static final String TQQ_CONNECT_DONE = "com.selveria.lt.action.ACTION_TQQ_CONNECT_DOEN";
		public static final String TQQ_CONNECT_ERROR = "com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR";
		
		public static final String TQQ_DISCONNECT = "com.selveria.lt.action.ACTION_TQQ_DISCONNECT";
		public static final String TQQ_DISCONNECT_DONE = "com.selveria.lt.action.ACTION_TQQ_DISCONNECT_DOEN";
		public static final String TQQ_DISCONNECT_ERROR = "com.selveria.lt.action.ACTION_TQQ_DISCONNECT_ERROR";
		
		public static final String EDIT_CHECKINTIME = "com.selveria.lt.action.ACTION_EDIT_CHECKINTIME";
		public static final String EDIT_CHECKINTIME_DONE = "com.selveria.lt.action.ACTION_EDIT_CHECKINTIME_DONE";
		public static final String EDIT_CHECKINTIME_ERROR = "com.selveria.lt.action.ACTION_EDIT_CHECKINTIME_ERROR";
		
		public static final String MOVE_CHECKIN = "com.selveria.lt.action.ACTION_MOVE_CHECKIN";
		public static final String MOVE_CHECKIN_DONE = "com.selveria.lt.action.ACTION_MOVE_CHECKIN_DONE";
		public static final String MOVE_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_MOVE_CHECKIN_ERROR";
		
		public static final String DELETE_CHECKIN = "com.selveria.lt.action.ACTION_DELETE_CHECKIN";
		public static final String DELETE_CHECKIN_DONE = "com.selveria.lt.action.ACTION_DELETE_CHECKIN_DONE";
		public static final String DELETE_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_DELETE_CHECKIN_ERROR";
		
		public static final String REPORT = "com.selveria.lt.action.ACTION_REPORT";
		public static final String REPORT_DONE = "com.selveria.lt.action.ACTION_REPORT_DONE";
		public static final String REPORT_ERROR = "com.selveria.lt.action.ACTION_REPORT_ERROR";
		
		/* request location */
		public static final String LOCATION_DONE = "com.selveria.lt.action.ACTION_LOCATION_DONE";
		
		/**
		 * LOCATION_DONE just above has no request or error name, while WEIBO_PROFILE has all
		 * three.
		 */
		public static final String WEIBO_PROFILE = "com.selveria.lt.action.ACTION_WEIBO_PROFILE";
		public static final String WEIBO_PROFILE_DONE = "com.selveria.lt.action.ACTION_WEIBO_PROFILE_DONE";
		public static final String WEIBO_PROFILE_ERROR = "com.selveria.lt.action.ACTION_WEIBO_PROFILE_ERROR";
		
		public static final String ADD_FAV_ROUTE = "com.selveria.lt.action.ACTION_ADD_FAV_ROUTE";
		public static final String ADD_FAV_ROUTE_DONE = "com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_DONE";
		public static final String ADD_FAV_ROUTE_ERROR = "com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_ERROR";
		
		public static final String DELETE_FAV_ROUTE = "com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE";
		public static final String DELETE_FAV_ROUTE_DONE = "com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_DONE";
		public static final String DELETE_FAV_ROUTE_ERROR = "com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_ERROR";
		
		/**
		 * ADD_LIKE_CHECKIN has no DONE or ERROR names, while DELETE_LIKE_CHECKIN has both.
		 */
		public static final String ADD_LIKE_CHECKIN = "com.selveria.lt.action.ACTION_ADD_LIKE_CHECKIN";
		public static final String DELETE_LIKE_CHECKIN = "com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN";
		public static final String DELETE_LIKE_CHECKIN_DONE = "com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_DONE";
		public static final String DELETE_LIKE_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_ERROR";
			
		public static final String POST_COMMENT = "com.selveria.lt.action.ACTION_POST_COMMENT";
		public static final String POST_COMMENT_DONE = "com.selveria.lt.action.ACTION_POST_COMMENT_DONE";
		public static final String POST_COMMENT_ERROR = "com.selveria.lt.action.ACTION_POST_COMMENT_ERROR";
		
		public static final String DELETE_COMMENT = "com.selveria.lt.action.ACTION_DELETE_COMMENT";
		public static final String DELETE_COMMENT_DONE = "com.selveria.lt.action.ACTION_DELETE_COMMENT_DONE";
		public static final String DELETE_COMMENT_ERROR = "com.selveria.lt.action.ACTION_DELETE_COMMENT_ERROR";
		
		public static final String NEW_ROUTE = "com.selveria.lt.action.ACTION_NEW_ROUTE";
		public static final String NEW_ROUTE_DONE = "com.selveria.lt.action.ACTION_NEW_ROUTE_DONE";
		public static final String NEW_ROUTE_ERROR = "com.selveria.lt.action.ACTION_NEW_ROUTE_ERROR";
		
		public static final String DELETE_ROUTE = "com.selveria.lt.action.ACTION_DELETE_ROUTE";
		public static final String DELETE_ROUTE_DONE = "com.selveria.lt.action.ACTION_DELETE_ROUTE_DONE";
		public static final String DELETE_ROUTE_ERROR = "com.selveria.lt.action.ACTION_DELETE_ROUTE_ERROR";
		
		public static final String RENAME_ROUTE = "com.selveria.lt.action.ACTION_RENAME_ROUTE";
		public static final String RENAME_ROUTE_DONE = "com.selveria.lt.action.ACTION_RENAME_ROUTE_DONE";
		public static final String RENAME_ROUTE_ERROR = "com.selveria.lt.action.ACTION_RENAME_ROUTE_ERROR";
		
		/* check in related */
		public static final String DOWN_NEARBY_POI = "com.selveria.lt.action.ACTION_DOWN_NEARBY_POI";
		public static final String DOWN_NEARBY_POI_DONE = "com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_DONE";
		public static final String DOWN_NEARBY_POI_ERROR = "com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_ERROR";

		/**
		 * The DOWN_* groups are downloads that pair with the QUERY_* endpoints in URL, each with
		 * its own _DONE and _ERROR results.
		 */
		public static final String DOWN_ROUTE_DETAIL = "com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL";
		public static final String DOWN_ROUTE_DETAIL_DONE = "com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE";
		public static final String DOWN_ROUTE_DETAIL_ERROR = "com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR";

		public static final String DOWN_CHECKIN_DETAIL = "com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL";
		public static final String DOWN_CHECKIN_DETAIL_DONE = "com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_DONE";
		public static final String DOWN_CHECKIN_DETAIL_ERROR = "com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR";

		public static final String DOWN_MY_ACT = "com.selveria.lt.action.ACTION_DOWN_MY_ACT";
		public static final String DOWN_MY_ACT_DONE = "com.selveria.lt.action.ACTION_DOWN_MY_ACT_DONE";
		public static final String DOWN_MY_ACT_ERROR = "com.selveria.lt.action.ACTION_DOWN_MY_ACT_ERROR";

		public static final String DOWN_MY_PROFILE = "com.selveria.lt.action.ACTION_DOWN_MY_PROFILE";
		public static final String DOWN_MY_PROFILE_DONE = "com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_DONE";
		public static final String DOWN_MY_PROFILE_ERROR = "com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_ERROR";

		public static final String DOWN_LATEST_CHECKIN = "com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN";
		public static final String DOWN_LATEST_CHECKIN_DONE = "com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_DONE";
		public static final String DOWN_LATEST_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_ERROR";

		public static final String DOWN_PLACE_CHECKIN = "com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN";
		public static final String DOWN_PLACE_CHECKIN_DONE = "com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_DONE";
		public static final String DOWN_PLACE_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_ERROR";

		public static final String DOWN_USER_CHECKIN = "com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN";
		public static final String DOWN_USER_CHECKIN_DONE = "com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_DONE";
		public static final String DOWN_USER_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR";

		public static final String DOWN_CHECKIN_COMMENT = "com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT";
		public static final String DOWN_CHECKIN_COMMENT_DONE = "com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_DONE";
		public static final String DOWN_CHECKIN_COMMENT_ERROR = "com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_ERROR";
		
		/* route related */
		public static final String DOWN_FAV_ROUTE = "com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE";
		/**
		 * Route downloads follow the same trio pattern as the check-in ones above.
		 */
		public static final String DOWN_FAV_ROUTE_DONE = "com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_DONE";
		public static final String DOWN_FAV_ROUTE_ERROR = "com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_ERROR";

		public static final String DOWN_USER_ROUTE = "com.selveria.lt.action.ACTION_DOWN_USER_ROUTE";
		public static final String DOWN_USER_ROUTE_DONE = "com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_DONE";
		public static final String DOWN_USER_ROUTE_ERROR = "com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR";

		// like checkin related
		public static final String DOWN_LIKE_CHECKIN = "com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN";
		public static final String DOWN_LIKE_CHECKIN_DONE = "com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_DONE";
		public static final String DOWN_LIKE_CHECKIN_ERROR = "com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_ERROR";

		// user related
		public static final String DOWN_USER_MESSAGE = "com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE";
		/**
		 * The user message, visited place and profile downloads each keep the full trio.
		 */
		public static final String DOWN_USER_MESSAGE_DONE = "com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_DONE";
		public static final String DOWN_USER_MESSAGE_ERROR = "com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_ERROR";

		public static final String DOWN_USER_VISITED_PLACE = "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE";
		public static final String DOWN_USER_VISITED_PLACE_DONE = "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_DONE";
		public static final String DOWN_USER_VISITED_PLACE_ERROR = "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_ERROR";

		public static final String DOWN_USER_PROFILE = "com.selveria.lt.action.ACTION_DOWN_USER_PROFILE";
		public static final String DOWN_USER_PROFILE_DONE = "com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_DONE";
		public static final String DOWN_USER_PROFILE_ERROR = "com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_ERROR";
	}

	public static final class TQQ {
		/**
		 * Plain literals that are not read from system properties, unlike the URL bases.
		 */
		public static final String TQQ_APP_KEY = "YOUR_TQQ_APP_KEY";
	}

	public static final class WEIBO {
		public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
		/**
		 * This redirect string is compared with the Weibo app's registered redirect address during
		 * the OAuth flow, so it must match that registration exactly.
		 */
		public static final String REDIRECT_URL = "http://www.travelapp.example";
	}
}
