/*
 * Downloads an installer package with the system DownloadManager and opens it for installation.
 * downloadApk takes the file name from the URL with extractApkName and deletes any earlier file at
 * the target. It then enqueues the download and records the download id with its file path. If
 * storage is unavailable it shows a toast instead. On any exception it falls back to installApk
 * with the download URL.
 */
package com.pelnonor.lianke.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.db.DownloadInfoManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * APK下载工具
 */
public class ApkDownloader {
	private static final String logTag = ApkDownloader.class.getSimpleName();

	/**
	 * 从下载地址提取文件名
	 * 
	 * @param fullPath
	 */
	public static String extractApkName(String fullPath) {
		String apkName = "";
		if (!TextUtils.isEmpty(fullPath)) {
			try {
				// The whole string must match, and group 1 captures from "Lianke" through ".apk".
				// Example: "/d/Lianke_v2.apk?x=1" gives "Lianke_v2.apk". A null, empty or
				// non-matching input returns an empty string.
				Pattern p = Pattern.compile(".*(Lianke(.*)\\.apk).*");
				Matcher m = p.matcher(fullPath);
				if (m.matches()) {
					apkName = m.group(1);
				}
			} catch (Exception e) {
				Log.e(logTag, e.toString(), e);
			}
		}
		return apkName;
	}

	/**
	 * Opens the package at apkPath in the viewer.
	 */
	public static void installApk(Context context, String apkPath) {
		Uri data = Uri.parse(apkPath);
		Intent intent = new Intent(Intent.ACTION_VIEW, data);
		// The new-task flag allows starting an activity from a context that is not an activity.
		// setDataAndType then replaces the data with the same URI plus the package MIME type.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(data,
				"application/vnd.android.package-archive");

		context.startActivity(intent);
	}

	public static void downloadApk(Context context, String downloadUrl) {
		if (!TextUtils.isEmpty(downloadUrl)) {
			try {
				Uri uri = Uri.parse(downloadUrl);
				String apkName = extractApkName(downloadUrl);
				DownloadManager downloadmanager = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setTitle(context.getString(R.string.download_downloading));
				if (QKApplication.isStorageAvailable()) {
					String destDir = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					String destFilePath = destDir + File.separator + apkName;

					// Removes any earlier file at that path before enqueuing. The path saved with
					// the id below then refers to this download.
					FileUtils.deleteFile(destFilePath);
					Uri destUri = Uri.parse("file://" + destDir
							+ File.separator + apkName);
					request.setDestinationUri(destUri);

					long id = downloadmanager.enqueue(request);
					// 保存DownloadId
					DownloadInfoManager.getInstance().saveDownload(
							String.valueOf(id), destFilePath);
				} else {
					Toast.makeText(context, R.string.download_sdcard_error,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e(logTag, e.toString(), e);
				// On any failure, such as a bad URI or a rejected request, it hands the download
				// URL itself to the viewer intent.
				installApk(context, downloadUrl);
			}
		}
	}
}
