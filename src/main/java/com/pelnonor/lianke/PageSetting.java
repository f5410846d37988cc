/*
 * A settings screen that sends clicks to feedback, about, a version check or logout. Logout runs
 * only after a confirm dialog. It clears the stored user prefs, removes the SinaWeibo and QZone
 * accounts from ShareSDK, opens the login screen, sends a logout broadcast and closes this screen.
 * The version check asks the server for the latest version and compares it with the installed
 * version name. If the installed one is older, it offers a dialog that downloads the APK from the
 * returned url.
 */
package com.pelnonor.lianke;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.prefs.AppConfig;
import com.pelnonor.lianke.prefs.UserPrefs;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.ApkDownloader;
import com.pelnonor.lianke.util.CommonUtils;

import org.json.JSONObject;

/**
 * 设置与反馈界面
 */
public class PageSetting extends BaseActivity implements View.OnClickListener {

	private View backView, feedbackView, aboutView, checkVersionView,
			logoutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_setting);

		backView = findViewById(R.id.page_setting_back);
		feedbackView = findViewById(R.id.page_setting_feedback);
		aboutView = findViewById(R.id.page_setting_about);
		checkVersionView = findViewById(R.id.page_setting_checkversion);
		logoutView = findViewById(R.id.page_setting_logout);

		backView.setOnClickListener(this);
		feedbackView.setOnClickListener(this);
		aboutView.setOnClickListener(this);
		checkVersionView.setOnClickListener(this);
		logoutView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page_setting_back:
			finish();
			break;
		// The braces give each case its own intent variable.
		case R.id.page_setting_feedback: {
			Intent intent = new Intent(this, PageFeedBack.class);
			startActivity(intent);
		}
			break;
		case R.id.page_setting_about: {
			Intent intent = new Intent(this, PageAbout.class);
			startActivity(intent);
		}
			break;
		case R.id.page_setting_checkversion:
			checkVersion();
			break;
		case R.id.page_setting_logout: {
			// Nothing is cleared until the positive button is pressed; cancel only closes the
			// dialog.
			AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.common_hint)
					.setMessage(R.string.setting_logout_confirm)
					.setPositiveButton(R.string.common_confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									logout();
								}
							})
					.setNegativeButton(R.string.common_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dlg.show();
		}
			break;
		}
	}

	private void logout() {
		// User data and the two ShareSDK accounts are removed before the login screen starts.
		UserPrefs.clearAll();
		ShareSDK.getPlatform(this, SinaWeibo.NAME).removeAccount();

		ShareSDK.getPlatform(this, QZone.NAME).removeAccount();

		Intent loginIntent = new Intent(this, PageLogin.class);
		// CLEAR_TOP finishes any activities above an existing PageLogin in the task.
		// EXCLUDE_FROM_RECENTS keeps this task out of the recent-apps list.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(loginIntent);

		Intent logout = new Intent();
		// Any receiver registered for this action string learns that a logout happened.
		logout.setAction("cn.qk.qkserver.acton_logout");
		sendBroadcast(logout);
		finish();
	}

	private void checkVersion() {
		showProgress(getString(R.string.check_version_ing));
		// The time is recorded when the request starts, so a failed check is still recorded.
		UserPrefs.setLastCheckVersionTime(System.currentTimeMillis());
		RequestParams param = CommonUtils.buildCommonParams();
		RequestManager.getInstance().request(APIConfig.API.CheckVersion, param,
				new ResponseCallback() {

					@Override
					public void onSuccess(JSONObject content,
							RequestParams params) {
						dismissProgress();
						ResponseResult result = CommonUtils
								.parseResponse(content);
						if (result.isSuccess()) {
							// parse result
							JSONObject version = JsonUtils.getObject(
									result.getJsonData(), "version");
							// A success answer without a version object counts as already up to
							// date.
							if (version != null) {
								String versionName = JsonUtils.getString(version,
										"versionName");
								String url = JsonUtils.getString(version, "url");
								String updateContent = JsonUtils.getString(version,
										"updateContent");
								
								String currentV = AppConfig.getInstance().getVersionName();
								int compare = CommonUtils.compareVersion(currentV, versionName);
                        // Only a negative comparison result, with the installed version ranked
                        // below the server's, opens the update dialog. Equal or higher shows the
                        // up-to-date toast.
                        if (compare < 0) {
                            showUpdateDialog(url,
                                    updateContent);
                        } else {
                            showToast(R.string.check_version_latest);
                        }
							} else {
								showToast(R.string.check_version_latest);
							}
						} else {
							showToast(R.string.check_version_fail);
						}
					}

					@Override
					public void onFailure(int status) {
						dismissProgress();
						showToast(R.string.check_version_fail);
					}
				});
	}

	/**
	 * url is final because the download click listener reads it later. The server's updateContent
	 * is shown as the dialog message.
	 */
	private void showUpdateDialog(final String url, String content) {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.check_version_title)
				.setMessage(content)
				.setPositiveButton(R.string.check_version_download,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							    dialog.dismiss();
								// The dialog is closed first, then the download of the given url
								// starts with this activity as context.
								ApkDownloader.downloadApk(PageSetting.this,
										url);
							}
						})
				.setNegativeButton(R.string.check_version_ignore,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dlg.show();
	}
}
