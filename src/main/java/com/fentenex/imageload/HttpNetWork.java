/*
 * Runs one blocking HTTP GET and streams the body into the request's file, calling the request's
 * callback on the same thread. A run ends in onFailed or onSuccess, after any onProcessChange
 * calls. Both failure paths delete the target file, and the finally block disconnects even on the
 * early returns.
 */
package com.fentenex.imageload;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a request's url into its file on the calling thread, reporting progress and the result
 * to the request's callback under the url as given.
 */
class HttpNetWork {
	private static final String tag = "HttpNetWork";
	/**
	 * Created eagerly when the class loads; no per-request state is kept in fields, so one
	 * instance serves every caller.
	 */
	private static final HttpNetWork mInstance = new HttpNetWork();

	private HttpNetWork() {
	}

	public static HttpNetWork getInstance() {
		return mInstance;
	}

	/**
	 * GET请求，下载到requestInfo的文件
	 */
	public void doGetRequest(Context context, RequestInfo requestInfo,
			boolean isDownLoad) {
		final String url = requestInfo.getUrl();
		final IHttpProcessNotify notify = requestInfo.getProcessNotifyCallback();
		final File file = new File(requestInfo.getDownloadFile());
		HttpURLConnection connection = null;
		try {
			// getResponseCode performs the connect and the request, so connection and HTTP errors
			// both surface here as IOException and go to the catch below.
			connection = (HttpURLConnection) new URL(url).openConnection();
			final int code = connection.getResponseCode();
			// Any status outside 200 to 299, such as 404, is a failure, and the file is removed
			// first so no older copy stays at that path.
			if (code < 200 || code > 299) {
				file.delete();
				notify.onFailed(url, new IOException("HTTP " + code),
						connection.getResponseMessage());
				return;
			}
			// getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
			// unchanged as the total in every progress call.
			final long total = connection.getContentLengthLong();
			long current = 0;
			// The parent folder must exist before FileOutputStream opens the file, or the open
			// throws.
			FileCacheUtils.createFolder(file.getParent());
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
					current += length;
					// Progress is reported once per read; for a 20000-byte body whose reads fill
					// the 8192-byte buffer, current goes 8192, 16384, 20000.
					notify.onProcessChange(url, total, current);
				}
			}
		} catch (IOException e) {
			ImageLog.e(tag, e);
			// Removes whatever part of the body was written before the error.
			file.delete();
			notify.onFailed(url, e, e.getMessage());
			return;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only when nothing was thrown, after the finally block has disconnected.
		notify.onSuccess(url, file);
	}
}
