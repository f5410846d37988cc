// Stand-in for ShareSDK's Platform: authorize() signs in the account named by the
// lianke.account.* system properties and reports it on a background thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	private final String name;
	private PlatformActionListener listener;
	private PlatformDb db;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		this.listener = l;
	}

	public void authorize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = System.getProperty("lianke.account.id", "10001");
				db = new PlatformDb(id, System.getProperty("lianke.account.name", "Tester"),
						System.getProperty("lianke.account.icon", ""), "token-" + id, "secret-" + id);
				PlatformActionListener l = listener;
				if (l != null) {
					// This stub always completes; onError and onCancel are never called, unlike
					// ShareSDK, where sign-in can fail or be cancelled.
					l.onComplete(Platform.this, 1, new HashMap<String, Object>());
				}
			}
		}).start();
	}

	public boolean isValid() {
		return db != null;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void removeAccount() {
		db = null;
	}
}
