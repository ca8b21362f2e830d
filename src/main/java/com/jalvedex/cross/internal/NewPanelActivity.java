/*
 * Shows a promotional panel activity. onCreate reads launch extras, locks orientation, sizes the
 * header, gallery and footer from the display metrics, builds a RelativeLayout tree and slides it
 * in. It relies on PanelImageLoader already holding JSON entries and bitmaps; with no entries it
 * shows a toast and finishes. Two more images, the close icon and the footer image, load on
 * background threads through loadImage into the shared bitmaps array and are applied on the UI
 * thread through handler. The animating flag, true during slide-in and slide-out, makes touch, key
 * and close-button input be ignored; dismiss slides the panel out and finishes.
 */
package com.jalvedex.cross.internal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvedex.cross.banner.LabelView;
import com.jalvedex.cross.banner.PromoLayout;
import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.net.UrlFetcher;
import com.jalvedex.cross.promotion.CrossPromotionConfig;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.NetUtils;
import com.jalvedex.cross.utils.PanelImageLoader;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URLConnection;

public class NewPanelActivity extends Activity{
	private RelativeLayout mainLayout = null;/* 主布局 */
	private PromoLayout galleryView = null;/* 画廊 */
	private LabelView headerView = null;/* 标题布局 */
	ImageView bottomImage = null;/* 底部背景图 */
	ImageView closeButton = null;/* 关闭图片 */
	private RelativeLayout bottomLayout = null;/* 布局 */
	/**
	 * Defaults only; onCreate replaces both with the display metrics.
	 */
	private float screenWidth = 480;/* 屏幕宽度 */
	private float screenHeight = 800f;/* 屏幕高度 */
	private int headerHeight = 58;/* 标题布局高度 */
	private int footerHeight = 70;/* 底部背景图高度 */
	private int topMargin =16;/* 画廊距顶部边距 */
	private int leftMargin = 16;/* 画廊距左边边距 */
	private float contentWidth ;/* 画廊宽度 */
	private float contentHeight;/* 画廊总高度 */
	private int closeButtonSize =58;/* 关闭按钮大小 */
	private int closeIconSize =25;/* 关闭按钮上的关闭的图标大小(叉) */
	/**
	 * 0 slides the panel in from the top and out upward; any other value uses the bottom.
	 */
	private int showType =0;/* 显示类型上下方向 */
	private int type = CrossPromotionConfig.PANEL_PORTRAIT;/* 左右还是上下 */
	private float imageScale = 1;/* 图片缩放比率 */
	private float layoutScale = 1;/* 布局比率 */
	/**
	 * Added twice to the portrait design width 448 and design height 655, so both grow by 10 at
	 * the default value.
	 */
	public static int padding = 5;/* 画廊内边距 */
	Handler handler;/* 句柄 */
	private int titleBarHeight;/* 标题栏高度 */
	private boolean fullScreen = true;/* 是否全屏 */
	/**
	 * Index 0 is the close icon, index 1 the footer image; filled by loadImage threads and read on
	 * the UI thread.
	 */
	Bitmap[] bitmaps = null;/* 图片，数组分别为关闭图标，底部背景图片 */
	boolean animating = false;/* 是否动画 */
	
	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any view exists so input is ignored until the slide-in animation ends.
		animating = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key reads as 0 or false, so extras without "isFull" turn full-screen off;
			// with no extras at all the field defaults stay.
			showType = extras.getInt("showType");
			fullScreen = extras.getBoolean("isFull");
			type = extras.getInt("type");
			titleBarHeight = extras.getInt("titlebar");
		}
		handler = new Handler();
		String starImage;
		if (type == CrossPromotionConfig.PANEL_PORTRAIT) {
			starImage = "/images/xpromt/images/14K-STAR.jpg";
		} else {
			starImage = "/images/xpromt/images/24K-STAR.jpg";
		}
		// Asks the shared loader for one of two star image paths, chosen by the panel type.
		PanelImageLoader.getInstance().loadImage(starImage);
		// Must come before setContentView, which happens at the end of this method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		if (type == CrossPromotionConfig.PANEL_PORTRAIT) { // 上下
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
		}
		
		if (fullScreen) { // 全屏
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
		}
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;

		// Outside full-screen the title bar height passed by the caller is removed from the usable
		// height.
		if (!fullScreen){ // 去掉标题栏的高度
			screenHeight = screenHeight - titleBarHeight;
		}
        
		JSONObject[] array = PanelImageLoader.getInstance().getArray();
		// Returns before any layout is built, so nothing below runs when the loader has no
		// entries.
		if (array==null || array.length<=0){/* 获取图片失败 */
			CommonUtils.showToast(this, "Network connection failed.");
			finish();
			return;
		}
		bitmaps = new Bitmap[2];/* 初始化缓存 */
		// The branch follows the current configuration orientation, not the type extra.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){/* 横屏 */
			// Landscape sizes scale from a 480-pixel-high design; on an 800x480 screen layoutScale
			// is 1, the gallery is 722x391 and the header 61.
			layoutScale = screenHeight/480;
			headerHeight =  (int) (61*layoutScale);/* 标题布局高度 */						
			footerHeight = (int) (20*layoutScale);/* 底部背景图高度 */
			contentHeight = 391*layoutScale ;/* 画廊总高度 */
			contentWidth = (contentHeight*722)/391;/* 画廊宽度 */
			imageScale = screenHeight/480;
			// If the 722:391 gallery is wider than the screen it is refitted to width; on 854x600,
			// height 488.75 gives width 902.5, so width becomes 722*854/800 and height keeps the
			// ratio.
			if(contentWidth>screenWidth){
				contentWidth = (float) (722 *screenWidth/800f);
				contentHeight = (contentWidth*391)/722;
				// Uses topMargin before it is recomputed below, so this is the field's earlier
				// value.
				footerHeight = (int) (screenHeight - headerHeight-topMargin-contentHeight);/* 底部背景图高度 */
				imageScale = screenWidth/800;
			}
			// Centres the gallery; on 800x480, left is (800-722)/2 = 39 and top is (480-391-61)/2
			// = 14.
			leftMargin = (int) ((screenWidth-contentWidth)/2);
			topMargin = (int) ((screenHeight-contentHeight-headerHeight)/2);
			closeButtonSize = (int) (58*layoutScale);/* 关闭按钮大小 */
			closeIconSize = (int) (25*layoutScale);/* 关闭按钮上的关闭的图标大小(叉) */
		}else{/* 竖屏 */
			// Portrait sizes scale from a 480-pixel-wide design; on 480x800 the gallery is 458
			// wide and 458*655/448 ≈ 669.6 high.
			layoutScale = screenWidth/480;
			headerHeight =  (int) (58*layoutScale);/* 标题布局高度 */
			topMargin = (int) (16*layoutScale);/* 画廊距顶部边距 */
			contentWidth =(( 448 +(2*padding))*screenWidth)/480;/* 画廊宽度 */
			contentHeight = contentWidth*655/448;/* 画廊总高度 */
			imageScale = screenWidth/480;
			// On 480x800 the total is 669.6+58+16 = 743.6, which fits; taller totals switch to
			// fitting the 655:448 gallery to the height instead.
			if((contentHeight+headerHeight+topMargin)>screenHeight){
				contentHeight = (float) ((655 + (2*padding))*screenHeight/800f);
				contentWidth = (contentHeight*448)/655;
				imageScale = screenHeight/800;
			}
			// Same formulas as above, so these values do not change.
			headerHeight = (int) (58*layoutScale);/* 标题布局高度 */
			topMargin = (int) (16*layoutScale);/* 画廊距顶部边距 */
			leftMargin = (int) ((screenWidth-contentWidth)/2);
			// The footer takes whatever height is left; on 480x800 that is 800-58-669.6-16 ≈ 56.
			footerHeight = (int) (screenHeight - headerHeight -contentHeight-topMargin);/* 底部背景图高度 */
			
			closeButtonSize = (int) (58*layoutScale);/* 关闭按钮大小 */
			closeIconSize = (int) (25*layoutScale);/* 关闭按钮上的关闭的图标大小(叉) */
			
		}
        // Created before loadImage starts so a loader thread for index 0 always has a view to
        // update.
        if (closeButton==null){
            closeButton = new ImageView(this); // 关闭按钮
        }
        /* 异步加载位图 */
		loadImage("/images/xpromt/images/closeBtn2.png",0);
		loadImage("/images/xpromt/images/slogan.png",1);
		final NewPanelActivity activity = this;
		mainLayout = new RelativeLayout(activity);// 主布局
		mainLayout.setBackgroundColor(0xff061130);/* 背景色 */
		Animation travelAnimation;
		// Starts one screen height above (or below) its final place and moves to 0 in 500 ms.
		if(showType==0){/* 从上到下的动画 */
			travelAnimation = new TranslateAnimation(0, 0, -screenHeight,0);
		}else{/* 从底到顶的动画 */
			travelAnimation = new TranslateAnimation(0, 0, screenHeight,0);
		}
        travelAnimation.setDuration(500);
        travelAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
			}
		});
		/* 添加标题 */
        headerView = new LabelView(activity,imageScale);
        // Id 1 is what the bottom layout's BELOW rule refers to.
        headerView.setId(1);
        RelativeLayout.LayoutParams headerViewlayoutParams =  new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, headerHeight);
        headerViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mainLayout.addView(headerView, headerViewlayoutParams);
		bottomLayout = new RelativeLayout(activity);// 底部背景分布局
		bottomLayout.setBackgroundColor(0xff061130);/* 深蓝色 */
		// Reads index 5 of the loader's bitmaps, so that array needs at least six entries.
		Drawable promoBgn = new BitmapDrawable(PanelImageLoader.getInstance().getBitmaps()[5]);
		bottomLayout.setBackgroundDrawable(promoBgn);
		RelativeLayout.LayoutParams bottomLayoutlayoutParams =  new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		bottomLayoutlayoutParams.addRule(RelativeLayout.BELOW,1);
		mainLayout.addView(bottomLayout, bottomLayoutlayoutParams);
		if(closeButton==null)
			closeButton = new ImageView(activity);
		// bitmaps is never null here; index 0 may still be null, and the loader thread sets the
		// image when it arrives.
		if(bitmaps!=null)
			closeButton.setImageBitmap(bitmaps[0]);
		RelativeLayout closeButtonLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams closeIconParams =  new RelativeLayout.LayoutParams(closeIconSize, closeIconSize);
		closeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		closeButtonLayout.addView(closeButton,closeIconParams);/* 添加关闭按钮 */
		closeButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!animating)
					dismiss(); // 关闭按钮
			}
		});
		RelativeLayout.LayoutParams closeButtonlayoutParams =  new RelativeLayout.LayoutParams(closeButtonSize,closeButtonSize);
		closeButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    mainLayout.addView(closeButtonLayout,closeButtonlayoutParams);
		galleryView = new PromoLayout(activity,type, PanelImageLoader.getInstance().getArray(),PanelImageLoader.getInstance().getBitmaps(),imageScale);
		RelativeLayout.LayoutParams galleryViewlayoutParams =  new RelativeLayout.LayoutParams((int)contentWidth, (int)contentHeight);
		galleryViewlayoutParams.leftMargin = leftMargin;
		galleryViewlayoutParams.topMargin = topMargin;
		bottomLayout.addView(galleryView,galleryViewlayoutParams);
		bottomImage = new ImageView(activity);
		// May still be null; the loader thread posts the image once decoded, which runs after
		// onCreate returns, when this view exists.
		bottomImage.setImageBitmap(bitmaps[1]);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)contentWidth, (int) footerHeight);
		layoutParams.leftMargin = leftMargin;
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomImage.setLayoutParams(layoutParams);
		// In landscape the footer image is still added but hidden.
		if(type==CrossPromotionConfig.PANEL_LANDSCAPE/*左右滚动*/){
			bottomImage.setVisibility(View.GONE);
		}
		bottomLayout.addView(bottomImage,layoutParams);
		
		RelativeLayout.LayoutParams mainLayout_params =  new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		activity.setContentView(mainLayout, mainLayout_params);
		mainLayout.startAnimation(travelAnimation);
		// Reports the panel display only when a panel URL has been configured.
		if (!CommonUtils.isEmpty(Config.panelUrl))
			NetUtils.sendCallback(Config.panelUrl);
	}

	/**
	 * Loads one image on a new thread: a FileCache hit decodes the stored bytes; a miss fetches
	 * Config.HOST plus path, decodes it and saves the bytes. Either way the bitmap goes into
	 * bitmaps[index] and is posted to the UI thread, index 0 to the close button and any other
	 * index to the footer image. Read or decode failures in the fetch path are logged.
	 */
	private void loadImage(final String path,final int index) {/* 加载图片 */
		final FileCache cache = FileCache.getInstance();
		new Thread(){/* 开始线程 */
			public void run() {					
				if(!cache.exists(path)){
					final UrlFetcher fetcher = new UrlFetcher(NetUtils.toUrl(Config.HOST+path));
					fetcher.callback = new UrlFetcher.ResponseCallback() {
						@Override
						public void onSuccess(URLConnection connection) {
							try {
							    InputStream is = CommonUtils.getInputStream(connection);
					            byte[] bitmapByte = CommonUtils.readBytes(is);
					            is.close();					            
					            bitmaps[index] =  BitmapFactory.decodeByteArray(bitmapByte, 0,bitmapByte.length);
					            // Views may only be changed on the UI thread; handler was created
					            // there in onCreate.
					            handler.post(new Runnable(){
												public void run() {
													if(index == 0){
							    					closeButton.setImageBitmap(bitmaps[index]);
							    					}else{
							    						bottomImage.setImageBitmap(bitmaps[index]);
							    					}
												}
								});
					            // Only bytes that decoded into a bitmap are cached, so an
					            // undecodable download is not stored.
					            if (bitmaps[index]!=null)
					            	cache.save(path, bitmapByte);
							} catch (Exception e) {
								CommonUtils.logError(e, "write image to file failed!");
							}
						}
						@Override
						public void onError(int statusCode) {
							CommonUtils.logInfo("Panel close image url connection failed statuscode = " + statusCode);
						}
					};
					// Called directly, so the fetch and its callback run on this worker thread.
					fetcher.run();
				}else{
					byte[] bitmapByte = cache.load(path);
			        bitmaps[index] =  BitmapFactory.decodeByteArray(bitmapByte, 0,bitmapByte.length);
			        handler.post(new Runnable(){
				            public void run() {
				            	if(index == 0){
			    					closeButton.setImageBitmap(bitmaps[index]);
			    				}else{
			    					bottomImage.setImageBitmap(bitmaps[index]);
			    				}
				            }});
				}
			};
		}.start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation!=Configuration.ORIENTATION_LANDSCAPE) {
			getResources().getConfiguration();
		}
	}
	/**
	 * Slides the layout out by screenHeight+8 in the direction matching showType; when the 500 ms
	 * animation ends it clears the views and finishes.
	 */
	final void dismiss() { // 退出动画
		Animation travelAnimation = null;
		if(showType==0){
			travelAnimation = new TranslateAnimation(0, 0, 0, -screenHeight-8);
		}else{
			travelAnimation = new TranslateAnimation(0, 0, 0, screenHeight+8);
		}
        travelAnimation.setDuration(500);
        travelAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				animating = true;
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				bottomLayout.removeAllViews();
				mainLayout.removeAllViews();
				finish();
				animating = false;
			}
		});
        mainLayout.startAnimation(travelAnimation);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed, not passed on, while the panel is sliding.
		if (this.animating) {
			// 正在动画中，则屏蔽事件
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 检测到back按钮
		if (this.animating) {
			// 正在动画中，则屏蔽事件
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.dismiss();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
