/*
 * Keeps a download record in the DownloadInfo table: saveDownload writes the key and file path,
 * getDownloadInfo reads it back, and deleteDownload removes rows by key. One instance is created
 * lazily on the application context; it gets its helper from OpenHelperManager and reuses the
 * helper's DAO for every call. Database errors are logged and swallowed, so callers see null or no
 * change instead of an exception.
 */
package com.pelnonor.lianke.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.model.DownloadInfo;

import java.util.List;

public class DownloadInfoManager {
	private final static String TAG = DownloadInfoManager.class.getSimpleName();

	private Dao<DownloadInfo, Integer> downloadDao;

	private DownloadDbHelper dbHelper;

	private Context context;

	private static DownloadInfoManager instance = null;

	private DownloadInfoManager(Context context) {
		this.context = context;
		initHelper();
		downloadDao = dbHelper.getDownloadDao();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized DownloadInfoManager getInstance() {
		if (instance == null) {
			instance = new DownloadInfoManager(QKApplication.getInstance());
		}

		return instance;
	}

	private void initHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(context,
					DownloadDbHelper.class);
		}
	}

	/**
	 * 更新本地下载内容
	 */
	public void saveDownload(String key, String path) {
		try {
			List<DownloadInfo> list = downloadDao.queryForAll();
			DownloadInfo downloadInfo = null;

			// With no rows a new record is created; otherwise the first row is overwritten, so
			// saving never adds a second row once one exists.
			if (list == null || list.isEmpty()) {
				downloadInfo = new DownloadInfo();
			} else {
				// 复用已有记录
				downloadInfo = list.get(0);
			}

			downloadInfo.downloadId = key;
			downloadInfo.downloadFile = path;
			downloadDao.createOrUpdate(downloadInfo);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * 获取当前的下载app云id对应的本地文件名
	 */
	public DownloadInfo getDownloadInfo() {
		DownloadInfo downloadInfo = null;

		try {
			List<DownloadInfo> list = downloadDao.queryForAll();
			if (list != null && !list.isEmpty()) {
				// Only the first row is returned; the result is null when the table is empty or
				// the query fails.
				downloadInfo = list.get(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}

		return downloadInfo;
	}

	/**
	 * 删除下载的信息
	 */
	public void deleteDownload(String key) {
		try {
			DeleteBuilder<DownloadInfo, Integer> db = downloadDao
					.deleteBuilder();
			// Matches the download_id column against key; a key with no match deletes nothing.
			db.where().eq("download_id", key);
			PreparedDelete<DownloadInfo> pd = db.prepare();
			downloadDao.delete(pd);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}
}
