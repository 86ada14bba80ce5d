/*
 * Keeps the signed-in user's cached profile fields, counters and per-feed refresh timestamps in
 * one SharedPreferences file, and on logout wipes that file together with the three token stores
 * and several content-provider tables. Each needRefreshX check works with its resetX partner: the
 * check compares the stored timestamp against an hour count from Constants.INTERVAL, and the reset
 * stores the current time after a successful fetch. Counters are plain ints changed by
 * read-then-write helpers. The user id and token are read from SelveriaTokenKeeper, not from this
 * file. saveMyProfile copies a server JSON user into the cache and then stamps the profile refresh
 * time.
 */
package com.selveria.lt.account;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtils {
    private static final String TAG = "AccountUtils";
    
    /**
     * Single preferences file that every method in this class reads and writes;
     * clearUserPreference empties all of it, so any key added below is also wiped on logout.
     */
    private static final String SP_NAME = "com_selveria_android_profile";

    // the following when update user profile card panel, need to refresh
    
    // 当我个人信息没有更新的时候 至少需要隔1小时后才重新从网络拉取
    private static final String KEY_MY_PROFILE_UPDATE = "my_profile_update";
    
    // 当[我的]个人介绍 路线信息有变化的时候 至少需要隔一天后才需从服务器拉取
    private static final String KEY_MY_ROUTE_UPDATE = "my_route_update";
    
    // 当[我的]个人介绍 签到信息有变化的时候 至少需要隔一天后才需从服务器拉取
    private static final String KEY_MY_CHECKIN_UPDATE = "my_checkin_update";
    
    // 当有新版本的时候会有个小的提示 这个告知上次检测版本的时间
    private static final String KEY_VERSION_CHECK = "version_check";
    
    // 个人消息
    private static final String KEY_MY_MESSAGE_UPDATE = "my_message_update";
    
    // 附近最新签到刷新
    private static final String KEY_LATEST_CHECKIN_UPDATE = "latest_checkin_update";
    
    // 我收藏的线路
    private static final String KEY_MY_FAV_ROUTE = "my_fav_route_update";
    
    // 我喜欢的签到(赞过的签到)
    private static final String KEY_MY_LIKE_CHECKIN = "my_like_checkin_update";
    
    // 用户的昵称
    private static final String KEY_MY_NICKNAME = "my_nickname";
    
    // 用户的新浪微博昵称 有些用户没用过新浪微博
    private static final String KEY_MY_WEIBO_NAME = "my_weibo_name";
    
    // 用户的腾讯微博昵称(保存之前绑定过的 用于显示)
    private static final String KEY_MY_TQQ_NAME = "my_tqq_name";
    
    // 自己的图标文件路径
    private static final String KEY_MY_AVATAR = "my_avatar";
    
    // 我的个人介绍卡片中的图片路径
    private static final String KEY_MY_PROFILE_AVATAR = "my_profile_avatar";
    
    // 记录自己的level
    private static final String KEY_MY_LEVEL = "my_level";
    
    // 我的签到次数
    private static final String KEY_CHECKIN_COUNT = "my_checkin_count";
    
    // 我的路线次数
    private static final String KEY_ROUTE_COUNT = "my_route_count";
    
    // 个人消息 只保存消息数量 不保存具体点赞与关注 这个配合update一起用于定期重新拉取
    private static final String KEY_MESSAGE_COUNT = "my_message_count";

    // 我去过的目的地
    private static final String KEY_PLACE_VISITED_COUNT = "my_visited_place_count";
    
    // 我想去的目的地
    private static final String KEY_PLACE_WISHED_COUNT = "my_wished_place_count";

    // 我的草稿数目
    private static final String KEY_DRAFT_COUNT = "my_draft_count";
    
    // 记住最近一次签到的时间 超过3天就把我的当前路线删掉 不需要恢复了
    private static final String KEY_RECENT_CHECKIN_TIME = "recent_checkin_time";
    
    // 用户的备忘信息
    private static final String KEY_MY_MEMO = "my_memo";
    
    // 用户的性别
    private static final String KEY_MY_GENDER = "my_gender";
    
    // 用户当前使用的线路id和title
    private static final String KEY_CURRENT_ROUTE_ID = "current_route_id";
    /**
     * The route id and title are written together by setCurrentRoute and removed together by
     * clearCurrentRoute, so they stay paired.
     */
    private static final String KEY_CURRENT_ROUTE_TITLE = "current_route_title";
    

    /**
     * 判断一个数据是否需要刷新 根据过去的时间超过指定小时数判断
     * 
     * @param context
     * @param infoKey 指定保存的SP中信息的键值
     * @param MaxLastHours 距离最后一次刷新数据的时长超过指定小时数才返回true
     * @return
     */
    private static boolean needRefreshData(Context context, String infoKey,
            int MaxLastHours) {
        // Gets its result by reading the last stored stamp for infoKey and comparing the time
        // elapsed since then with MaxLastHours converted to milliseconds.
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // A missing key reads as 0, so a value that was never stamped, or one that
        // clearUserPreference removed, always counts as stale because the current time is far past
        // 0.
        long lastRefreshTime = sp.getLong(infoKey, 0);
        long currentTime = System.currentTimeMillis();

        // For example, MaxLastHours 24 gives 24 * 3600 * 1000 = 86,400,000 ms, so a stamp taken 25
        // hours ago returns true. The product is computed in int, so it stays within range only
        // for MaxLastHours up to 596.
        if (currentTime - lastRefreshTime > MaxLastHours * 3600 * 1000)
            return true;

        return false;
    }

    /**
     * Stores the current wall-clock time under refreshKey. This pushes the next true result from
     * needRefreshData out by that key's interval.
     */
    private static void updateRefreshTime(Context context, String refreshKey) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        Editor editor = sp.edit();
        // 保存本次刷新的时间
        editor.putLong(refreshKey, System.currentTimeMillis());
        // commit writes synchronously before returning. Every setter in this class commits on its
        // own, so a value is saved as soon as its call returns.
        editor.commit();
    }
    
    /**
     * Reads the stored count, with 0 when absent, adds one and writes it back. A first call on a
     * missing key therefore stores 1.
     */
    private static void increaseCount(Context context, String countKey) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        int count = sp.getInt(countKey, 0);
        count ++;
        Editor editor = sp.edit();
        editor.putInt(countKey, count);
        editor.commit();
    }
    
    private static void decreaseCount(Context context, String countKey) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        int count = sp.getInt(countKey, 0);
        // Keeps counts from going negative: at 0 nothing is written and the stored value stays 0.
        if (count > 0) {
            count--;
            Editor editor = sp.edit();
            editor.putInt(countKey, count);
            editor.commit();
        }
    }
    
    /**
     * Returns 0 both for a count that was stored as 0 and for a key that was never written.
     */
    private static int getCount(Context context, String countKey) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getInt(countKey, 0);
    }

    public static Boolean needRefreshMyProfile(Context context) {
        return needRefreshData(context, KEY_MY_PROFILE_UPDATE, Constants.INTERVAL.PROFILE);
    }
    
    public static void resetMyProfileRefreshTime(Context context) {
        updateRefreshTime(context, KEY_MY_PROFILE_UPDATE);
    }

    public static boolean needRefreshMyRoute(Context context) {
        return needRefreshData(context, KEY_MY_ROUTE_UPDATE, Constants.INTERVAL.ROUTE);
    }

    public static void resetMyRouteRefreshTime(Context context) {
        updateRefreshTime(context, KEY_MY_ROUTE_UPDATE);
    }

    public static boolean needRefreshMyCheckin(Context context) {
        return needRefreshData(context, KEY_MY_CHECKIN_UPDATE, Constants.INTERVAL.CHECKIN);
    }

    public static void resetMyCheckinRefreshTime(Context context) {
        updateRefreshTime(context, KEY_MY_CHECKIN_UPDATE);
    }

    public static boolean needVersionCheck(Context context) {
        return needRefreshData(context, KEY_VERSION_CHECK, Constants.INTERVAL.VERSION);
    }

    public static void resetVersionCheckTime(Context context) {
        updateRefreshTime(context, KEY_VERSION_CHECK);
    }
    
    /**
     * Because any pending message count short-circuits to true, the MESSAGE interval only limits
     * refreshes once the count has gone back to 0.
     */
    public static boolean needRefreshMyMessage(Context context) {
        // 已有消息数量时总是需要刷新
        if (getMessageCount(context) > 0)
            return true;
        else
            return needRefreshData(context, KEY_MY_MESSAGE_UPDATE, Constants.INTERVAL.MESSAGE);
    }

    /**
     * The count is zeroed first because needRefreshMyMessage returns true whenever the count is
     * positive; stamping the time alone would not stop further refreshes.
     */
    public static void resetMyMessageRefreshTime(Context context) {
        setMessageCount(context, 0);
        updateRefreshTime(context, KEY_MY_MESSAGE_UPDATE);
    }
    
    public static boolean needRefreshLatestCheckin(Context context) {
        return needRefreshData(context, KEY_LATEST_CHECKIN_UPDATE, Constants.INTERVAL.LATEST_CHECKIN);
    }

    public static void resetLatestCheckinRefreshTime(Context context) {
        updateRefreshTime(context, KEY_LATEST_CHECKIN_UPDATE);
    }
    
    public static boolean needRefreshMyFav(Context context) {
        return needRefreshData(context, KEY_MY_FAV_ROUTE, Constants.INTERVAL.FAV_ROUTE);
    }

    public static void resetMyFavRefreshTime(Context context) {
        updateRefreshTime(context, KEY_MY_FAV_ROUTE);
    }
    
    public static boolean needRefreshMyLike(Context context) {
        return needRefreshData(context, KEY_MY_LIKE_CHECKIN, Constants.INTERVAL.LIKE_CHECKIN);
    }

    public static void resetMyLikeRefreshTime(Context context) {
        updateRefreshTime(context, KEY_MY_LIKE_CHECKIN);
    }
    
    /**
     * Reuses the interval check on the last check-in stamp, so it is true when no check-in has
     * been recorded since the key was last cleared, as well as once MY_RECENT_CHECKIN hours have
     * passed.
     */
    public static boolean needClearCurrentRoute(Context context) {
        return needRefreshData(context, KEY_RECENT_CHECKIN_TIME, Constants.INTERVAL.MY_RECENT_CHECKIN);
    }

    /**
     * Each stamp here moves back the point at which needClearCurrentRoute becomes true.
     */
    public static void resetRecentCheckinTime(Context context) {
        updateRefreshTime(context, KEY_RECENT_CHECKIN_TIME);
    }
    
    /**
     * After this, getCurrentRouteId returns 0 and getCurrentRouteTitle returns "", the same values
     * seen when no route was ever set.
     */
    public static void clearCurrentRoute(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 删除保存的当前路线Id与标题
        Editor editor = sp.edit();
        editor.remove(KEY_CURRENT_ROUTE_ID);
        editor.remove(KEY_CURRENT_ROUTE_TITLE);
        editor.commit();
    }
    
    public static void setUserNickname(Context context, String userName) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 用户保存用户的昵称
        Editor editor = sp.edit();
        editor.putString(KEY_MY_NICKNAME, userName);
        editor.commit();
    }
    
    /**
     * Returns "" when no nickname is stored, for example after logout.
     */
    public static String getUserNickname(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getString(KEY_MY_NICKNAME, "");
    }
    
    public static void setUserWeiboName(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 用户保存用户的新浪微博昵称
        Editor editor = sp.edit();
        editor.putString(KEY_MY_WEIBO_NAME, name);
        editor.commit();
    }
    
    public static void keepUserTQQName(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 用户保存用户的腾讯微博昵称
        Editor editor = sp.edit();
        editor.putString(KEY_MY_TQQ_NAME, name);
        editor.commit();
    }
    
    public static void setUserAvatar(Context context, String userAvatar) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 用户保存用户的图像路径
        Editor editor = sp.edit();
        editor.putString(KEY_MY_AVATAR, userAvatar);
        editor.commit();
    }
    
    public static void setUserMemo(Context context, String memo) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 用户保存用户的个人介绍
        Editor editor = sp.edit();
        editor.putString(KEY_MY_MEMO, memo);
        editor.commit();
    }
    
    public static void setProfileAvatar(Context context, String profileAvatar) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 用户保存用户主屏幕上个人介绍中的图像路径
        Editor editor = sp.edit();
        editor.putString(KEY_MY_PROFILE_AVATAR, profileAvatar);
        editor.commit();
    }
    
    public static void setUserLevel(Context context, int level) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 用户保存用户的level
        Editor editor = sp.edit();
        editor.putInt(KEY_MY_LEVEL, level);
        editor.commit();
    }

    public static void setCheckinCount(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 设置当前指定用户的签到数目
        Editor editor = sp.edit();
        editor.putInt(KEY_CHECKIN_COUNT, count);
        editor.commit();
    }
    
    public static void setRouteCount(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 设置当前指定用户的路线数目
        Editor editor = sp.edit();
        editor.putInt(KEY_ROUTE_COUNT, count);
        editor.commit();
    }
    
    public static void setPlaceVisitedCount(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 设置当前指定用户的已去过目的地数目
        Editor editor = sp.edit();
        editor.putInt(KEY_PLACE_VISITED_COUNT, count);
        editor.commit();
    }
    
    public static void setPlaceWishedCount(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 设置当前指定用户的想去目的地数目
        Editor editor = sp.edit();
        editor.putInt(KEY_PLACE_WISHED_COUNT, count);
        editor.commit();
    }

    public static void setMessageCount(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 设置当前指定用户的个人消息数量
        Editor editor = sp.edit();
        editor.putInt(KEY_MESSAGE_COUNT, count);
        editor.commit();
    }
    
    public static void setUserGender(Context context, int gender) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 设置当前用户的性别
        Editor editor = sp.edit();
        editor.putInt(KEY_MY_GENDER, gender);
        editor.commit();
    }
    
    /**
     * Reads the token preferences on every call. When no token has been saved, readToken's
     * defaults make this return 0.
     */
    public static int getUserId(Context context) {
        SelveriaToken selveriaToken = SelveriaTokenKeeper.readToken(context);
        return selveriaToken.getUserId();
    }
    
    /**
     * Returns "" when no token has been saved. Session expiry is not checked here;
     * SelveriaToken.isSessionValid does that.
     */
    public static String getUserToken(Context context) {
        SelveriaToken selveriaToken = SelveriaTokenKeeper.readToken(context);
        return selveriaToken.getToken();
    }
    
    public static String getUserWeiboName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getString(KEY_MY_WEIBO_NAME, "");
    }
    
    public static String getUserTQQName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getString(KEY_MY_TQQ_NAME, "");
    }
    
    /**
     * Removes only the cached display name. The TQQ credentials kept by TQQTokenKeeper are left in
     * place.
     */
    public static void deleteTQQNickname(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        // 删除保存的腾讯微博昵称
        Editor editor = sp.edit();
        editor.remove(KEY_MY_TQQ_NAME);
        editor.commit();
    }
    
    /**
     * Returns 0 when no level is stored.
     */
    public static int getUserLevel(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getInt(KEY_MY_LEVEL, 0);
    }
    
    public static String getUserAvatar(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getString(KEY_MY_AVATAR, "");
    }
    
    public static String getProfileAvatar(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getString(KEY_MY_PROFILE_AVATAR, "");
    }
    
    /**
     * Returns 0 when no current route is stored.
     */
    public static int getCurrentRouteId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getInt(KEY_CURRENT_ROUTE_ID, 0);
    }
    
    public static String getCurrentRouteTitle(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getString(KEY_CURRENT_ROUTE_TITLE, "");
    }
    
    public static String getUserMemo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getString(KEY_MY_MEMO, "");
    }
    
    public static int getUserGender(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        return sp.getInt(KEY_MY_GENDER, -1); // -1是未登录的状态
    }
    
    /**
     * Shares increaseCount with the check-in and route counters, so a missing draft count starts
     * at 1 after the first call.
     */
    public static void IncreaseDraftCount(Context context) {
        increaseCount(context, KEY_DRAFT_COUNT);
    }
    
    public static void decreaseDraftCount(Context context) {
        decreaseCount(context, KEY_DRAFT_COUNT);
    }
    
    public static void increaseCheckinCount(Context context) {
        increaseCount(context, KEY_CHECKIN_COUNT);
    }
    
    public static void decreaseCheckinCount(Context context) {
        decreaseCount(context, KEY_CHECKIN_COUNT);
    }
    
    public static void increaseRouteCount(Context context) {
        increaseCount(context, KEY_ROUTE_COUNT);
    }
    
    public static void decreaseRouteCount(Context context) {
        decreaseCount(context, KEY_ROUTE_COUNT);
    }
    
    public static int getCheckinCount(Context context) {
        return getCount(context, KEY_CHECKIN_COUNT);
    }

    public static int getRouteCount(Context context) {
        return getCount(context, KEY_ROUTE_COUNT);
    }
    
    public static int getDraftCount(Context context) {
        return getCount(context, KEY_DRAFT_COUNT);
    }
    
    public static int getMessageCount(Context context) {
        return getCount(context, KEY_MESSAGE_COUNT);
    }
    
    public static int getPlaceVisitedCount(Context context) {
        return getCount(context, KEY_PLACE_VISITED_COUNT);
    }
    
    /**
     * The id and title go into one editor and one commit, so both are saved together or neither
     * is.
     */
    public static void setCurrentRoute(Context context, int currentRouteId, String currentRouteTitle) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        Editor editor = sp.edit();
        editor.putInt(KEY_CURRENT_ROUTE_ID, currentRouteId);
        editor.putString(KEY_CURRENT_ROUTE_TITLE, currentRouteTitle);
        editor.commit();
    }
    
    /**
     * Clears the preference files first and then deletes the provider rows. Each step runs
     * regardless of what is already stored.
     */
    public static void logout(Context ctx)
    {
        clearSPData(ctx);
        clearDatabaseData(ctx);
    }
    
    // 清除用户偏好以及各平台保存的token
    private static void clearSPData(Context ctx) {
        // Empties this class's profile file and the Selveria, Weibo and TQQ token files, so after
        // this call getUserId returns 0 and every refresh check returns true.
        clearUserPreference(ctx);
        SelveriaTokenKeeper.clear(ctx);
        WeiboTokenKeeper.clear(ctx);
        TQQTokenKeeper.clear(ctx);
    }
    
    // 清除本地用户的个人信息 如果用户注销的话
    // 清除所有用户的偏好 相当于初始化
    public static void clearUserPreference(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME,
                Context.MODE_APPEND);
        Editor editor = sp.edit();
        
        // clear removes every key in the file, including refresh stamps, counts, gender and
        // current route, so readers fall back to their defaults (0, "" or -1).
        editor.clear();
        editor.commit();
    }
        
    // content provider内的数据应该是只与当前用的活动信息有关系
    private static void clearDatabaseData(Context ctx) {
        // Each delete passes no selection and no arguments, so each call targets the whole table
        // behind that URI as the provider defines it.
        ContentResolver cr = ctx.getContentResolver();
        cr.delete(SelveriaContract.FavRoutes.CONTENT_URI, null, null);
        cr.delete(SelveriaContract.CheckinLikes.CONTENT_URI, null, null);
        cr.delete(SelveriaContract.DraftCheckins.CONTENT_URI, null, null);
        cr.delete(SelveriaContract.UserMessages.CONTENT_URI, null, null);
        cr.delete(SelveriaContract.LatestCheckins.CONTENT_URI, null, null);
    }
    
    /**
     * Expects the keys nickname, gender, level, memo, avatar, profileavatar, checkincount,
     * routecount, messagecount, placevisitedcount and placewishedcount. getString and getInt throw
     * JSONException when a key is missing or cannot be converted.
     */
    public static void saveMyProfile(Context ctx, JSONObject jsonUser) throws JSONException
    {
        // Each setter commits separately, so if a later key throws, the fields already written
        // stay saved while the refresh stamp below is not updated.
        setUserNickname(ctx, jsonUser.getString("nickname"));
        setUserGender(ctx, jsonUser.getInt("gender"));
        setUserLevel(ctx, jsonUser.getInt("level"));
        setUserMemo(ctx, jsonUser.getString("memo"));
        setUserAvatar(ctx, jsonUser.getString("avatar"));
        setProfileAvatar(ctx, jsonUser.getString("profileavatar"));
        setCheckinCount(ctx, jsonUser.getInt("checkincount"));
        setRouteCount(ctx, jsonUser.getInt("routecount"));
        setMessageCount(ctx, jsonUser.getInt("messagecount"));
        setPlaceVisitedCount(ctx, jsonUser.getInt("placevisitedcount"));
        setPlaceWishedCount(ctx, jsonUser.getInt("placewishedcount"));
        
        // The profile refresh time is stamped only after every field has been saved, so a failed
        // parse leaves needRefreshMyProfile able to return true.
        resetMyProfileRefreshTime(ctx);
    }
}
