/*
 * A banner ImageView that asks a configured URL for a list of promotion entries and then cycles
 * through their images on a timer. startRequest fills "{1}" in Config.bannerUrl with the banner
 * type and parses the "ret" and "data" reply. It passes the entries to setArray, whose thread
 * loads the next image and schedules RefreshTask every Config.bannerRefreshMillis. Images come
 * from the shared FileCache when present and otherwise are downloaded and saved. generateView
 * posts the image to the handler's thread, advances index, sends the show callback and wires the
 * click. Attaching to a window starts the timer and detaching stops it.
 */
package com.jalvedex.cross.promotion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.internal.ActivityHolder;
import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.net.UrlFetcher;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.NetUtils;
import com.jalvedex.cross.utils.PromotionManager;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdView extends ImageView {
	/**
	 * Entries in display order; each is read for "url", "click_url" and "show_cb_url".
	 */
	JSONObject[] ads;
	float roundX = 5f;
	private Timer refreshTimer;
	/**
	 * Starts at -1 so the first getIndex call yields 0.
	 */
	int index = -1;
	Bitmap bitmap = null;
	/**
	 * Static, so every banner instance shares one cache; init fills it lazily.
	 */
	public static FileCache cache;
	private boolean autoFresh = true;
	private int type = CrossPromotionConfig.BANNER_SMALL;
	private Handler handler;
	/**
	 * When true, refreshView only pre-downloads every entry into the cache, and init creates no
	 * handler, so nothing gets displayed.
	 */
	private boolean prepare = false;
	/**
	 * When set, the container of its activity is made visible after the next image is shown, then
	 * cleared.
	 */
	private ActivityHolder holder = null;
	private JSONObject shownAd;

	/**
	 * Stops the timer and recycles the current bitmap; a later refresh decodes a new one.
	 */
	public void destroy() {
		stop();
		if (bitmap!= null && !bitmap.isRecycled()){
			bitmap.recycle();
			System.gc();
			bitmap = null;
		}
	}

	public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		PromotionManager.registerBanner(this);
		init();
		startRequest();
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		PromotionManager.registerBanner(this);
		init();
		startRequest();
	}

	public BannerAdView(Context context, int type, boolean auto,boolean port, boolean pr) {
		super(context);
		if(type != 10)
			PromotionManager.registerBanner(this);

		// Field initializers, including portrait's at the end of the class, run right after
		// super(), so these assignments are not overwritten.
		this.autoFresh  = auto;this.portrait = port;
		this.type = type;prepare = pr;
		init();
		startRequest();
	}

	/**
	 * Leaving prepare mode creates the handler that generateView needs to post images.
	 */
	public void setPrepare(boolean pr){
		this.prepare = pr;
		if(!pr && handler == null)
			handler = new Handler();
	}

	public BannerAdView(Context context, int type, boolean auto) {
		this(context,type,auto,false,false);
	}

	private void init() {
		// Handler() binds to the constructing thread's Looper, so images are set on that thread.
		if(!prepare && handler == null)
			handler = new Handler();
		if (cache == null)
			cache = FileCache.getInstance();
		setBackgroundColor(0);
		setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * If bannerUrl is empty, PromotionManager.init is called and the check repeated once; if it is
	 * still empty no request is made.
	 */
	public void startRequest() {//从server得到广告列表
		if (!CommonUtils.isEmpty(Config.bannerUrl)) {
			banner(type);
		} else {
			PromotionManager.init(Config.APP_ID, Config.packageName);
			if(!CommonUtils.isEmpty(Config.bannerUrl)){
				banner(type);
			}
		}
	}

	public void start(int type) {
		this.type = type;
		// Clears the list and timer before requesting entries for the new type; banner ignores
		// this if a request is already in flight.
		ads = null;stop();
		startRequest();
	}

	public void setRoundX(float roundx) {//控制圆角的设置
		this.roundX = roundx;
	}

	public void setArray(JSONObject[] ads) {//传入广告列表并开始显示
		this.ads = ads;
		start();
	}

	public JSONObject[] getArray() {
		return ads;
	}

	/**
	 * Does nothing without entries; called both by setArray and on attach, and the timer block
	 * below keeps a repeat call from leaving two timers.
	 */
	private void start() {
		if (ads != null && ads.length > 0) {//显示的线程
			new Thread(new Runnable() {
				public void run() {
					refreshView();
					// Cancels any existing timer first so only one refresh timer runs. The first
					// refresh comes after one bannerRefreshMillis period and then repeats at that
					// interval.
					synchronized (BannerAdView.this) {
						stop();
						refreshTimer = new Timer();
						refreshTimer.schedule(new RefreshTask(),Config.bannerRefreshMillis, Config.bannerRefreshMillis);
					}
				}
			}).start();
		}
	}

	public void setAutoFresh(boolean v) {
		autoFresh = v;
	}

	public void setPortrait(boolean v){
		portrait = v;
	}

	/**
	 * Wraps around: with 3 entries, index 2 gives 0.
	 */
	final int getIndex(int index) {
		return (index + 1) % ads.length;
	}

	public void refreshView() {
		if(prepare){
			for(int i=0;i<ads.length;i++)
				downloadFullAD(i);
		}else
			downloadFullAD();
	}

	public void downloadFullAD() {//在线程中读取下一个广告图片，缓存中有则直接使用
		new Thread(){

			public void run() {
				// The entry's "url" is the cache key, while the download adds
				// NetUtils.getUrlParams, so cached images are shared across parameter changes.
				final String key = CommonUtils.optString(ads[getIndex(index)], "url", null);
				String url = key + NetUtils.getUrlParams();
				try {
					if (!cache.exists(key)) {//缓存中没有时从网络下载
						UrlFetcher fetch = new UrlFetcher(NetUtils.toUrl(url));
						fetch.callback = new UrlFetcher.ResponseCallback() {
							public void onSuccess(URLConnection con) {
								try {
									InputStream is = CommonUtils.getInputStream(con);
									byte[] imageBytes = CommonUtils.readBytes(is);
									is.close();
									bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,imageBytes.length);
									generateView(roundX);
									// Only bytes that decoded are cached, so an undecodable image
									// is fetched again next time.
									if (bitmap != null)
										cache.save(key,imageBytes);
								} catch (Exception e) {
									CommonUtils.logError(e,"failed to get image from connection");
								}
							}

							public void onError(int statusCode) {
								CommonUtils.logWarning("BannerAdView image url connection failed statuscode = " + statusCode);
							}
						};
						fetch.run();
					} else {
						// Cache hit: decoded from disk with no network call.
						byte[] imageBytes = cache.load(key);
						bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,imageBytes.length);
						generateView(roundX);
					}
				} catch (Exception e) {
					CommonUtils.logError(e, e.toString());
				}
			}

		}.start();
	}


	/**
	 * Fills the cache for one position without touching bitmap, index or shownAd.
	 */
	public void downloadFullAD(final int position) { //预先把指定位置的广告图片下载到缓存
		new Thread(){

			public void run() {
				final String key = CommonUtils.optString(ads[position], "url", null);
				String url = key + NetUtils.getUrlParams();
				try {
					if (!cache.exists(key)) {
						UrlFetcher fetch = new UrlFetcher(NetUtils.toUrl(url));
						fetch.callback = new UrlFetcher.ResponseCallback() {

							public void onSuccess(URLConnection con) {
								try {
									InputStream is = CommonUtils.getInputStream(con);
									byte[] imageBytes = CommonUtils.readBytes(is);
									is.close();
									cache.save(key,imageBytes);
								} catch (Exception e) {
									CommonUtils.logError(e,"failed to get image from connection");
								}
							}

							public void onError(int statusCode) {
								CommonUtils.logWarning("BannerAdView image url connection failed statuscode = " + statusCode);
							}
						};
						fetch.run();
					}
				} catch (Exception e) {
					CommonUtils.logError(e, e.toString());
				}
			}

		}.start();
	}

	/**
	 * Blocks overlapping list requests in banner; reset in both callbacks.
	 */
	boolean requesting = false;
	public void generateView(float roundX) {
		if (bitmap != null) {
			// Rotation comes before rounding so corners are rounded in the final orientation.
			if(portrait)
				bitmap = CommonUtils.rotateBitmap(bitmap,90);//旋转90度
			bitmap = CommonUtils.roundCorners(bitmap,roundX);
			// Without a handler the image is never set, though index and the callback below still
			// advance.
			if(handler!= null)
				handler.post(new Runnable(){

					public void run() {
						setImageBitmap(bitmap);
						if(holder!= null){
							FullADActivity.getContainer(holder.activity).setVisibility(View.VISIBLE);
							holder = null;
						}
					}
				});//在主线程显示图片
			// downloadFullAD loaded ads[getIndex(index)], so this makes index point at that same
			// entry: from -1, ads[0] is loaded and index becomes 0.
			index = getIndex(index); //切换到下一个广告
			shownAd = ads[index]; //显示的是第几个广告
			// The show callback fires only while the view is actually visible on screen.
			if(isShown())
				NetUtils.sendCallback(CommonUtils.optString(shownAd,"show_cb_url", ""));//通知展示回调地址
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					JSONObject extra = new JSONObject();
					try {
						extra.put("type", type);
					} catch (JSONException e) {
						CommonUtils.logError(e, "failed to add type into json");
					}
					if(CrossPromotion.getClickDelegate() != null)
						CrossPromotion.getClickDelegate().click(extra);
					Intent in = new Intent(Intent.ACTION_VIEW);
					// Reads shownAd at click time, so a click opens whichever entry is currently
					// displayed.
					in.setData(Uri.parse(CommonUtils.optString(shownAd,"click_url", "") + NetUtils.getUrlParams()));
					// With auto refresh off, each click loads the next banner instead of the
					// timer.
					if(autoFresh == false)
						refreshView();
					getContext().startActivity(in);
				}
			});
		} else {
			bitmap = null;
			CommonUtils.logWarning("Bitmap is null!!!");
		}
	}

	/**
	 * Synchronized with the timer creation in start so cancel and replace do not interleave.
	 */
	public synchronized void stop() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	final class RefreshTask extends TimerTask {
		private BannerAdView owner;

		RefreshTask() {
			owner = BannerAdView.this;
		}

		/**
		 * The timer keeps firing when autoFresh is false; it only skips the refresh.
		 */
		public void run() {
			if (autoFresh)
				owner.refreshView();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		start();
	}

	private void banner(final int type) {
		if(requesting)
			return;
		else
			requesting = true;
		new Thread() {
			public void run() {
				// The type number replaces "{1}" in the configured URL.
				String url = Config.bannerUrl.replace("{1}", Integer.toString(type));
				url = url + NetUtils.getUrlParams();
				UrlFetcher fetch = new UrlFetcher(NetUtils.toUrl(url));
				fetch.callback = new UrlFetcher.ResponseCallback() {

					public void onSuccess(URLConnection con) {
						JSONObject json = CommonUtils.parseJsonObject(NetUtils.readContent(con));
						int ret = CommonUtils.optInt(json, "ret", -1);
						JSONArray array = CommonUtils.parseJsonArray(CommonUtils.optString(json, "data", null));
						// Entries are used only when ret is 0; any other value leaves the current
						// list in place.
						if (ret == 0) {
							JSONObject[] jsonsObjects = new JSONObject[array.length()];
							for (int i = 0; i < array.length(); i++) {
								try {
									jsonsObjects[i] = array.getJSONObject(i);
								} catch (JSONException e) {
									CommonUtils.logError(e,"Failed to get a jsonobject from JsonArray");
								}
							}
							setArray(jsonsObjects);//将结果集合传入，进行下一步的处理
						}
						requesting = false;
					}

					public void onError(int statusCode) {
						CommonUtils.logWarning("banner url connection failed statuscode = " + statusCode);
						requesting = false;
					}
				};
				fetch.run();
			}

		}.start();
	}

	public void setDel(ActivityHolder holder) {
		this.holder = holder;
	}

	public void cancelDel() {
		holder = null;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Runs before every draw, re-laying the view to its computed height.
		calculateView();
		super.onDraw(canvas);
	}

		/**
		 * Height comes from the width: a small banner 470 wide gets r = 70; in a 100-high slot top
		 * = 30, so the view keeps its bottom edge. The integer math truncates. Other types keep r
		 * = h and top = 0.
		 */
		private void calculateView() {//按广告类型调整高度并贴底布局
		int w = getWidth();
		float h = getHeight();
		float r = h;
		if (type == CrossPromotionConfig.BANNER_SMALL)
			r = w * 70 / 470;
		else if (type == CrossPromotionConfig.BANNER_MIDDLE)
			r = w * 70 / 790;
		int top = 0;
		if(h > 0)
			top = (int) (h - r);
		layout(getLeft(), getTop() + top, w + getLeft(), (int)(r + getTop()+ top));
	}

	/**
	 * When true, each image is rotated 90 degrees before rounding.
	 */
	private boolean portrait = false;
}
