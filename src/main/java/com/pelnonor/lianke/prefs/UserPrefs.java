/*
 * Static getters and setters over one private SharedPreferences file. The file is opened lazily
 * from the application object on first use. Every setter commits synchronously. Getters fall back
 * to 0 for numbers and an empty string for text. qq_login, weibo_login and newCmtCount are only
 * written here. clearAll removes every key at once, and isLoggedIn combines the stored id and
 * name.
 */
package com.pelnonor.lianke.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnonor.lianke.QKApplication;

/**
 * 保存用户信息
 */
public class UserPrefs {

	private static SharedPreferences prefs;

	/**
	 * Opened once and cached in the static field. Later calls reuse the same instance.
	 */
	public static SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = QKApplication.getInstance().getSharedPreferences(
					"cn.sn.qk", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * 设置用户ID
	 * 
	 * @param userId
	 */
	public static void setUserId(int userId) {
		SharedPreferences.Editor editor = getPrefs().edit();
		// commit writes to disk before returning, so a following getter already sees the new
		// value.
		editor.putInt("userId", userId).commit();
	}

	/**
	 * 获取用户ID
	 */
	public static int getUserId() {
		return getPrefs().getInt("userId", 0);
	}

	/**
	 * 设置QQ账号是否已登录
	 * 
	 * @param isLoggedIn
	 */
	public static void setQqLoggedIn(boolean isLoggedIn) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("qq_login", isLoggedIn).commit();
	}

	/**
	 * 设置微博账号是否已登录
	 * 
	 * @param isLoggedIn
	 */
	public static void setWeiboLoggedIn(boolean isLoggedIn) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("weibo_login", isLoggedIn).commit();
	}

	/**
	 * 设置用户名
	 * 
	 * @param userName
	 */
	public static void setUserName(String userName) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("userName", userName).commit();
	}

	/**
	 * 获取用户名
	 */
	public static String getUserName() {
		return getPrefs().getString("userName", "");
	}

	/**
	 * 设置用户头像地址
	 * 
	 * @param iconUrl
	 */
	public static void setIconUrl(String iconUrl) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("iconUrl", iconUrl).commit();
	}

	/**
	 * 获取用户头像地址
	 */
	public static String getIconUrl() {
		return getPrefs().getString("iconUrl", "");
	}

	/**
	 * 清除所保存的内容
	 */
	public static void clearAll() {
		getPrefs().edit().clear().commit();
	}

	/**
	 * 设置推送ID
	 * 
	 * @param deviceId
	 */
	public static void setPushId(String deviceId) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("pushId", deviceId).commit();
	}

	/**
	 * 获取推送ID
	 */
	public static String getPushId() {
		return getPrefs().getString("pushId", "");
	}

	/**
	 * @description 设置获取的新评论数量
	 * @param newCmtCount
	 */
	public static void setNewCmtCount(int newCmtCount) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("newCmtCount", newCmtCount).commit();
	}

	/**
	 * @description 设置客户端检查新版本时间
	 * @param time
	 */
	public static void setLastCheckVersionTime(long time) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putLong("last_check_version", time).commit();
	}

	/**
	 * @description 获取客户端检查新版本上一次的时间
	 */
	public static long getLastCheckVersionTime() {
		return getPrefs().getLong("last_check_version", 0);
	}
	
	/**
	 * 判断用户是否已登录
	 */
	public static boolean isLoggedIn() {
		// The default id 0 passes the id check, so with no stored values the empty user name makes
		// this false. After setUserId(5) and setUserName("a") it is true.
		return getUserId() >= 0 && (!TextUtils.isEmpty(getUserName()));
	}
}
