// Stand-in for the Getui push SDK's MessageManager: initialize() assigns this process a client id
// (system property lianke.push.clientid, else a random UUID) and hands it to the app's push
// receiver the way the push service does.
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class MessageManager {

	private static final MessageManager instance = new MessageManager();
	private static final String clientId = System.getProperty("lianke.push.clientid",
			UUID.randomUUID().toString());

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		Intent intent = new Intent("com.igexin.sdk.action.lianke");
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}
}
