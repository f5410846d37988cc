/*
 * Deletes the file at a full path if it exists, ignoring whether the delete succeeded.
 */
package com.pelnonor.lianke.util;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtils {
	private static final String logTag = FileUtils.class.getSimpleName();

	/**
	 * 删除文件
	 * 
	 * @param fullName
	 *            包含完整路径的文件名
	 */
	public static void deleteFile(String fullName) {
		File file = new File(fullName);
		if (file.exists()) {
			file.delete();
		}
	}
}
