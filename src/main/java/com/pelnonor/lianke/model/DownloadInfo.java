/*
 * Maps to a database table: an id the database assigns on insert, the download key stored in
 * column download_id, and the local file path.
 */
package com.pelnonor.lianke.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The last APK download: its download key and local file.
 */
@DatabaseTable
public class DownloadInfo {

	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField(columnName = "download_id")
	public String downloadId;

	@DatabaseField
	public String downloadFile;
}
