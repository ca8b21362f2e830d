/*
 * Shows a BannerAdView over a translucent full-window mask, with a border frame and a close
 * button. `onCreate` reads the `isFull`/`isPortrait` extras and locks the orientation. It sizes
 * the ad from the longer screen side, and either reuses the static `bannerAd` prepared earlier or
 * makes a new one. It then lays out the ad (id 1), the close button anchored to the ad, and the
 * border. A background thread, CloseImageLoader, gets the close icon from FileCache or the network
 * and posts it to the UI thread through `handler`. The close button and the back key both call
 * `close()`. That method destroys the ad, clears the static field, finishes the activity and calls
 * the close delegate once.
 */
package com.jalvedex.cross.internal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvedex.cross.banner.BorderView;
import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.net.UrlFetcher;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.NetUtils;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * FullADActivity to display full-screen banner ad
 *
 */
public class FullADActivity extends Activity {
    /**
     * Set by prepareFullScreenAD for the next launch to reuse and reconfigure; close() clears it.
     */
    public static BannerAdView bannerAd = null;

    /** 关闭按钮 */
    private ImageView closeButton = null;
    /** activity显示的容器 */
    private RelativeLayout container = null;
    /** banner图片的外边框 */
    private BorderView borderView;

    /** 关闭按钮的大小 */
    private int closeSize = 26;

    /**
     * Placeholders; `onCreate` overwrites them from the display, and afterwards `screenWidth` is
     * always the longer side.
     */
    private float screenWidth = 480;
    private float screenHeight = 800;
    private float adWidth = 750;
    private float adHeight = 450;
    /**
     * Half the space left over on each axis, which centres the ad.
     */
    private float adOffsetX;
    private float adOffsetY;
    /** banner图片外边框的宽度 */
    private int borderWidth = 6;

    /** handler for ui thread operations */
    Handler handler;

    /** close delegate */
    private static CrossPromotion.CloseDelegate closeDelegate = null;

    /** 页面横竖方向 */
    private boolean portrait = false;
    /** 关闭图标是否旋转 */
    private boolean rotated = false;

    /**
     * Built in `onCreate`; in portrait, width and height are swapped.
     */
    private RelativeLayout.LayoutParams adLayout;
    private RelativeLayout.LayoutParams closeLayout;
    private RelativeLayout.LayoutParams borderLayout;
    /**
     * Written by the loader thread and read on the UI thread. `showCloseImage` replaces it with
     * the rotated copy.
     */
    Bitmap closeBitmap = null;

    /**
     * 关闭按钮点击事件实现类
     *
     */
    private static final class CloseButtonListener implements View.OnClickListener {
        /**
         * Holds the activity explicitly because the class is static and has no outer instance.
         */
        private FullADActivity activity;

        public CloseButtonListener(FullADActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.close();
        }

    }

    /**
     * `fetcher.run()` is called directly, so the download and the cache write both happen on this
     * thread.
     */
    private static final class CloseImageLoader extends Thread {
        final FullADActivity activity;

        public CloseImageLoader(FullADActivity activity) {
            super();
            this.activity = activity;
        }

        public void run() {
            final FileCache cache = FileCache.getInstance();
            // The cache key is the same path that is added to the host for the download.
            boolean exists = cache.exists("/images/xpromt/images/closeBanner.png");
            if (!exists) {
                final UrlFetcher fetcher = new UrlFetcher(NetUtils.toUrl(Config.HOST + "/images/xpromt/images/closeBanner.png"));
                fetcher.callback = new UrlFetcher.ResponseCallback() {
                    
                    @Override
                    public void onSuccess(URLConnection response) {
                        try {
                            final InputStream stream = CommonUtils.getInputStream(response);
                            final byte[] bytes = CommonUtils.readBytes(stream);
                            // The stream is closed once all its bytes are read, before decoding.
                            stream.close();
                            // `decodeByteArray` returns null for bytes it cannot decode;
                            // `showCloseImage` then does nothing.
                            activity.closeBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            // View changes must happen on the UI thread, so the result is posted
                            // to `handler`, which `onCreate` creates before starting this thread.
                            activity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showCloseImage(activity.closeBitmap);
                                }
                            });
                            // Only bytes that decoded to a bitmap are saved, so a bad download is
                            // never cached.
                            if (activity.closeBitmap != null) {
                                // save to cache
                                cache.save("/images/xpromt/images/closeBanner.png", bytes);
                            }
                        } catch (final Exception e) {
                            CommonUtils.logError(e, "write image to file failed!");
                        }
                    }

                    @Override
                    public void onError(int statusCode) {
                        // On failure the close button keeps its size and listener but shows no
                        // image.
                        CommonUtils.logWarning("FullAD close image url connection failed statuscode = " + statusCode);
                    }
                    
                };
                fetcher.run();
            } else {
                // Cache hit: decodes the saved bytes directly, with no network request.
                final byte[] bytes = cache.load("/images/xpromt/images/closeBanner.png");
                activity.closeBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.showCloseImage(activity.closeBitmap);
                    }
                });
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        final Bundle extras = getIntent().getExtras();
        // With no extras the screen is full and in landscape, since `portrait` stays false.
        boolean fullScreen = true;
        if (extras != null) {
            // `getBoolean` returns false for a missing key, so extras without `isFull` turn
            // fullscreen off.
            fullScreen = extras.getBoolean("isFull");
            portrait = extras.getBoolean("isPortrait");
        }
        if (portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // A window feature must be requested before `setContentView`, which is called last in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A transparent window lets the translucent mask show what is underneath.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // keep the longer side as screenWidth
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Swaps the values so the sizing below works in landscape terms whatever the current
        // orientation.
        if (screenWidth < screenHeight) {
            final float temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        // 根据屏幕宽度来计算广告的大小和位置
        adWidth = screenWidth * 750 / 854;
        adHeight = adWidth * 450 / 750;
        adOffsetX = (screenWidth - adWidth) / 2;
        adOffsetY = (screenHeight - adHeight) / 2;

        // activity的主容器
        container = new RelativeLayout(this);
        // A prepared ad is reset to auto-refresh with prepare mode off; otherwise a new one is
        // built for the current orientation.
        if (bannerAd == null) {
            bannerAd = new BannerAdView(this, 10, true, portrait, false);
        } else {
            bannerAd.setPortrait(portrait);
            bannerAd.setAutoFresh(true);
            bannerAd.setPrepare(false);
        }
        bannerAd.setRoundX(20);

        // define UI elements
        closeButton = new ImageView(this);
        borderView = new BorderView(this, borderWidth);

        // load close button image
        new CloseImageLoader(this).start();

        // The container starts hidden; `getContainer` gives other code access to it.
        container.setVisibility(RelativeLayout.INVISIBLE);
        // Translucent black mask over the whole window.
        container.setBackgroundColor(0x33000000);
        if (!portrait) {
            adLayout = new RelativeLayout.LayoutParams((int) adWidth, (int) adHeight);
            closeLayout = new RelativeLayout.LayoutParams(CommonUtils.dipToPx(this, closeSize + 20), CommonUtils.dipToPx(this,
                    closeSize + 20));
            // Both rules point to id 1, which is given to `bannerAd` below, so the button sits at
            // the ad's top-right corner.
            closeLayout.addRule(RelativeLayout.ALIGN_TOP, 1);
            closeLayout.addRule(RelativeLayout.ALIGN_RIGHT, 1);
            // Raw pixel margins, unlike the dip-converted button size.
            closeLayout.topMargin = 5;
            closeLayout.rightMargin = 5;
            // 14 px larger than the ad; the margins set below move it 7 px up and left, leaving a
            // 7 px frame on each side.
            borderLayout = new RelativeLayout.LayoutParams((int) adWidth + 14, (int) adHeight + 14);
            adLayout.leftMargin = (int) adOffsetX;
            adLayout.topMargin = (int) adOffsetY;
        } else {
            // `screenWidth` holds the longer side, so portrait swaps the dimensions and offsets.
            // The button moves to the bottom-right.
            adLayout = new RelativeLayout.LayoutParams((int) adHeight, (int) adWidth);
            closeLayout = new RelativeLayout.LayoutParams(CommonUtils.dipToPx(this, closeSize + 20), CommonUtils.dipToPx(this,
                    closeSize + 20));
            closeLayout.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
            closeLayout.addRule(RelativeLayout.ALIGN_RIGHT, 1);
            closeLayout.bottomMargin = 5;
            closeLayout.rightMargin = 5;
            borderLayout = new RelativeLayout.LayoutParams((int) adHeight + 14, (int) adWidth + 14);
            adLayout.leftMargin = (int) adOffsetY;
            adLayout.topMargin = (int) adOffsetX;
        }
        // Must match the anchor id 1 used in the close button's layout rules.
        bannerAd.setId(1);
        container.addView(bannerAd, adLayout);
        // The loader may already have set `closeBitmap`, and the posted call also runs later. The
        // `rotated` flag stops the second call from rotating again.
        if (closeBitmap != null) {
            showCloseImage(closeBitmap);
        }
        closeButton.setOnClickListener(new CloseButtonListener(this));
        closeButton.setScaleType(ImageView.ScaleType.CENTER);

        // Children are drawn in the order added, so the border added next is drawn over the ad and
        // the close button.
        container.addView(closeButton, closeLayout);

        borderLayout.leftMargin = adLayout.leftMargin - 7;
        borderLayout.topMargin = adLayout.topMargin - 7;
        container.addView(borderView, borderLayout);

        // Gives the ad view a reference to this activity.
        bannerAd.setDel(new ActivityHolder(this));

        setContentView(container);
    }

    /** close activity(with mask view) */
    final void close() {
        if (container != null) {
            container.removeAllViews();
        }
        if (bannerAd != null)
            bannerAd.destroy();
        // Clearing the static field makes the next launch build a fresh BannerAdView.
        bannerAd = null;
        finish();
        // The delegate is static and fires once: it is cleared after the call, so another
        // `close()` does not notify again.
        if (closeDelegate != null) {
            closeDelegate.closed();
            closeDelegate = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through `close()` so the ad is destroyed and the delegate told, not
        // just a plain finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showCloseImage(Bitmap bitmap) {
        if (closeButton != null && bitmap != null) {
            // `rotated` records whether `closeBitmap` holds the 90° copy. Rotation happens only
            // when that disagrees with the orientation, so repeated calls with the stored bitmap
            // leave it as it is.
            if (portrait && !rotated) {
                bitmap = CommonUtils.rotateBitmap(bitmap, 90);
                rotated = true;
            } else if (!portrait && rotated) {
                bitmap = CommonUtils.rotateBitmap(bitmap, -90);
                rotated = false;
            }
            closeBitmap = bitmap;
            closeButton.setImageBitmap(bitmap);
        }
    }

    /**
     * set close delegate
     */
    public static void setCloseDelegate(CrossPromotion.CloseDelegate closeDelegate) {
        // Stays set across activity instances until a `close()` uses it.
        FullADActivity.closeDelegate = closeDelegate;
    }

    public static RelativeLayout getContainer(FullADActivity activity) {
        return activity.container;
    }
}
