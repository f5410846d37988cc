/*
 * Sets up process-wide state when the application starts. It stores itself for getInstance, copies
 * the package version into AppConfig, runs AppInitializer, builds a shared LRU image memory cache
 * and starts ShareSDK. Static helpers report the external storage and network state. A map manager
 * is created on demand by initBaiduMap and released by destroyBaiduMap. getMapManager returns null
 * before the first init, after destroy, or when init threw.
 */
package com.pelnonor.lianke;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.pelnonor.lianke.init.AppInitializer;
import com.pelnonor.lianke.prefs.AppConfig;

public class QKApplication extends Application {

	/**
	 * Set at the start of onCreate, so getInstance returns null before that.
	 */
	private static QKApplication instance = null; // 全局的上下文对象
	/**
	 * Both flags are rewritten on each isStorageAvailable call and describe only the most recent
	 * check.
	 */
	private static boolean storageReadable = false;
	private static boolean storageWritable = false;
	
	private LRULimitedMemoryCache imageCache;
	
	private BMapManager mapManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		// 初始化版本信息
		initVersionInfo();
		
		AppInitializer.init(this);
		
		// The limit is a fifth of the heap the VM allows. For example, a 64 MB maxMemory gives
		// 13,421,772 bytes once the cast drops the fraction.
		imageCache = new LRULimitedMemoryCache( (int)(Runtime.getRuntime().maxMemory() * 0.2));
		
		ShareSDK.initSDK(this);
	}
	
	public static QKApplication getInstance() {
		return instance!=null ? (QKApplication)instance.getApplicationContext() : null;
	}
	
	private void initVersionInfo() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			AppConfig.getInstance().setVersionName(pInfo.versionName);
			AppConfig.getInstance().setVersionCode(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {}
	}
	
	public static boolean isStorageAvailable() {
		updateStorageState();
		// True only for a read-write mount. A read-only mount gives false.
		return storageReadable && storageWritable;
	}
	
	private static void updateStorageState() {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			storageWritable = true;
			storageReadable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			storageReadable = true;
			storageWritable = false;
		} else {
			// Something else is wrong. It may be one of many other
			// states, but all we need to know is we can neither read nor write
			storageWritable = false;
			storageReadable = false;
		}
	}
	
	/** 
	 * 获取网络状态Boolean值 
	 */
	public boolean isNetworkAvailable() { 
		// Reads the static instance, so this works only after onCreate has run. When there is no
		// active network, the result is false.
		ConnectivityManager conn = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo net = conn.getActiveNetworkInfo();
		return net !=null && net.isConnected();
	}
	
	public LRULimitedMemoryCache getImageCache() {
		return this.imageCache;
	}
	
	public BMapManager getMapManager() {
		return mapManager;
	}
	
	public void initBaiduMap() {
		try {
			mapManager = new BMapManager(this);
			String baiduMapKey = getResources().getString(R.string.baidu_map_key);
			// Any exception here is logged and leaves mapManager null, the same state as never
			// initialized.
			mapManager.init(baiduMapKey, new BaiduMapListener());
		} catch (Exception e) {
			Log.d("test", "init baidu map : ", e);
			mapManager = null;
		}
	}
	
	public void destroyBaiduMap() {
		if(mapManager != null) {
			// Cleared after destroy, so a second call does nothing.
			mapManager.destroy();
			mapManager = null;
		}
	}
	
	static class BaiduMapListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int state) {}

		@Override
		public void onGetPermissionState(int state) {}
		
	}
}
