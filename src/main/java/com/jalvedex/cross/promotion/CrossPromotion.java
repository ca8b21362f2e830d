/*
 * Sets up a cross-promotion client: the constructor stores the app id and package in shared
 * Config, collects device info, registers a receiver and starts a background init through
 * PromotionManager, then broadcasts a virtual-id request once init succeeds. The panel and
 * full-screen show methods first check whether init has filled a Config URL. If it has not, they
 * rerun init on a new thread behind a progress dialog, then open the activity or offer wireless
 * settings. The point query and consume methods run fetches whose callbacks write instance fields
 * that the methods then return. destroy cancels the panel refresh timer, clears the click delegate
 * and unregisters the receiver through the context saved at registration.
 */
package com.jalvedex.cross.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.provider.Settings;

import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.internal.UniqueReceiver;
import com.jalvedex.cross.net.UrlFetcher;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.DeviceInfo;
import com.jalvedex.cross.utils.NetUtils;
import com.jalvedex.cross.utils.PanelImageLoader;
import com.jalvedex.cross.utils.PromotionManager;

import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CrossPromotion {

	/**
	 * Created by the first panel() call that finds panel data and cancelled in destroy, so one
	 * instance keeps at most one refresh schedule.
	 */
	private Timer refreshTimer = null;

	private UniqueReceiver virtualIdReceiver;

	/**
	 * The context the receiver was registered on, kept so destroy() unregisters from that same
	 * context.
	 */
	private Context receiverContext;

	private ProgressDialog progressDialog;

	/**
	 * Written by the fetch callbacks in getPoint; -1 means no point value was obtained.
	 */
	private int pointResult = -1;

	/**
	 * Written by the consumePoint callbacks; -5 marks a failure or a missing URL, distinct from
	 * the -4 that consumePoint returns when throttled.
	 */
	int consumeResult = -5;

	public static Context ctx;

	/**
	 * Time of the last accepted consume call in milliseconds; 0 means no call has been accepted
	 * yet.
	 */
	private long lastConsumeTime = 0;

	/**
	 * Created in the constructor on the constructing thread; background init callbacks post UI
	 * work such as the alert dialog through it.
	 */
	public static Handler h = null;

	/**
	 * Static, so one delegate is shared by all instances and read through getClickDelegate.
	 */
	private static ClickDelegate clickDelegate = null;

	public interface PanelFinishedDelegate {
		public void finished(boolean result);
	}

	public interface ClickDelegate {
		public void click(JSONObject clickInfo);
	}

	public interface CloseDelegate {
		public void closed();
	}

	public interface ConnectedDelegate {
		public void finished(boolean result);
	}

	/**
	 * The context and ad type are stored statically, so a later instance overwrites the values an
	 * earlier one set. Init runs on a new thread, and only a successful result sends the
	 * virtual-id broadcast.
	 */
	public CrossPromotion(final Context context, final String appId,
			final String packageName, int ads) {
		CrossPromotion.ctx = context;
		PromotionManager.adType = ads;
		CommonUtils.logInfo("Papaya CrossPromotion SDK init version V1.21");
		DeviceInfo.collectDeviceInfo(context);
		Config.APP_ID = appId;
		Config.packageName = packageName;
		h = new Handler();
		registerReceiver(context);
		new Thread() {
			@Override
			public void run() {
				PromotionManager.initWithDelegate(appId, packageName, new ConnectedDelegate() {

					@Override
					public void finished(boolean result) {
						if (result) {
							sendBroadCast(context);
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * stage is passed on as the ad type; filter is not used.
	 */
	public CrossPromotion(final Context context, final String appId, final String packageName, int stage, int filter) {
	        this(context, appId, packageName, stage);     
	}

	public void setAutoFresh(boolean b) {
		PromotionManager.setAutoFresh(b);
	}

	/**
	 * Runs on the Timer's own thread, not the UI thread.
	 */
	final class PanelRefreshTask extends TimerTask {
		@Override
		public void run() {
			PromotionManager.fetchPanels();
		}

	}

	public void showFullScreenAd(Activity activity) {
		if (activity == null) {
			CommonUtils.logDebug("context con is null");
			return;
		}
		// A non-empty bannerUrl is taken to mean init already succeeded; otherwise init is retried
		// before showing.
		if (!CommonUtils.isEmpty(Config.bannerUrl)) {
			showFullIntent(activity);
		} else {
			tryToGetConnect(activity, 0, false);
		}
	}

	/**
	 * Being connected is judged only by whether init has filled reportUrl.
	 */
	public boolean isConnect() {
		if (!CommonUtils.isEmpty(Config.reportUrl)) {
			return true;
		}
		return false;
	}

	public int getAdType() {
		return PromotionManager.adType;
	}

	public void showPanel(Activity activity, int position) {
		if (activity == null) {
			CommonUtils.logDebug("context con is null");
			return;
		}
		// gamesUrl is the readiness test for the panel, where the full-screen ad tests bannerUrl.
		if (!CommonUtils.isEmpty(Config.gamesUrl)) {
			panel(activity, position);
		} else {
			tryToGetConnect(activity, position, true);
		}
	}

	public void destroy() {
		PromotionManager.destroyBanners();
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		clearClickDelegate();
		// receiverContext is null if registration was given a null context, and then this only
		// logs.
		unregisterReceiver(receiverContext);
	}

	public int queryPPYPoint() {
		return getPoint();
	}

	public int consumePPYPoint(int price) {
		return consumePoint(price);
	}

	public void setFullAdClosedDelegate(CloseDelegate closeDelegate) {
		FullADActivity.setCloseDelegate(closeDelegate);
	}

	public void setClickDelegate(ClickDelegate del) {
		clickDelegate = del;
	}

	public void clearClickDelegate() {
		clickDelegate = null;
	}

	public static ClickDelegate getClickDelegate() {
		return clickDelegate;
	}

	public void setPanelFinishedDel(PanelFinishedDelegate finishedDel) {
		PanelImageLoader.getInstance().setFinishedDelegate(finishedDel);
	}

	public void prepareFullScreenAD(Context context) {
		if (context == null) {
			CommonUtils.logDebug("context con is null");
			return;
		}
		// On success the prepared view is stored statically on FullADActivity for that activity to
		// show later.
		if (!CommonUtils.isEmpty(Config.gamesUrl)) {
			FullADActivity.bannerAd = new BannerAdView(context,
					10, false, false, true);
		} else {
			tryToGetConnect(context);
		}
	}

	final void panel(Activity activity, int position) {
		// A null array means panel data has not loaded, so a message is shown and no refresh timer
		// is started.
		if (PanelImageLoader.getInstance().getArray() == null) {
			CommonUtils.showMessage(activity, "Can't get the panel data");
		} else {
			// The first display schedules fetchPanels after a delay of panelRefreshMillis and then
			// repeats it at that same interval.
			if (refreshTimer == null) {
				refreshTimer = new Timer();
				refreshTimer.schedule(new PanelRefreshTask(),
						Config.panelRefreshMillis, Config.panelRefreshMillis);
			}
			Intent intent = new Intent(activity, NewPanelActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Orientation picks PANEL_LANDSCAPE (20) or PANEL_PORTRAIT (21), and position is
			// passed as showType.
			int type = 0;
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				type = CrossPromotionConfig.PANEL_LANDSCAPE;
			} else {
				type = CrossPromotionConfig.PANEL_PORTRAIT;
			}

			intent.putExtra("type", type);
			intent.putExtra("showType", position);
			int titleHeight = CommonUtils.getTitleBarHeight(activity);
			intent.putExtra("titlebar", titleHeight);
			boolean isFull = CommonUtils.isFullScreen(activity);
			if (isFull) {
				intent.putExtra("isFull", true);
			} else {
				intent.putExtra("isFull", false);
			}
			CommonUtils.startActivity(activity, intent);
		}
	}

	final void showFullIntent(Activity activity) {
		Intent intent = new Intent(activity, FullADActivity.class);
		boolean isFull = CommonUtils.isFullScreen(activity);
		intent.putExtra("isFull", isFull);
		boolean isPortrait = CommonUtils.isPortrait(activity);
		intent.putExtra("isPortrait", isPortrait);
		CommonUtils.startActivity(activity, intent);
	}

	/**
	 * showProgress runs on the calling thread before the worker starts. The callback dismisses the
	 * dialog, then opens the panel or full-screen activity, or posts through h an alert that
	 * offers wireless settings.
	 */
	private void tryToGetConnect(final Activity activity, final int position,
			final boolean isPanel) {
		if (activity == null) {
			CommonUtils.logDebug("context con is null");
			return;
		}
		showProgress(activity);
		new Thread() {
			@Override
			public void run() {
				PromotionManager.initWithDelegate(Config.APP_ID,
						Config.packageName, new ConnectedDelegate() {

							@Override
							public void finished(boolean result) {
								// Dismissing before either branch means the dialog is never left
								// up, whatever the result.
								dismissProgress();
								if (result) {
									if (isPanel) {
										panel(activity, position);
									} else {
										showFullIntent(activity);
									}
								} else {
									h.post(new Runnable() {

										@Override
										public void run() {
											new AlertDialog.Builder(activity)
													.setMessage(
															"Connect to internet and enjoy more wonderful FREE games!")
													.setPositiveButton(
															"Connect",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	openWirelessSetting(activity);
																}
															})
													.setNegativeButton("Skip",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																}
															}).show();
										}
									});
								}
							}
						});
			}

		}.start();
	}

	/**
	 * After a successful init this calls prepareFullScreenAD again, which checks gamesUrl afresh;
	 * a failure is only logged.
	 */
	private void tryToGetConnect(final Context context) {
		new Thread() {
			@Override
			public void run() {
				PromotionManager.initWithDelegate(Config.APP_ID,
						Config.packageName, new ConnectedDelegate() {

							@Override
							public void finished(boolean result) {
								if (result) {
									prepareFullScreenAD(context);
								} else {
									CommonUtils
											.logDebug("Network connection failed.");
								}
							}
						});
			}

		}.start();
	}

	/**
	 * fetcher.run() is called on the current thread and pointResult is read right after it, so the
	 * caller's thread is the one that performs the fetch.
	 */
	private int getPoint() {
		// If init has not filled pointUrl, one synchronous init is tried; if the URL is still
		// empty, -1 is returned.
		if (CommonUtils.isEmpty(Config.pointUrl)) {
			PromotionManager.init(Config.APP_ID, Config.packageName);
		}
		if (CommonUtils.isEmpty(Config.pointUrl)) {
			pointResult = -1;
			return pointResult;
		}
		String url = Config.pointUrl;
		String para = null;
		// A URL containing "?=" gets getUrlParams appended, and any other URL gets getQueryParams.
		if (Config.pointUrl.contains("?=")) {
			para = NetUtils.getUrlParams();
		} else {
			para = NetUtils.getQueryParams();
		}
		url = url + para;
		UrlFetcher fetcher = new UrlFetcher(NetUtils.toUrl(url));
		String pointUrl = "point url = "
				+ fetcher.url.toString();
		fetcher.callback = new UrlFetcher.ResponseCallback() {

			@Override
			public void onSuccess(URLConnection conn) {
				String responseString = NetUtils.readContent(conn);
				// A response that is not a number falls back to -1 through the parseInt default.
				pointResult = CommonUtils.parseInt(responseString, -1);
				CommonUtils.logDebug("finished before interrrupt content = "
						+ responseString);
			}

			@Override
			public void onError(int errorCode) {
				pointResult = -1;
				CommonUtils.logDebug("Failed before interrrupt + statuscode = "
						+ errorCode);
			}
		};
		fetcher.run();
		CommonUtils.logDebug("after sleep !!! ppy = " + pointResult);

		return pointResult;
	}

	/**
	 * Returns -4 when throttled, -5 when the URL is missing or the fetch fails, and otherwise the
	 * parsed server response.
	 */
	private int consumePoint(int point) {
		if (CommonUtils.isEmpty(Config.consumeUrl)) {
			PromotionManager.init(Config.APP_ID, Config.packageName);
		}
		// at most one consume request every 15 seconds
		if (lastConsumeTime == 0) {
			// The timestamp is recorded before the URL check, so a call that ends with -5 still
			// opens the 15 second window.
			lastConsumeTime = System.currentTimeMillis();
		} else {
			long timeGap = System.currentTimeMillis() - lastConsumeTime;
			// With calls at t=0 and t=15000 ms, the gap of 15000 is not above 15000, so the second
			// call returns -4 and the window keeps counting from t=0.
			if (timeGap <= 15 * 1000) {
				return -4;
			} else {
				lastConsumeTime = System.currentTimeMillis();
			}
		}
		if (CommonUtils.isEmpty(Config.consumeUrl)) {
			consumeResult = -5;
			return consumeResult;
		}
		// "{1}" is replaced by the price, so with price 50 "...p={1}" becomes "...p=50", and the
		// URL params are then appended.
		String url = Config.consumeUrl.replace("{1}", Integer.toString(point))
				+ NetUtils.getUrlParams();
		UrlFetcher fetcher = new UrlFetcher(NetUtils.toUrl(url));
		fetcher.callback = new UrlFetcher.ResponseCallback() {

			@Override
			public void onSuccess(URLConnection conn) {
				String responseString = NetUtils.readContent(conn);
				consumeResult = CommonUtils.parseInt(responseString, -5);
				CommonUtils.logDebug("consume finished before interrrupt content = "
						+ responseString);
			}

			@Override
			public void onError(int errorCode) {
				consumeResult = -5;
				CommonUtils.logDebug("consumeFailed before interrrupt + statuscode = "
						+ errorCode);
			}
		};
		fetcher.run();
		CommonUtils.logDebug("after sleep !!! result = " + consumeResult);
		return consumeResult;
	}

	final void openWirelessSetting(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
		CommonUtils.startActivity(context, intent);
	}

	/**
	 * Reuses the existing dialog if there is one; dismissProgress nulls the field, so each request
	 * normally creates a fresh dialog.
	 */
	private void showProgress(final Activity activity) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, "", "Loading...",
					true, true);
		} else {
			progressDialog.show();
		}
	}

	/**
	 * The field is nulled even when the dialog is not showing, so the next showProgress builds a
	 * new dialog on the current activity.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	private void unregisterReceiver(Context c) {
		if (c == null) {
			CommonUtils.logDebug("context con is null");
			return;
		}
		if (virtualIdReceiver != null) {
			c.unregisterReceiver(virtualIdReceiver);
			virtualIdReceiver = null;
		}
	}

	private void registerReceiver(Context c) {
		if (c == null) {
			CommonUtils.logDebug("context con is null");
			return;
		}
		virtualIdReceiver = new UniqueReceiver();
		receiverContext = c;
		IntentFilter filter = new IntentFilter();
		// Only the virtual-id return action is filtered; UniqueReceiver handles the reply.
		filter.addAction("com.papayamobile.ACTION_RETURN_VIRTUAL_ID");
		c.registerReceiver(virtualIdReceiver, filter);
	}

	final void sendBroadCast(Context c) {
		if (c == null) {
			CommonUtils.logDebug("context con is null");
			return;
		}
		Intent intent = new Intent("com.papayamobile.ACTION_GET_VIRTUAL_ID");
		intent.putExtra("packageName", c.getPackageName());
		// substring(1) drops the leading "V", so the version is sent as "1.21".
		intent.putExtra("version", "V1.21".substring(1));
		c.sendBroadcast(intent);
	}
}
