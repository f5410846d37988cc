/*
 * Formats a date with the given pattern, builds a new SimpleDateFormat on each call, and returns
 * an empty string for null.
 */
package com.pelnonor.lianke.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化工具类
 */
public class DateUtils2 {
	private static final String logTag = DateUtils2.class.getSimpleName();
	
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		} else {
			// A new formatter on each call avoids sharing SimpleDateFormat, which is not
			// thread-safe. It uses the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			return sdf.format(date);
		}
	}
}
