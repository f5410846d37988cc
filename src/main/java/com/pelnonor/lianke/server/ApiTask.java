/*
 * Runs one HTTP request for the server API on a worker thread and reports the result through a
 * ResponseCallback. run picks one of three senders: a GET with the encoded parameters added to the
 * URL, a form-encoded POST, or a multipart upload when the parameters carry an image path. Each
 * sender returns the response body as a string, un-gzipped when the server says so, or null on any
 * status other than 200. run reports null or empty text as onFailure(1) and other text as
 * onSuccess. An IOException is retried for as long as the RetryHandler allows.
 */
package com.pelnonor.lianke.server;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.message.BasicNameValuePair;

public class ApiTask implements Runnable {

	private final ResponseCallback handler;
	private final RequestParams params;
	private final String url;
	private final String method;
	/**
	 * Set to a fresh value by executeUpload on each attempt and read by both part writers, so the
	 * header and the body use the same delimiter.
	 */
	private String boundary;

	public ApiTask(String url, RequestParams params, String method,
			ResponseCallback handler) {

		this.url = url;
		this.method = method;
		this.params = params;
		this.handler = handler;
	}

	@Override
		public void run() {
			handler.onStart();

			// With no network the loop is skipped and the task reports onFailure(2).
			if (QKApplication.getInstance().isNetworkAvailable()) {
				boolean terminate = false;
				String responseString = null;
				int currentRetry = 0;
				// currentRetry starts at zero and is increased before each shouldRetry call, so
				// the first failure is checked with 1; RetryHandler decides when to stop.
				RetryHandler retryHandler = new RetryHandler(3);
				while (!terminate) {
					try {
						// If the thread is interrupted, no request is sent and responseString
						// stays null, which is reported as failure 1.
						if (!Thread.currentThread().isInterrupted()) {
							if ("GET".equals(method)) {
								responseString = executeGet();
							}
							else if (TextUtils.isEmpty(params.getImagePath())) {
									responseString = executePost();
							}
							else {
								responseString = executeUpload(params.getFileName(), params.getImagePath());
								}
						}

						// A status other than 200 also ends here as failure 1 and is not retried,
						// because only an IOException goes back round the loop.
						if (TextUtils.isEmpty(responseString)) {
							// 1: empty or failed response
							handler.onFailure(1);
						} else {
							handler.onSuccess(0, responseString, params);
						}
						handler.onFinish();
						// Returning here skips the failure-2 report below, which only a missing
						// network or an exhausted retry budget reaches.
						return;

					} catch (IOException e) {
						currentRetry++;
						// When shouldRetry returns false the loop ends, and control falls through
						// to failure 2.
						terminate = !retryHandler
								.shouldRetry(e, currentRetry);
					}
				}
			}

			// 2: no network or retries exhausted
			handler.onFailure(2);

			handler.onFinish();
		}

	private String executeGet() throws IOException {
		String getUrl = url;
		HttpURLConnection connection = null;
		InputStream is = null;

		if (params != null) {
			// encode gives the URL-encoded pairs, which are appended directly after the configured
			// URL.
			getUrl += params.encode();
		}
		Log.d("ApiRequest", "---" + getUrl);
		try {
			URL urlBase = new URL(getUrl);

			connection = (HttpURLConnection) urlBase.openConnection();

			if (params != null) {
				setupConnection(connection, "GET", params.toQueryString());
			} else {
				setupConnection(connection, "GET", "");
			}
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			is = new BufferedInputStream(connection.getInputStream());

			// Accept-Encoding asks for gzip. The stream is unwrapped only when Content-Encoding
			// reports gzip, compared ignoring case.
			if (!TextUtils.isEmpty(connection.getContentEncoding())
					&& connection.getContentEncoding().equalsIgnoreCase("GZIP")) {
				is = new GZIPInputStream(is);

			}

			return StreamUtils.readToString(is);
		} finally {
			StreamUtils.closeQuietly(is);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String executePost() throws IOException {
		HttpURLConnection connection = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			URL urlBase = new URL(url);

			connection = (HttpURLConnection) urlBase.openConnection();

			if (params != null) {
				setupConnection(connection, "POST", params.toQueryString());
			} else {
				setupConnection(connection, "POST", "");
			}

			connection.setDoInput(true);

			// Output must be enabled before connect so that the body can be written afterwards.
			connection.setDoOutput(true);

			connection.connect();

			os = new BufferedOutputStream(connection.getOutputStream());

			// The body is the URL-encoded form of the pairs. It is flushed before getResponseCode,
			// which completes the request and waits for the status.
			os.write(params.getBodyBytes());
			os.flush();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			is = new BufferedInputStream(connection.getInputStream());

			if (!TextUtils.isEmpty(connection.getContentEncoding())
					&& connection.getContentEncoding().equalsIgnoreCase("GZIP")) {
				is = new GZIPInputStream(is);

			}

			return StreamUtils.readToString(is);
		} finally {
			StreamUtils.closeQuietly(is);
			StreamUtils.closeQuietly(os);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
		
		private String executeUpload(String fileName, String path) throws IOException {
			HttpURLConnection connection = null;
			DataOutputStream os = null;
			InputStream is = null;
			try {
				URL urlBase = new URL(url);
				connection = (HttpURLConnection) urlBase.openConnection();
				// A random UUID serves as the multipart delimiter, which makes it unlikely to
				// occur inside the text values or the image bytes.
				boundary = UUID.randomUUID().toString();
				setupMultipartConnection(connection, boundary);
				connection.connect();

				os = new DataOutputStream(connection.getOutputStream());
				// Text fields are written first and the image last. The image writer also emits
				// the closing boundary, so nothing may be written after it.
				writeTextParts(os);
				writeImagePart(os, params.getFileName(), params.getImagePath());
				os.flush();

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}


				is = new BufferedInputStream(connection.getInputStream());

				if (!TextUtils.isEmpty(connection.getContentEncoding())
						&& connection.getContentEncoding().equalsIgnoreCase("GZIP")) {
					is = new GZIPInputStream(is);

				}

				return StreamUtils.readToString(is);
			} finally {
				StreamUtils.closeQuietly(is);
				StreamUtils.closeQuietly(os);
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

	private void setupConnection(HttpURLConnection connection, String method, String paramsString) throws IOException {
		// Both timeouts are 10 seconds, and the headers ask for gzip-encoded JSON.
		connection.setReadTimeout(10000);
		connection.setConnectTimeout(10000);
		connection.setUseCaches(false);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Accept-Encoding", "gzip");
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("User-agent", "QKAPIClient Platform/Android");
	}

	private void setupMultipartConnection(HttpURLConnection connection, String boundary) throws IOException {
		// Chunked mode with 128 KiB chunks streams the body, so the whole image does not have to
		// be buffered to compute a content length.
		connection.setChunkedStreamingMode(128 * 1024);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setReadTimeout(10000); // milliseconds
		connection.setConnectTimeout(10000); // milliseconds
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-alive");
		connection.setRequestProperty("Charset", "UTF-8");
		connection.setRequestProperty("Accept-Encoding", "gzip");
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("User-agent", "QKAPIClient Platform/Android");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * Each pair becomes its own form-data part. For example, uid=7 gives a boundary line, a
	 * disposition line naming uid, a text/plain line, a blank line and then 7. All parts are built
	 * in one buffer and written at once.
	 */
	private void writeTextParts(DataOutputStream os) throws IOException {
		StringBuffer sbuffer = new StringBuffer();
		for (BasicNameValuePair pair : params.getPairs()) {
			final String name = pair.getName();
			final String value = pair.getValue();
			sbuffer.append("--" + boundary + "\r\n");
			sbuffer.append("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
			sbuffer.append("Content-Type: text/plain; charset=UTF-8\r\n");
			sbuffer.append("\r\n");
			sbuffer.append(value);
			sbuffer.append("\r\n");
		}

		os.write(sbuffer.toString().getBytes());
	}

	private void writeImagePart(DataOutputStream os,
			String name, String imagePath) throws IOException {
		StringBuffer sbuffer = new StringBuffer();
		sbuffer.append("--" + boundary + "\r\n");
		// The part's field name comes from the caller, while the file name sent is always
		// image.jpg.
		sbuffer.append("Content-Disposition: form-data; name=\"" + name
				+ "\"; filename=\"" + "image.jpg" + "\"\r\n");
		sbuffer.append("Content-Type: application/octet-stream; charset=UTF-8\r\n");
		sbuffer.append("\r\n");
		os.write(sbuffer.toString().getBytes());

		String realPath = imagePath;
		if (imagePath.startsWith("file://")) {
			realPath = imagePath.substring(6, imagePath.length());
		} else if (imagePath.startsWith("content://")) {
			try {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Uri selectedImageUri = Uri.parse(imagePath);
				Cursor cursor = QKApplication
						.getInstance()
						.getContentResolver()
						.query(selectedImageUri, filePathColumn, null, null,
								null);
				try {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					realPath = cursor.getString(columnIndex);
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				// No file path for this uri: its photo is read through the resolver below.
			}
		}
		InputStream fileInputStream = realPath != null && !realPath.startsWith("content://")
				? new FileInputStream(realPath)
				: QKApplication.getInstance().getContentResolver().openInputStream(Uri.parse(imagePath));
		try {
			// Copies the image in 8 KiB blocks rather than loading it whole.
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = fileInputStream.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
		} finally {
			fileInputStream.close();
		}
		// The CRLF ends the image part, and the boundary followed by two dashes closes the whole
		// multipart body.
		os.writeBytes("\r\n");
		os.writeBytes("--" + boundary + "--" + "\r\n");
	}

}
