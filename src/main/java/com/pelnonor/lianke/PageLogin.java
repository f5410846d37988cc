/*
 * Signs the user in through Sina Weibo or QZone with ShareSDK, then sends the third-party account
 * data to the app's own login API. A button click picks the platform, registers this activity as
 * its listener and starts authorization. The ShareSDK callbacks then post their UI work to the
 * main thread. On a valid authorization, onComplete sets the matching logged-in flag and sends the
 * login request. loginCallback saves the returned user fields and both flags to UserPrefs, then
 * opens PageHome.
 */
package com.pelnonor.lianke;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.prefs.UserPrefs;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class PageLogin extends BaseActivity implements PlatformActionListener {

	private View weiboButton;
	private View qqButton;
	private Platform platform;

	/**
	 * Set in onComplete before the login request is sent, and read by loginCallback when it saves
	 * the flags to UserPrefs; nothing here resets them to false.
	 */
	private boolean weiboLoggedIn = false;
	private boolean qqLoggedIn = false;

	/**
	 * Handles the server's answer to the login request. The progress shown at the button click is
	 * dismissed here whatever the outcome. On success it stores uid, userName and iconUrl from the
	 * answer's data, then finishes this activity so Back from PageHome does not return to the
	 * login page.
	 */
	private ResponseCallback loginCallback = new ResponseCallback() {

		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				showToast(R.string.login_success);
				JSONObject jsonData = result.getJsonData();
				int userId = JsonUtils.getInt(jsonData, "uid");
				String userName = JsonUtils.getString(jsonData, "userName");
				String iconUrl = JsonUtils.getString(jsonData, "iconUrl");
				UserPrefs.setUserId(userId);
				UserPrefs.setUserName(userName);
				UserPrefs.setIconUrl(iconUrl);
				UserPrefs.setQqLoggedIn(qqLoggedIn);
				UserPrefs.setWeiboLoggedIn(weiboLoggedIn);
				Intent page = new Intent(PageLogin.this, PageHome.class);
				PageLogin.this.startActivity(page);
				finish();
			} else {
				showToast(R.string.login_error);
			}
		}

		@Override
		public void onFailure(int status) {
			showToast(R.string.login_error);
			dismissProgress();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);

		weiboButton = findViewById(R.id.page_login_weibo);
		qqButton = findViewById(R.id.page_login_qq);

		weiboButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				platform = ShareSDK.getPlatform(PageLogin.this,
						SinaWeibo.NAME);
				platform.setPlatformActionListener(PageLogin.this);
				platform.authorize();
				// This progress stays up until onCancel, onError, an invalid platform in
				// onComplete, or loginCallback dismisses it.
				showProgress(getString(R.string.login_progress));
			}
		});

		qqButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				platform = ShareSDK.getPlatform(PageLogin.this,
						QZone.NAME);
				platform.setPlatformActionListener(PageLogin.this);
				platform.authorize();
				showProgress(getString(R.string.login_progress));
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// The dismissal is posted with runOnUiThread so it runs on the main thread whichever
		// thread calls this listener.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissProgress();
			}
		});
	}

	@Override
	public void onComplete(final Platform plat, int action,
			HashMap<String, Object> data) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// An invalid platform means authorization gave no usable account, so the login
				// request is not sent.
				if (plat.isValid()) {
					RequestParams params = CommonUtils.buildCommonParams();
					// The platform name picks the "site" value, for example QZone gives "qq"; a
					// name matching neither sets no flag and sends no "site".
					if (plat.getName().equals(QZone.NAME)) {
						qqLoggedIn = true;
						params.put("site", "qq");
					} else if (plat.getName().equals(SinaWeibo.NAME)) {
						weiboLoggedIn = true;
						params.put("site", "weibo");
					}
					// The account id, nickname, icon, token and token secret come from the
					// platform's stored data after authorization.
					params.put("thirdPartId", plat.getDb().getUserId());
					params.put("userName", plat.getDb().get("nickname"));
					params.put("iconUrl", plat.getDb().getUserIcon());
					params.put("token", plat.getDb().getToken());
					params.put("tokenSecret", plat.getDb().getTokenSecret());
					// The progress stays shown until loginCallback answers.
					RequestManager.getInstance().request(APIConfig.API.Login,
							params, loginCallback);
				} else {
					showToast(R.string.login_error);
					dismissProgress();
				}

			}
		});
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToast(R.string.login_error);
				dismissProgress();
			}
		});
	}

}
