/*
 * Collects small static helpers that the library's other classes call: logging under one tag, JSON
 * and integer parsing that fall back instead of throwing, stream and file byte copying, bitmap
 * rotation and corner rounding, screen measurements and toasts. The parsing and file helpers catch
 * their exceptions, log them, and return null, false or the given fallback. The optString and
 * optInt helpers accept a null object, so a failed parseJsonObject can be passed straight to them.
 * None of the helpers keep state besides the log tag.
 */
package com.jalvedex.cross.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logging, JSON, file, bitmap and screen helpers shared by the library.
 */
public final class CommonUtils {
	/**
	 * Every log call below goes out under this one tag.
	 */
	private static final String TAG = "CrossPromotion";

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static void logDebug(String msg) {
		Log.d(TAG, msg);
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}

	public static void logWarning(String msg) {
		Log.w(TAG, msg);
	}

	public static void logError(Throwable e, String msg) {
		Log.e(TAG, msg, e);
	}

	public static String optString(JSONObject json, String key, String fallback) {
		// A null object gives the fallback, so a response that failed to parse reads as if the key
		// were missing.
		return json == null ? fallback : json.optString(key, fallback);
	}

	public static int optInt(JSONObject json, String key, int fallback) {
		return json == null ? fallback : json.optInt(key, fallback);
	}

	/**
	 * Any parse failure is logged with the offending text and gives null rather than an exception.
	 */
	public static JSONObject parseJsonObject(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			logError(e, "bad json object: " + text);
			return null;
		}
	}

	public static JSONArray parseJsonArray(String text) {
		try {
			return new JSONArray(text);
		} catch (Exception e) {
			logError(e, "bad json array: " + text);
			return null;
		}
	}

	public static int parseInt(String text, int fallback) {
		try {
			// Surrounding whitespace is ignored, so " 42 " gives 42; a null text, "x" or a number
			// outside int range all land in the catch and give the fallback.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1; the stream is left open for the caller to
	 * close.
	 */
	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static byte[] readBytes(File file) {
		try {
			InputStream is = new FileInputStream(file);
			try {
				return readBytes(is);
			} finally {
				// Closing in finally runs even when reading fails; the IOException then reaches
				// the catch below and gives null.
				is.close();
			}
		} catch (IOException e) {
			logError(e, "failed to read " + file);
			return null;
		}
	}

	public static boolean writeBytes(File file, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// True only after the write and the close have both finished without an IOException.
			return true;
		} catch (IOException e) {
			logError(e, "failed to write " + file);
			return false;
		}
	}

	public static void ensureDir(File dir) {
		// An existing directory is left alone; a failed mkdirs is only logged, so a later write
		// into the directory fails instead.
		if (!dir.exists() && !dir.mkdirs())
			logWarning("failed to create " + dir);
	}

	/** Keys that differ only in characters unsafe in a file name share one name. */
	public static String toFileName(String key) {
		// Every character outside letters, digits, dot, underscore and dash becomes "_", so "a/b"
		// and "a?b" both give "a_b".
		return key.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static InputStream getInputStream(URLConnection connection) throws IOException {
		return connection.getInputStream();
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The filtered flag smooths the rotated pixels; the result is a new bitmap and the input
		// is not changed.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap roundCorners(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as a mask; with SRC_IN the bitmap then shows only
		// where that mask is opaque, leaving the corners fully transparent.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel, for example 7 dip at density
		// 1.5 gives 10.5 + 0.5 = 11.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The height above the window's visible frame. */
	public static int getTitleBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is its distance in pixels from the top of the screen.
		return frame.top;
	}

	public static boolean isFullScreen(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public static boolean isPortrait(Activity activity) {
		// Only a configuration that reports portrait gives true; landscape and undefined give
		// false.
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static void startActivity(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A missing target activity is logged rather than thrown to the caller.
			logError(e, "no activity for " + intent);
		}
	}

	public static void showMessage(Activity activity, String text) {
		showToast(activity, text);
	}

	/** Callers run on worker threads, so the toast is posted to the UI thread. */
	public static void showToast(final Context context, final String text) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
