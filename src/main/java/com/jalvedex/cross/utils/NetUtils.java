package com.jalvedex.cross.utils;

import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.net.UrlFetcher;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Request urls, their common parameters and response bodies.
 */
public final class NetUtils {

	/** The common parameters app_id, package and udid, each behind "&". */
	public static String getUrlParams() {
		// Each value is URL-encoded, and a null one is sent empty, e.g.
		// "&app_id=app1&package=com.example.game&udid=".
		return "&app_id=" + encode(Config.APP_ID) + "&package=" + encode(Config.packageName)
				+ "&udid=" + encode(DeviceInfo.androidId);
	}

	/** The common parameters as a query string. */
	public static String getQueryParams() {
		// Drops the first "&": "?app_id=app1&package=...".
		return "?" + getUrlParams().substring(1);
	}

	/** null when the url is malformed */
	public static URL toUrl(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			CommonUtils.logError(e, "bad url " + url);
			return null;
		}
	}

	/** The body as UTF-8 text, null on error. */
	public static String readContent(URLConnection connection) {
		try {
			InputStream is = CommonUtils.getInputStream(connection);
			byte[] bytes = CommonUtils.readBytes(is);
			is.close();
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			CommonUtils.logError(e, "failed to read the response");
			return null;
		}
	}

	/** URL-encoding in UTF-8; null gives "" */
	public static String encode(String text) {
		try {
			return text == null ? "" : URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime supports UTF-8, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	/** url + "?" + k=v&k=v, the values as given */
	public static String buildQuery(String url, Map params) {
		// Values go in unencoded, so callers encode them. Order follows the map's iteration. An
		// empty map leaves the url ending in "?".
		StringBuilder query = new StringBuilder(url).append('?');
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			query.append(entry.getKey()).append('=').append(entry.getValue());
			if (it.hasNext())
				query.append('&');
		}
		return query.toString();
	}

	/** A GET on a worker thread whose answer is ignored; nothing when the url is empty. */
	public static void sendCallback(final String url) {
		// Fire and forget: the caller does not wait, and no result comes back.
		if (CommonUtils.isEmpty(url))
			return;
		new Thread() {
			public void run() {
				new UrlFetcher(toUrl(url)).run();
			}
		}.start();
	}
}
