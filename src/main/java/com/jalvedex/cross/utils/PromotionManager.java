/*
 * Connects the library to the promotion server and keeps app-wide state for it. init stores the
 * app id and package in Config, requests the init url and, when the answer has ret 0, copies the
 * server's urls and refresh interval into Config and then fetches the panel's games, which go to
 * PanelImageLoader. Each request runs through fetcher.run on the calling thread, so init returns
 * only after both requests are done. Banners register here so they can be switched or destroyed
 * together.
 */
package com.jalvedex.cross.utils;

import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.net.UrlFetcher;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects to the promotion server, keeps the banners and fetches the panel's games.
 */
public final class PromotionManager {
	/** the ads the app asked for, see CrossPromotionConfig */
	public static int adType;

	/**
	 * Every banner registered since the last destroyBanners.
	 */
	private static final List<BannerAdView> banners = new ArrayList<BannerAdView>();

	/** Asks the server for its settings; true when it answered ret 0. */
	public static boolean init(String appId, String packageName) {
		// Set first, because getQueryParams reads them to build the init url.
		Config.APP_ID = appId;
		Config.packageName = packageName;
		// A one-element array lets the callback report success; it is read right after run
		// returns.
		final boolean[] connected = new boolean[1];
		UrlFetcher fetcher = new UrlFetcher(NetUtils.toUrl(Config.HOST + "/xpromt/init" + NetUtils.getQueryParams()));
		fetcher.callback = new UrlFetcher.ResponseCallback() {

			public void onSuccess(URLConnection con) {
				JSONObject json = CommonUtils.parseJsonObject(NetUtils.readContent(con));
				// A missing or unparsable body gives a null json, so optInt gives -1 and Config
				// keeps its earlier values.
				if (CommonUtils.optInt(json, "ret", -1) == 0) {
					Config.bannerUrl = CommonUtils.optString(json, "banner_url", null);
					Config.gamesUrl = CommonUtils.optString(json, "games_url", null);
					Config.pointUrl = CommonUtils.optString(json, "point_url", "");
					Config.consumeUrl = CommonUtils.optString(json, "consume_url", "");
					Config.reportUrl = CommonUtils.optString(json, "report_url", null);
					Config.panelUrl = CommonUtils.optString(json, "panel_url", null);
					Config.uniqueIdUrl = CommonUtils.optString(json, "unique_id_url", null);
					Config.panelRefreshMillis = CommonUtils.optInt(json, "refresh", 0);
					connected[0] = true;
				}
			}

			public void onError(int statusCode) {
				CommonUtils.logWarning("init url connection failed statuscode = " + statusCode);
			}
		};
		fetcher.run();
		// The games url only comes from a successful init answer, so the games are fetched only
		// then.
		if (connected[0])
			fetchPanels();
		return connected[0];
	}

	public static void initWithDelegate(String appId, String packageName, CrossPromotion.ConnectedDelegate delegate) {
		// The delegate is called on this same thread, once init has returned.
		delegate.finished(init(appId, packageName));
	}

	public static void registerBanner(BannerAdView banner) {
		banners.add(banner);
	}

	public static void destroyBanners() {
		for (BannerAdView banner : banners)
			banner.destroy();
		// Cleared after destroying, so a later setAutoFresh no longer reaches those banners.
		banners.clear();
	}

	public static void setAutoFresh(boolean autoFresh) {
		for (BannerAdView banner : banners)
			banner.setAutoFresh(autoFresh);
	}

	/** Gets the panel's games and hands them to PanelImageLoader. */
	public static void fetchPanels() {
		UrlFetcher fetcher = new UrlFetcher(NetUtils.toUrl(Config.gamesUrl + NetUtils.getQueryParams()));
		fetcher.callback = new UrlFetcher.ResponseCallback() {

			public void onSuccess(URLConnection con) {
				JSONObject json = CommonUtils.parseJsonObject(NetUtils.readContent(con));
				JSONArray array = json == null ? null : json.optJSONArray("data");
				// Without ret 0 and a data array nothing is handed over, and PanelImageLoader
				// keeps whatever games it had, null if none.
				if (CommonUtils.optInt(json, "ret", -1) != 0 || array == null)
					return;
				JSONObject[] games = new JSONObject[array.length()];
				for (int i = 0; i < games.length; i++)
					games[i] = array.optJSONObject(i);
				PanelImageLoader.getInstance().setArray(games);
			}

			public void onError(int statusCode) {
				CommonUtils.logWarning("panel url connection failed statuscode = " + statusCode);
			}
		};
		fetcher.run();
	}
}
