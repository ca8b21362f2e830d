/*
 * Holds, as one process-wide instance, the panel's game list and up to six bitmaps. setArray
 * starts one worker thread per image for the first five games and loadImage one for the
 * background; each thread takes the bytes from FileCache when the key is there, otherwise
 * downloads them, then reports through loaded. loaded stores the bitmap, tells the listener which
 * slot changed and, once every game image has reported, calls the finished delegate with true only
 * if none failed. The counters, listener and delegate are changed under the instance's lock, since
 * the threads report concurrently.
 */
package com.jalvedex.cross.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.cross.banner.ImageListener;
import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.net.UrlFetcher;
import com.jalvedex.cross.promotion.CrossPromotion;

import java.io.InputStream;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * The panel's games and their images: slots 0-4 hold the first five games' images, slot 5 the
 * panel background.
 */
public final class PanelImageLoader {
	private static PanelImageLoader instance = null;
	private JSONObject[] array = null;
	private final Bitmap[] bitmaps = new Bitmap[6];
	private ImageListener listener = null;
	private CrossPromotion.PanelFinishedDelegate finishedDelegate = null;
	/** games' images still loading, and whether one failed */
	private int pending = 0;
	private boolean failed = false;

	public static synchronized PanelImageLoader getInstance() {
		if (instance == null)
			instance = new PanelImageLoader();
		return instance;
	}

	/** null until the games are fetched */
	public JSONObject[] getArray() {
		return array;
	}

	public Bitmap[] getBitmaps() {
		return bitmaps;
	}

	public synchronized void setListener(ImageListener listener) {
		this.listener = listener;
	}

	public synchronized void setFinishedDelegate(CrossPromotion.PanelFinishedDelegate delegate) {
		finishedDelegate = delegate;
	}

	/** Takes the games and loads the first five games' images. */
	public synchronized void setArray(JSONObject[] games) {
		array = games;
		// Seven games give 5 pending and slots 0 to 4, three games give 3; with no games no thread
		// starts and the finished delegate is never called.
		pending = Math.min(5, games.length);
		failed = false;
		for (int i = 0; i < pending; i++) {
			// The game's url is both the cache key and the download url.
			String url = CommonUtils.optString(games[i], "url", null);
			load(i, url, url);
		}
	}

	/** Loads the background from Config.HOST + path. */
	public void loadImage(String path) {
		// Unlike the games, the cache key is the path alone while the download uses the full url.
		load(5, path, Config.HOST + path);
	}

	private void load(final int slot, final String key, final String url) {
		final FileCache cache = FileCache.getInstance();
		new Thread() {
			public void run() {
				// A one-element array lets the callback hand its bitmap to the code after run,
				// since a captured local cannot be reassigned.
				final Bitmap[] bitmap = new Bitmap[1];
				if (cache.exists(key)) {
					byte[] bytes = cache.load(key);
					// Cached bytes were only saved after they decoded, so a cached entry is
					// expected to decode.
					bitmap[0] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} else {
					UrlFetcher fetcher = new UrlFetcher(NetUtils.toUrl(url));
					fetcher.callback = new UrlFetcher.ResponseCallback() {
						public void onSuccess(URLConnection con) {
							try {
								InputStream is = CommonUtils.getInputStream(con);
								byte[] bytes = CommonUtils.readBytes(is);
								is.close();
								bitmap[0] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								// only bytes that decode are cached
								if (bitmap[0] != null)
									cache.save(key, bytes);
							} catch (Exception e) {
								CommonUtils.logError(e, "failed to get panel image from connection");
							}
						}

						public void onError(int statusCode) {
							CommonUtils.logWarning("panel image url connection failed statuscode = " + statusCode);
						}
					};
					fetcher.run();
				}
				// Reached for every outcome, so a failed download or decode still counts down
				// pending, with a null bitmap.
				loaded(slot, bitmap[0]);
			}
		}.start();
	}

	synchronized void loaded(int slot, Bitmap bitmap) {
		if (bitmap != null) {
			bitmaps[slot] = bitmap;
			if (listener != null)
				listener.notifyChange(slot);
		}
		// The background does not take part in pending or failed, so it never affects the finished
		// result.
		if (slot == 5)
			return;
		if (bitmap == null)
			failed = true;
		// Five games with game 0 undecodable set failed; the fifth report brings pending to 0 and
		// the delegate gets false.
		if (--pending == 0 && finishedDelegate != null)
			finishedDelegate.finished(!failed);
	}
}
