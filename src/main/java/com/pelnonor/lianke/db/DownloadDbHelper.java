/*
 * Opens the qk.db SQLite database at schema version 1 through ORMLite, with one table for
 * DownloadInfo, and hands out a cached DAO for that table.
 */
package com.pelnonor.lianke.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pelnonor.lianke.model.DownloadInfo;

import java.sql.SQLException;

/**
 * 下载信息数据库
 */
public class DownloadDbHelper extends OrmLiteSqliteOpenHelper {
	private final static String TAG = DownloadDbHelper.class.getSimpleName();

	private Dao<DownloadInfo, Integer> dao = null;

	public DownloadDbHelper(Context context) {
		super(context, "qk.db", null, 1);

	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// SQL errors are logged and swallowed, so a failed create leaves no table and throws
			// nothing to the caller.
			TableUtils.createTable(connectionSource, DownloadInfo.class);
		} catch (SQLException e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// Any version change drops the table, discarding its rows, and then recreates it; the
			// true flag ignores errors when the table does not exist.
			TableUtils.dropTable(connectionSource, DownloadInfo.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	@Override
	public void close() {
		super.close();
		// Clears the cached DAO so getDownloadDao creates a new one after close.
		dao = null;
	}

	public Dao<DownloadInfo, Integer> getDownloadDao() {
		try {
			// The DAO is created on first request; if getDao throws, the error is logged and null
			// is returned.
			if (dao == null) {
				dao = getDao(DownloadInfo.class);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.toString(), e);
		}

		return dao;
	}
}
