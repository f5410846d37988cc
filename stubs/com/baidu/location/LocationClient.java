// Stand-in for the Baidu Location SDK's LocationClient: a device whose fixes come from the
// system properties lianke.location ("lat,lng") and lianke.location.radius, read at each fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			deliver();
		}
	};

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			deliver();
			if (started && option.scanSpan > 0) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		handler.removeCallbacks(fix);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Returns 0 and queues a fix even while stopped, whereas the SDK returns a non-zero code when
	 * the client has not been started.
	 */
	public int requestLocation() {
		handler.post(fix);
		return 0;
	}

	private void deliver() {
		String[] latLng = System.getProperty("lianke.location", "39.9087,116.3975").split(",");
		BDLocation location = new BDLocation(Double.parseDouble(latLng[0].trim()),
				Double.parseDouble(latLng[1].trim()),
				Float.parseFloat(System.getProperty("lianke.location.radius", "30")));
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(location);
		}
	}
}
