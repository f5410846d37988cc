/*
 * Hosts the app's four main tabs under a title bar whose message icon shows the count of new
 * comments. The count comes first from the launching intent's extras, then from the AutoLogin
 * reply in onCreate, and again from GetNewCmtCount on every onResume. Each source stores the count
 * in UserPrefs and redraws the icon the same way. onCreate also registers a logout broadcast
 * receiver, which onDestroy unregisters, and asks the server for a newer version at most once per
 * calendar day. Hosted fragments can hide or show the setting and search buttons through the two
 * public setters.
 */
package com.pelnonor.lianke;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.slavesdk.MessageManager;
import com.pelnonor.lianke.fragment.CheckinFragment;
import com.pelnonor.lianke.fragment.EntertainmentFragment;
import com.pelnonor.lianke.fragment.FeedFragment;
import com.pelnonor.lianke.fragment.MeFragment;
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
import com.pelnonor.lianke.widget.MainTabView;
import com.pelnonor.lianke.widget.MainTabView.TabSpec;

import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONObject;

/**
 * 主界面
 * 
 */
public class PageHome extends BaseActivity {

	private MainTabView tabView;
	private ImageView settingButton;
	private TextView messageIcon;
	private ImageView searchButton;

	/**
	 * Last known count of new comments. Above zero it becomes the icon's text on the new-message
	 * background; zero or less clears the text and uses the no-message background.
	 */
	private int newCmtCount = 0;

	/**
	 * Created and registered in onCreate and unregistered in onDestroy; any broadcast with the
	 * logout action finishes this page.
	 */
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_home);

		messageIcon = (TextView) findViewById(R.id.page_message_icon);
		settingButton = (ImageView) findViewById(R.id.page_home_setting);
		searchButton = (ImageView) findViewById(R.id.page_home_search);

		tabView = (MainTabView) findViewById(R.id.page_home_main_tab);
		// Tabs are registered at positions 0 to 3, and tab 0 is shown first.
		tabView.registerTab(0, new TabSpec(this, FeedFragment.class, "feeds"));
		tabView.registerTab(1, new TabSpec(this, CheckinFragment.class, "pois"));
		tabView.registerTab(2,
				new TabSpec(this, EntertainmentFragment.class, "entertrainment"));
		tabView.registerTab(3, new TabSpec(this, MeFragment.class, "me"));
		tabView.setTab(0);

		Bundle bundle = getIntent().getExtras();
		// Without extras the icon keeps its layout look until a server reply arrives. A missing
		// key makes getInt return 0, which draws the no-message state.
		if (bundle != null) {
			newCmtCount = bundle.getInt("newCmtCount");
			UserPrefs.setNewCmtCount(newCmtCount);
			if (newCmtCount > 0) {
				messageIcon.setText(String.valueOf(newCmtCount));
				messageIcon.setBackgroundResource(R.drawable.btn_notification_new_message);
			} else {
				messageIcon.setText("");
				messageIcon.setBackgroundResource(R.drawable.btn_notification_no_message);
			}
		}

		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PageHome.this, PageSetting.class);
				PageHome.this.startActivity(intent);
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PageHome.this, PagePOISearch.class);
				PageHome.this.startActivity(intent);
			}
		});

		messageIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PageHome.this, PageMessage.class);
				PageHome.this.startActivity(intent);
			}
		});
		
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				PageHome.this.finish();
				
			}
		};

		MessageManager.getInstance().initialize(getApplicationContext());
		registerReceiver(receiver, new IntentFilter("cn.qk.qkserver.acton_logout"));

		checkAutoLogin();
		
		// A saved time of zero or less skips the version check altogether; otherwise the check
		// runs when the saved day differs from today.
		long lastCheckVersion = UserPrefs.getLastCheckVersionTime();
		if (lastCheckVersion > 0) {
            // 每天检查一次版本更新
            String lastTime = DateUtils.formatDate(new Date(lastCheckVersion), "yyyy-MM-dd");
            String currentTime = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
            
            if (!lastTime.equals(currentTime)) {
                checkVersion();
            }
		}

	}

	/**
	 * Public so that hosted fragments can toggle the button; GONE removes it from the layout
	 * instead of leaving a gap.
	 */
	public void setSettingVisible(boolean show) {
		if (show) {
			settingButton.setVisibility(View.VISIBLE);
		} else {
			settingButton.setVisibility(View.GONE);
		}
	}

	public void setSearchVisible(boolean show) {
		if (show) {
			searchButton.setVisibility(View.VISIBLE);
		} else {
			searchButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, which always runs before this.
		unregisterReceiver(receiver);
		QKApplication.getInstance().destroyBaiduMap();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume updates the badge after returning from PageMessage or any
		// other page.
		fetchNewCmtCount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fails silently: a transport failure or an error result leaves the icon as it was.
	 */
	private void checkAutoLogin() {
		RequestParams param = CommonUtils.buildCommonParams();
		RequestManager.getInstance().request(APIConfig.API.AutoLogin, param, new ResponseCallback() {

			@Override
			public void onFailure(int status) {

			}

			@Override
			public void onSuccess(JSONObject content, RequestParams params) {
				ResponseResult result = CommonUtils.parseResponse(content);
				if (result.isSuccess()) {
					JSONObject jsonData = result.getJsonData();
					newCmtCount = JsonUtils.getInt(jsonData, "newCmtCount");
					UserPrefs.setNewCmtCount(newCmtCount);
					if (newCmtCount > 0) {
						messageIcon.setText(String.valueOf(newCmtCount));
						messageIcon.setBackgroundResource(R.drawable.btn_notification_new_message);
					} else {
						messageIcon.setText("");
						messageIcon.setBackgroundResource(R.drawable.btn_notification_no_message);
					}
				}
			}
		});
	}

	private void fetchNewCmtCount() {
		RequestParams param = CommonUtils.buildCommonParams();
		RequestManager.getInstance().request(APIConfig.API.GetNewCmtCount, param, new ResponseCallback() {

			@Override
			public void onFailure(int status) {

			}

			@Override
			public void onSuccess(JSONObject content, RequestParams params) {
				ResponseResult result = CommonUtils.parseResponse(content);
				if (result.isSuccess()) {
					JSONObject jsonData = result.getJsonData();
					newCmtCount = JsonUtils.getInt(jsonData, "newCmtCount");
					UserPrefs.setNewCmtCount(newCmtCount);
					if (newCmtCount > 0) {
						messageIcon.setText(String.valueOf(newCmtCount));
						messageIcon.setBackgroundResource(R.drawable.btn_notification_new_message);
					} else {
						messageIcon.setText("");
						messageIcon.setBackgroundResource(R.drawable.btn_notification_no_message);
					}
				}
			}
		});
	}
	
	/**
	 * The time is saved before the request goes out, so a failed or ignored check still counts for
	 * today and is not repeated until the next day.
	 */
	private void checkVersion() {
	    UserPrefs.setLastCheckVersionTime(System.currentTimeMillis());
	    
        RequestParams param = CommonUtils.buildCommonParams();
        RequestManager.getInstance().request(APIConfig.API.CheckVersion, param, new ResponseCallback() {

            @Override
            public void onFailure(int status) {
                
            }

            @Override
            public void onSuccess(JSONObject content, RequestParams params) {
                ResponseResult result = CommonUtils.parseResponse(content);
                if (result.isSuccess()) {
                    JSONObject version = JsonUtils.getObject(result.getJsonData(), "version");
                    if (version != null) {
                        String versionName = JsonUtils.getString(version, "versionName");
                        String url = JsonUtils.getString(version, "url");
                        String updateContent = JsonUtils.getString(version, "updateContent");
                        
                        String currentV = AppConfig.getInstance().getVersionName();
                        // Only a negative result from compareVersion(current, server) opens the
                        // dialog; zero or positive shows nothing.
                        int compare = CommonUtils.compareVersion(currentV, versionName);
                        if (compare < 0) {
                            showUpdateDialog(url, updateContent);
                        }
                    }
                }
            }
        });
	}
	
	/**
	 * Download closes the dialog and hands the url to ApkDownloader; Ignore just closes it. Since
	 * the time was already saved, the dialog does not come back that day.
	 */
	private void showUpdateDialog(final String url, String content) {
	    AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.check_version_title)
                .setMessage(content)
                .setPositiveButton(R.string.check_version_download, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApkDownloader.downloadApk(PageHome.this, url);
                    }
                })
                .setNegativeButton(R.string.check_version_ignore, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
	    dlg.show();
	}
}
