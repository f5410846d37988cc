/*
 * Receives push-service broadcasts and handles two kinds of them. A message payload is parsed as
 * JSON and shown as a system notification that opens the home screen, but only when the user is
 * logged in. An assigned client id is stored in user preferences and, for a logged-in user, sent
 * to the server. The payload runs from onReceive to showPushNotification, which builds and posts
 * the notification. The client id runs from onReceive to registerDevice, which submits a
 * RegisterDevice request through RequestManager.
 */
package com.pelnonor.lianke.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnonor.lianke.PageHome;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.prefs.UserPrefs;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import org.json.JSONObject;

public class GexinPushReceiver extends BroadcastReceiver {

	private static final String logTag = GexinPushReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		// The action extra selects the case; any other value matches no case and the broadcast is
		// ignored.
		switch (bundle.getInt("action")) {
		// push message payload
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// The payload bytes are decoded with the platform default charset.
				String data = new String(payload);
				Log.d("TAG", "-------------- push return msg : " + data);
				// An empty payload or a logged-out user shows nothing, and the payload is not kept
				// for later.
				if (!TextUtils.isEmpty(data) && UserPrefs.isLoggedIn()) {
					showPushNotification(context, data);
				}
			}
			break;
		// push client id assigned
		case 10002:
			String clientId = bundle.getString("clientid");
			Log.d("TAG", "----------- pushId:" + clientId);
			if (!TextUtils.isEmpty(clientId)) {
				String pushId = UserPrefs.getPushId();
				// The server is contacted only when the id differs from the stored one, ignoring
				// case, so a repeated broadcast of the same id sends no request; the new id is
				// stored even for a logged-out user.
				if (!clientId.equalsIgnoreCase(pushId)) {
					UserPrefs.setPushId(clientId);
					if (UserPrefs.isLoggedIn()) {
						registerDevice(clientId);
					}
				}
			}
			break;
		}
	}

	/**
	 * Sends the client id along with the common parameters. Both callbacks are empty, so neither a
	 * failure nor a success changes anything here, and the stored id stays as already updated.
	 */
	private void registerDevice(String clientId) {
		RequestParams param = CommonUtils.buildCommonParams();
		param.put("pushId", clientId);
		RequestManager.getInstance().request(APIConfig.API.RegisterDevice, param,
				new ResponseCallback() {

					@Override
					public void onFailure(int status) {
					}

					@Override
					public void onSuccess(JSONObject content, RequestParams params) {
					}
				});
	}

	private void showPushNotification(Context context, String response) {
		try {
			JSONObject json = new JSONObject(response);
			int type = JsonUtils.getInt(json, "type");
			String title = JsonUtils.getString(json, "title");
			String desc = JsonUtils.getString(json, "description");
			int newCmtCount = JsonUtils.getInt(json, "newCmtCount");
			int notifyId = 0;
			// Each payload type gets its own notification id; for example, type 3 gives 102. A
			// missing or unknown type leaves 0, because getInt returns 0 for an absent key.
			switch (type) {
			case 1:
				notifyId = 100;
				break;
			case 2:
				notifyId = 101;
				break;
			case 3:
				notifyId = 102;
				break;
			case 4:
				notifyId = 103;
				break;
			case 5:
				notifyId = 104;
				break;
			case 6:
				notifyId = 105;
				break;
			}
			Intent intent = new Intent(context, PageHome.class);
			// A missing newCmtCount reaches the home screen as 0, for the same reason.
			intent.putExtra("newCmtCount", newCmtCount);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			// The notification id doubles as the request code, and FLAG_UPDATE_CURRENT is set. As
			// a result there is one pending intent per type, and a newer push of the same type
			// replaces the older one's extras and, through notify, its notification.
			PendingIntent pi = PendingIntent.getActivity(context, notifyId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (pi != null) {
				Notification.Builder builder = new Notification.Builder(context);
				builder.setSmallIcon(R.drawable.icon_logo);
				Bitmap icon = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_logo);
				builder.setLargeIcon(icon);
				builder.setAutoCancel(true);
				builder.setWhen(System.currentTimeMillis());
				builder.setTicker(title);
				builder.setContentTitle(title);
				builder.setContentText(desc);
				builder.setContentIntent(pi);
				Notification notify = builder.getNotification();
				notify.flags |= Notification.FLAG_SHOW_LIGHTS;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.defaults |= Notification.DEFAULT_LIGHTS;
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(notifyId, notify);
				Log.d("TEST", "------show notification");
			}
		} catch (Exception e) {
			// Malformed JSON or any other failure while building the notification is logged, and
			// the push is dropped.
			Log.e(logTag, e.toString(), e);
		}
	}
}
