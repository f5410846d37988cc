/*
 * Collects helpers shared across the app. It computes MD5 digests and builds the request
 * parameters sent with every server call: client type, version name, SDK level and stored user id.
 * It also converts dp to pixels from the current display density, compares dotted version names,
 * and wraps a server JSON reply in a ResponseResult.
 */
package com.pelnonor.lianke.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.prefs.AppConfig;
import com.pelnonor.lianke.prefs.UserPrefs;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * 通用工具类
 */
public class CommonUtils {

	public static byte[] md5(byte[] data) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			// ignore
		}
		// Returns null when the MD5 algorithm is unavailable.
		return digest;
	}

	public static RequestParams buildCommonParams() {
		RequestParams requestParams = new RequestParams();
		requestParams.putInt("clientType", 2);
		requestParams.put("versionName", AppConfig.getInstance().getVersionName());
		requestParams.putInt("sdk", Build.VERSION.SDK_INT);
		requestParams.putInt("uid", UserPrefs.getUserId());
		return requestParams;
	}

	public static int dpToPx(int dp) {
		// Example: density 2.75 and 10 dp gives 27.5, which rounds to 28. Display metrics are
		// looked up on every call.
		return Math.round(getDisplayMetrics().density * dp);
	}

	private static DisplayMetrics getDisplayMetrics() {
		WindowManager wm = (WindowManager) QKApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		return metric;
	}

	/**
	 * Compares two version names part by part, numbers as numbers, so 1.10 is newer than 1.9. A
	 * missing part counts as 0.
	 */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			// Examples: "1.10" against "1.9" compares 10 with 9 and returns a positive value.
			// "1.0" against "1" returns 0. "1.b" against "1.a" compares the parts as strings. Only
			// the sign of the result matters.
			int c = p.matches("\\d+") && q.matches("\\d+")
					? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * 解析Server返回的响应Json
	 * 
	 * @param responseJson
	 */
	public static ResponseResult parseResponse(JSONObject responseJson) {
		ResponseResult response = new ResponseResult();
		int resultCode = JsonUtils.getInt(responseJson, "resultCode");
		response.setResultCode(resultCode);
		// Only resultCode 100 counts as success. The data object is attached whatever the code is.
		response.setSuccess(resultCode == 100);
		response.setJsonData(JsonUtils.getObject(responseJson, "data"));
		return response;
	}
}
