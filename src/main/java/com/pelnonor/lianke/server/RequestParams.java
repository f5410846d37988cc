/*
 * Collects request parameters as name-value pairs kept sorted by name. An optional image path and
 * field name make ApiTask send a multipart upload. ApiTask reads the pairs in three forms:
 * URL-encoded text from encode and getBodyBytes, the raw list for multipart parts, and the
 * unencoded toQueryString.
 */
package com.pelnonor.lianke.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

	private static String ENCODING = "UTF-8";

	protected ArrayList<BasicNameValuePair> pairs;
	private String imagePath;
	private String fileName;

	private Comparator<BasicNameValuePair> comparator = new Comparator<BasicNameValuePair>() {

		@Override
		public int compare(BasicNameValuePair e1,
				BasicNameValuePair e2) {

			return e1.getName().compareTo(e2.getName());
		}
	};

	public RequestParams() {
		pairs = new ArrayList<BasicNameValuePair>();
	}
	
	/**
	 * A null key or value is dropped without notice. The list is re-sorted after each add, and
	 * because the sort is stable, duplicate names keep their insertion order and are all sent. For
	 * example, put("b","2") then put("a","1") encodes as a=1&b=2.
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			pairs.add(new BasicNameValuePair(key, value));
			Collections.sort(pairs, comparator);
		}
	}
	
	public void putInt(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, int value) {
		putInt(key, value);
	}
	
	public void putFloat(String key, float value) {
		put(key, String.valueOf(value));
	}
	
	public void putDouble(String key, double value) {
		put(key, String.valueOf(value));
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
	
	public ArrayList<BasicNameValuePair> getPairs() {
		return pairs;
	}

	/**
	 * Returns the value of the first pair with this name, or null when no pair matches.
	 */
	public String getValue(String key){
		for (BasicNameValuePair pair : pairs) {
			if (pair.getName().equals(key)) {
				return pair.getValue();
			}
		}
		return null;
	}

	public String get(String key) {
		return getValue(key);
	}
	public byte[] getBodyBytes() {
		return encode().getBytes();
	}

	public String encode() {
		return URLEncodedUtils.format(pairs, ENCODING);
	}

	/**
	 * Joins names and values with = and & without encoding them, then removes the trailing &; an
	 * empty list gives an empty string.
	 */
	public String toQueryString() {
		StringBuilder string = new StringBuilder();
		for (BasicNameValuePair pair : pairs) {
			string.append(pair.getName());
			string.append("=");
			string.append(pair.getValue());
			string.append("&");
		}
		if (string.length() > 0) {
			string.deleteCharAt(string.length() - 1);
		}
		return string.toString();
	}

}
