/*
 * Defines the public names of a content provider: its authority, URI path segments, the column
 * names of each table, and for each table a nested class with a content URI, the two MIME types,
 * SQL sort orders and helpers that add or read an ID segment. Column names live in package-private
 * interfaces. Each table class implements several of them plus BaseColumns, so callers get the
 * merged set, _ID and _COUNT included, as unqualified constants. Every builder appends segments to
 * a table URI, so each parser can read the ID at segment index 1.
 */
package com.selveria.lt.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class SelveriaContract {
	public static final String CONTENT_AUTHORITY = "com.selveria.lt";
	/**
	 * Private, so outside code reaches a table only through the CONTENT_URI of a nested class,
	 * never by concatenating paths itself.
	 */
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://"
			+ CONTENT_AUTHORITY);

	/**
	 * Private paths can be used only through the nested classes' URIs; the public ones can also be
	 * named directly by other code.
	 */
	private static final String PATH_USERS = "users";

	public static final String PATH_USER_ACT = "user_acts";

	public static final String PATH_USER_COMMENTS = "user_comments";

	public static final String PATH_USER_VISITED_PLACES = "user_visited_places";

	private static final String PATH_USER_MESSAGES = "user_messages";

	/**
	 * Used twice: as the first segment of UserRoutes.CONTENT_URI and as a sub-path under a user ID
	 * in Users.buildUserRoutes.
	 */
	private static final String PATH_USER_ROUTES = "user_routes";

	private static final String PATH_FAV_ROUTES = "fav_routes";

	public static final String PATH_PLACES_NEARBY = "places_nearby";

	public static final String PATH_PLACES_SEARCH = "places_search";
	
	public static final String PATH_PLACES_HISTORY = "places_history";

	private static final String PATH_PLACES = "places";

	public static final String PATH_ROUTE_CHECKINS = "route_checkins";

	public static final String PATH_LATEST_CHECKINS = "latest_checkins";

	public static final String PATH_USER_CHECKINS = "user_checkins";

	public static final String PATH_DRAFT_CHECKINS = "draft_checkins";

	public static final String PATH_SEARCH_USERS = "search_users";

	private static final String PATH_CHECKIN_LIKES = "checkin_likes";

	private static final String PATH_CHECKIN_COMMENTS = "checkin_comments";

	/**
	 * Places.SEARCH_RESULT_SORT_ORDER sorts ascending on RESULT_ORDER, and its rows also carry the
	 * SEARCH_KEYWORD column.
	 */
	interface SearchResultColumns {
		String SEARCH_KEYWORD = "keyword";
		String RESULT_ORDER = "result_order";
	}

	interface CheckinCommentColumns {
		String CHECKIN_COMMENT_ID = "checkin_comment_id";
		String CHECKIN_ID = "checkin_id";
		String USER_ID = "user_id";
		String USER_NICKNAME = "user_nickname";
		String USER_AVATAR = "user_avatar";
		String COMMENT_CONTENT = "comment_content";
		String RE_USER_ID = "re_user_id";
		String RE_USER_NICKNAME = "re_user_nickname";
		String ADD_TIME = "add_time";
	}

	/**
	 * Mixed into CheckinLikes, whose default order puts the newest LIKE_TIME first.
	 */
	interface LikeColumns {
		String LIKE_ID = "like_id";
		String LIKE_TIME = "like_time";
	}

	/**
	 * Public, unlike most column interfaces here, so code outside the package can implement or
	 * name it directly, not only through UserActs.
	 */
	public interface UserActColumns {
		/** 用户动态ID */
		String USER_ACT_ID = "uaid";
		/** 用户ID */
		String USER_ID = "user_id";
		/** 动态正文 */
		String TEXT = "text";
		/** 动态图片 */
		String IMAGE = "image";
		/** 对应的内容ID */
		String CONTENT_ID = "cotent_id";
		/** 动态类型 */
		String ACT_TYPE = "act_type";
		/** 动态时间 */
		String ADD_TIME = "add_time";
	}

	/**
	 * Mixed into both Users and UserRoutes, so both tables expose the same sync_time column name.
	 */
	public interface SyncColumns {
		/** Last time this entry was updated or synchronized. */
		String SYNC_TIME = "sync_time";
	}

	interface UserCommentColumns {
		/** 被评论的签到作者*/
		String CHECKIN_AUTHOR_ID = "checkin_author_id";
		/** 评论来源*/
		String COMMENT_SOURCE = "comment_source";
		/** 对应的评论ID */
		String REPLY_ID = "comment_reply_id";
	}

	interface UserMessageColumns {
		/** 站内消息ID*/
		String MESSAGE_ID = "message_id";
		/** 内容ID*/
		String CONTENT_ID = "content_id";
		/** 消息类型 */
		String TYPE = "type";
		/** 评论内容*/
		String CONTENT = "content";
		/** 评论作者ID*/
		String SOURCE_ID = "source_id";
		
		String SOURCE_TYPE = "source_type";
		
		String RE_CONTENT = "re_content";
		/** 添加时间*/
		String ADD_TIME = "add_time";
	}

	/**
	 * Also mixed into CheckinLikes, LatestCheckins, UserCheckins and DraftCheckins, so those rows
	 * can carry route fields next to their own columns.
	 */
	interface RoutesColumns {
		/** 路线ID*/
		String ROUTE_ID = "route_id";
		/** 路线名称*/
		String ROUTE_TITLE = "route_title";
		/** 是否公开*/
		String ROUTE_PUBLISH = "route_publish";
		/** 路线天数*/
		String ROUTE_DAY_COUNT = "route_day_count";
		/** 起始日期 */
		String ROUTE_START_DATE = "route_start_date";
		/** 最后日期*/
		String ROUTE_LAST_DATE = "route_last_date";
		/** 涉及县市*/
		String ROUTE_COUNTIES = "route_counties";
		/** 路线收藏数*/
		String ROUTE_FAV_COUNT = "route_fav_count";
		/** 路线签到数*/
		String ROUTE_CHECKIN_COUNT = "route_checkin_count";
		/** 当前用户是否收藏该路线*/
		String IS_FAV = "is_fav";
	}

	/**
	 * USER_ID and USER_NICKNAME repeat names and strings found in CheckinCommentColumns; if one
	 * class implemented both, naming either field unqualified would not compile, because Java
	 * treats the inherited fields as ambiguous.
	 */
	interface UsersColumns {
		/** 用户ID*/
		String USER_ID = "user_id";
		/** 用户昵称*/
		String USER_NICKNAME = "user_nickname";
		/** 用户头像*/
		String USER_AVATAR = "user_avatar";
		/** 用户个人介绍*/
		String USER_MEMO = "user_memo";
		/** 用户发路线个数*/
		String USER_ROUTE_COUNT = "user_route_count";
		/** 用户游览过的地点个数*/
		String USER_PLACE_VISITED_COUNT = "user_place_visited_count";
		/** 用户签到个数*/
		String USER_CHECKIN_COUNT = "user_checkin_count";
		/** 用户等级*/
		String USER_LEVEL = "user_level";
		/** 用户性别*/
		String USER_GENDER = "user_gender";
		/** 用户个人头像*/
		String USER_PROFILE_AVATAR = "user_profile_avatar";
	}

	interface PlaceColumns {
		/** 地点ID*/
		String PLACE_ID = "place_id";
		/** 地点名称*/
		String PLACE_NAME = "place_name";
		/** 地点地址*/
		String PLACE_ADDRESS = "place_address";
		/** 地点类型*/
		String PLACE_TYPE = "place_type";
		/** 地点纬度*/
		String PLACE_LAT = "place_lat";
		/** 地点经度*/
		String PLACE_LON = "place_lon";
		/** 地点特征*/
		String PLACE_FEATURE = "place_feature";
		/** 分类名称*/
		String PLACE_CATEGORY_LABEL = "place_category_label";
		/** 分类代码*/
		String PLACE_CATEGORY_CODE = "place_category_code";
		/** 距离*/
		String PLACE_DISTANCE = "place_distance";
		
		String PLACE_IS_VISITED = "place_is_visited";
	}

	interface CountyColumns {
		String COUNTY_CODE = "county_code";
		String COUNTY_ALIAS = "county_alias";
		String COUNTY_NAME = "county_name";
	}

	/**
	 * ADD_TIME holds the same string as in UserActColumns, CheckinCommentColumns and
	 * UserMessageColumns, so every DEFAULT_SORT_ORDER built from it reads "add_time DESC".
	 */
	interface CheckinsColumns {
		/** 签到ID*/
		String CHECKIN_ID = "checkin_id";
		/** 地点ID*/
		String CHECKIN_PLACE_ID = "checkin_pid";
		/** 地点名称*/
		String CHECKIN_PLACE_NAME = "checkin_place_name";
		/** 地点纬度*/
		String CHECKIN_LAT = "checkin_lat";
		/** 地点经度*/
		String CHECKIN_LNG = "checkin_lng";
		/** 县市代码*/
		String CHECKIN_COUNTY_CODE = "checkin_county_code";
		/** 县市缩写*/
		String CHECKIN_COUNTY_ALIAS = "checkin_county_alias";
		/** 签到照片*/
		String CHECKIN_PHOTO = "checkin_photo";
		/** 签到描述*/
		String CHECKIN_TEXT = "checkin_text";
		/** 签到类型*/
		String CHECKIN_TYPE = "checkin_type";
		/** 签到子类型*/
		String CHECKIN_SUBTYPE = "checkin_subtype";
		/** 签到时间*/
		String ADD_TIME = "add_time";
		/** 数据库添加时间*/
		String CHECKIN_TIME = "checkin_time";
		
		String IS_LIKE = "islike";
		/** 签到收藏数 */
		String CHECKIN_LIKE_COUNT = "checkin_like_count";
		/** 签到评论数 */
		String CHECKIN_COMMENT_COUNT = "checkin_comment_count";
	}

	/**
	 * Holds the CheckinsColumns names except the county, like flag and like/comment count fields,
	 * and adds ROUTE_ID. DraftCheckins implements CheckinsColumns and RoutesColumns, which between
	 * them cover every name declared here.
	 */
	interface DraftCheckinColumns {
		/** 签到ID*/
		String CHECKIN_ID = "checkin_id";
		/** 地点ID*/
		String CHECKIN_PLACE_ID = "checkin_pid";
		/** 地点名称*/
		String CHECKIN_PLACE_NAME = "checkin_place_name";
		/** 地点纬度*/
		String CHECKIN_LAT = "checkin_lat";
		/** 地点经度*/
		String CHECKIN_LNG = "checkin_lng";
		/** 签到照片*/
		String CHECKIN_PHOTO = "checkin_photo";
		/** 签到描述*/
		String CHECKIN_TEXT = "checkin_text";
		/** 签到类型*/
		String CHECKIN_TYPE = "checkin_type";
		/** 签到子类型*/
		String CHECKIN_SUBTYPE = "checkin_subtype";
		/** 签到时间*/
		String ADD_TIME = "add_time";
		/** 数据库添加时间*/
		String CHECKIN_TIME = "checkin_time";
		/** 路线ID*/
		String ROUTE_ID = "route_id";
	}

	interface FavColumns {
		/** 路线收藏ID*/
		String FAV_ID = "fav_id";
		/** 路线收藏日期*/
		String FAV_TIME = "fav_time";
	}

	public static class UserActs implements UserActColumns, BaseColumns {
		public static final String DEFAULT_SORT_ORDER = ADD_TIME + " DESC";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_USER_ACT).build();

		/**
		 * CONTENT_TYPE labels a multi-row result and CONTENT_ITEM_TYPE a single row, e.g.
		 * vnd.android.cursor.dir/vnd.selveria.user_act versus
		 * vnd.android.cursor.item/vnd.selveria.user_act; each table class below repeats this pair
		 * with its own suffix.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.user_act";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.user_act";

		public static Uri buildUserActUri(String userActId) {
			return CONTENT_URI.buildUpon().appendPath(userActId).build();
		}
	}

	public static class FavRoutes implements RoutesColumns, FavColumns,
			UsersColumns, BaseColumns {
		/**
		 * Rows merge route, favourite and user columns; the default order puts the newest fav_time
		 * first.
		 */
		public static final String DEFAULT_SORT_ORDER = FAV_TIME + " DESC";

		public static Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_FAV_ROUTES).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.fav_route";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.fav_route";

		public static Uri buildFavRouteUri(String favID) {
			return CONTENT_URI.buildUpon().appendPath(favID).build();
		}
	}

	public static class UserVisitedPlaces implements PlaceColumns,
			CountyColumns, UsersColumns, BaseColumns {
		/**
		 * Declared on this class rather than in an interface, so only UserVisitedPlaces exposes
		 * visit_time; its default order puts the latest visit first.
		 */
		public static final String VISIT_TIME = "visit_time";
		public static final String DEFAULT_SORT_ORDER = VISIT_TIME + " DESC";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_USER_VISITED_PLACES).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.user_visited_place";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.user_visited_place";

		public static Uri buildUserVisitedPlaceUri(String userVisitedPlaceId) {
			return CONTENT_URI.buildUpon().appendPath(userVisitedPlaceId)
					.build();
		}
	}

	public static class CheckinComments implements CheckinCommentColumns,
			BaseColumns {
		public static final String DEFAULT_SORT_ORDER = ADD_TIME + " DESC";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_CHECKIN_COMMENTS).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.checkin_comment";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.checkin_comment";

		public static String getCheckinId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		public static Uri buildCommentsUri(String checkinId) {
			return CONTENT_URI.buildUpon().appendPath(checkinId).build();
		}

		/**
		 * Puts the "compact" marker after the ID, so the ID stays at index 1 and getCheckinId
		 * reads both forms the same way.
		 */
		public static Uri buildCompactCommentsUri(String checkinId) {
			return CONTENT_URI.buildUpon().appendPath(checkinId)
					.appendPath("compact").build();
		}
	}

	/**
	 * Rows combine the liked check-in, its route, the user and the like itself; the default order
	 * puts the newest like first.
	 */
	public static class CheckinLikes implements CheckinsColumns,
			RoutesColumns, UsersColumns, LikeColumns, BaseColumns {
		public static final String DEFAULT_SORT_ORDER = LIKE_TIME + " DESC";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_CHECKIN_LIKES).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.checkin_like";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.checkin_like";

		/**
		 * Same index-1 rule as CheckinComments.getCheckinId, matching the single segment that
		 * buildCheckinLikesUri appends.
		 */
		public static String getCheckinId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		public static Uri buildCheckinLikesUri(String checkinId) {
			return CONTENT_URI.buildUpon().appendPath(checkinId).build();
		}
	}

	public static class UserMessages implements BaseColumns,
			UserMessageColumns, UsersColumns {
		/**
		 * ADD_TIME here comes from UserMessageColumns, because UsersColumns declares no field with
		 * that name.
		 */
		public static final String DEFAULT_SORT_ORDER = ADD_TIME + " DESC";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_USER_MESSAGES).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.user_message";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.user_message";

		public static Uri buildUserMessageUri(String userMessageId) {
			return CONTENT_URI.buildUpon().appendPath(userMessageId).build();
		}
	}

	public static class LatestCheckins implements BaseColumns,
			CheckinsColumns, RoutesColumns, UsersColumns {
		/** 根据 查询的时候添加时间*/
		public static final String DEFAULT_SORT_ORDER = ADD_TIME + " DESC";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_LATEST_CHECKINS).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.latest_checkin";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.latest_checkin";

		/**
		 * LatestCheckins and UserCheckins share one column set but differ in path, so check-in "9"
		 * maps to latest_checkins/9 here and user_checkins/9 in UserCheckins.
		 */
		public static Uri buildCheckinUri(String checkinId) {
			return CONTENT_URI.buildUpon().appendPath(checkinId).build();
		}
	}

	public static class UserCheckins implements BaseColumns, CheckinsColumns,
			RoutesColumns, UsersColumns {
		public static final String DEFAULT_SORT_ORDER = ADD_TIME + " DESC";
		/** 根据 查询的时候签到时间*/
		public static final String ROUTE_SORT_ORDER = CHECKIN_TIME;

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_USER_CHECKINS).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.user_checkin";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.user_checkin";

		public static Uri buildCheckinUri(String checkinId) {
			return CONTENT_URI.buildUpon().appendPath(checkinId).build();
		}
	}

	public static class DraftCheckins implements CheckinsColumns,
			RoutesColumns, BaseColumns {
		public static final String DEFAULT_SORT_ORDER = ADD_TIME + " DESC";
		/**
		 * Has no direction, so the oldest draft sorts first, the reverse of DEFAULT_SORT_ORDER.
		 */
		public static final String OLDEST_SORT_ORDER = ADD_TIME;

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_DRAFT_CHECKINS).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.draft_checkin";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.draft_checkin";
		/**
		 * Differs from PlaceColumns.PLACE_IS_VISITED ("place_is_visited"), so the two strings name
		 * separate columns and cannot be swapped.
		 */
		public static final String IS_PLACE_VISITED = "is_place_visited";

		/**
		 * Returns segment 1, the ID that buildCheckinsUri appends after draft_checkins.
		 */
		public static String getCheckinId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		public static Uri buildCheckinsUri(String checkinId) {
			return CONTENT_URI.buildUpon().appendPath(checkinId).build();
		}
	}

	/**
	 * Three base URIs (places, places_nearby, places_search) share one column set; each has its
	 * own sort order below.
	 */
	public static class Places implements PlaceColumns, SearchResultColumns,
			BaseColumns {
		public static final String DEFAULT_SORT_ORDER = PLACE_NAME;

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_PLACES).build();
		public static final Uri NEARBY_CONTENT_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_PLACES_NEARBY).build();
		public static final Uri SEARCH_CONTENT_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_PLACES_SEARCH).build();

		/**
		 * Ascending, so the smallest place_distance comes first.
		 */
		public static final String DISTANCE_SORT_ORDER = PLACE_DISTANCE;
		public static final String SEARCH_RESULT_SORT_ORDER = RESULT_ORDER;

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.place";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.place";

		public static Uri buildPlaceUri(String placeId) {
			return CONTENT_URI.buildUpon().appendPath(placeId).build();
		}
	}

	public static class Users implements UsersColumns, SyncColumns, BaseColumns {
		public static final String DEFAULT_SORT_ORDER = USER_NICKNAME;

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_USERS).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.user";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.user";

		public static Uri buildUserUri(String userId) {
			return CONTENT_URI.buildUpon().appendPath(userId).build();
		}

		public static Uri buildUserRoutes(String userId) {
			return buildUserUri(userId).buildUpon().appendPath(PATH_USER_ROUTES)
					.build();
		}

		/**
		 * The ID sits at index 1 in both buildUserUri and buildUserRoutes results: for
		 * users/7/user_routes it returns 7. A URI with no ID segment throws
		 * IndexOutOfBoundsException.
		 */
		public static String getUserId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
	}

	public static class UserRoutes implements RoutesColumns, UsersColumns,
			SyncColumns, BaseColumns {
		/**
		 * Descending on route_publish, so SQL places rows with larger values in that column first.
		 */
		public static final String DEFAULT_SORT_ORDER = ROUTE_PUBLISH + " DESC";
		/**
		 * Yields "route_start_date DESC,route_id DESC": latest start date first, and among routes
		 * with the same start date, the higher ID first.
		 */
		public static final String DATE_SORT_ORDER = ROUTE_START_DATE
				+ " DESC," + ROUTE_ID + " DESC";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_USER_ROUTES).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.selveria.user_route";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.selveria.user_route";

		public static Uri buildRouteUri(String routeId) {
			return CONTENT_URI.buildUpon().appendPath(routeId).build();
		}
	}
}
