/*
 * Tests the library's screens under Robolectric: the games panel, the banner, the full-screen ad
 * and its cached preparation, and the dialogs and toasts shown when the server gives nothing. Each
 * test starts CrossPromotion against ServerTestCase's server; when the library asks for a screen,
 * the test takes the recorded intent and builds that activity itself, since Robolectric records
 * startActivity rather than launching. H is the url prefix that expected click and image urls
 * start with.
 */
package com.jalvedex.cross.promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvedex.cross.banner.BorderView;
import com.jalvedex.cross.banner.PromoLayout;
import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.internal.NewPanelActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends ServerTestCase {
	/**
	 * One Back key-down event, reused by every test that presses Back.
	 */
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/**
	 * Depth-first search that returns the first view of the type in child order, or null.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void panelShowsTheGamesOpensAClickedOneAndSlidesOut() throws Exception {
		CrossPromotion promo = new CrossPromotion(app, "app1", "com.example.game", CrossPromotionConfig.AD_ALL);
		Boolean[] finished = panelFinished(promo);
		JSONObject[] clicked = clicks(promo);
		// The panel is only shown after all five game images have loaded and the finished delegate
		// reported true.
		assertTrue(waitFor(finished));
		Activity activity = activity();
		promo.showPanel(activity, CrossPromotionConfig.PANEL_TOP);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewPanelActivity.class.getName(), intent.getComponent().getClassName());
		final NewPanelActivity panel = Robolectric.buildActivity(NewPanelActivity.class, intent).setup().get();
		// The panel screen sends its own request when it opens; the test waits for it before
		// reading the layout.
		waitForRequest("/xpromt/panel");
		PromoLayout layout = find(panel.getWindow().getDecorView(), PromoLayout.class);
		assertNotNull(layout.mainCard.bitmap);
		for (int i = 0; i < 4; i++)
			assertNotNull(layout.smallCards[i].image);
		layout.mainCard.performClick();
		// A click on the main card reports type 21 and opens the first game's click url.
		assertEquals(21, clicked[0].getInt("type"));
		assertEquals(H + "/click/game0?v=1", shadowOf(panel).getNextStartedActivity().getDataString());
		// One second of looper time lets the panel's delayed work run; the second after Back lets
		// it finish before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		panel.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(panel.isFinishing());
		promo.destroy();
	}

	@Test
	public void bannerShowsItsAdsInTurnWithRoundCornersAndOpensTheClickedOne() throws Exception {
		CrossPromotion promo = connect();
		JSONObject[] clicked = clicks(promo);
		Activity activity = activity();
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		shadowOf(Looper.getMainLooper()).idle();
		heldPath = "/xpromt/ads12";
		BannerAdView banner = new BannerAdView(activity, CrossPromotionConfig.BANNER_SMALL, true);
		layout.addView(banner);
		held.countDown();
		waitForRequest("/cb/ad12_0");
		Bitmap shown = ((BitmapDrawable) banner.getDrawable()).getBitmap();
		// The corner pixel is fully transparent and the centre (60, 30) fully opaque, which is
		// what the rounded-corner mask leaves.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals(255, Color.alpha(shown.getPixel(60, 30)));
		promo.setAutoFresh(false);
		banner.performClick();
		// A banner click reports type 12, and the opened url carries the ad name, v=1 and the app
		// id.
		assertEquals(12, clicked[0].getInt("type"));
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(H + "/click/ad12_0?v=1&app_id=app1"));
		// The next ad's callback request is still awaited after the click.
		waitForRequest("/cb/ad12_1");
		promo.destroy();
		// Destroying the promotion also releases the banner's bitmap.
		assertNull(banner.bitmap);
	}

	@Test
	public void fullScreenAdShowsAFramedAdAndEndsOnCloseOrBack() throws Exception {
		CrossPromotion promo = connect();
		final int[] closed = new int[1];
		CrossPromotion.CloseDelegate delegate = new CrossPromotion.CloseDelegate() {
			public void closed() {
				closed[0]++;
			}
		};
		promo.setFullAdClosedDelegate(delegate);
		Activity activity = activity();
		promo.showFullScreenAd(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		FullADActivity full = showFullScreenAd(intent);
		assertNotNull(find(full.getWindow().getDecorView(), BorderView.class));
		assertEquals(1, count("/xpromt/ads10"));
		// Child 1 of the container is the close button; its click finishes the screen and calls
		// the delegate once.
		FullADActivity.getContainer(full).getChildAt(1).performClick();
		assertTrue(full.isFinishing());
		assertEquals(1, closed[0]);
		// Set again before the second ad, as ExampleActivity does before each one, and the count
		// reaching 2 shows the delegate ran again on Back.
		promo.setFullAdClosedDelegate(delegate);
		full = showFullScreenAd(intent);
		full.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(full.isFinishing());
		assertEquals(2, closed[0]);
	}

	/** Starts the screen and waits until it shows the ad and its close button. */
	static FullADActivity showFullScreenAd(Intent intent) throws Exception {
		assertEquals(FullADActivity.class.getName(), intent.getComponent().getClassName());
		final FullADActivity full = Robolectric.buildActivity(FullADActivity.class, intent).setup().get();
		// The screen is ready once its container is visible and the close button has an image.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ImageView close = (ImageView) FullADActivity.getContainer(full).getChildAt(1);
				return FullADActivity.getContainer(full).getVisibility() == View.VISIBLE && close.getDrawable() != null;
			}
		});
		return full;
	}

	@Test
	public void preparedFullScreenAdIsCachedAndShownFromTheCache() throws Exception {
		CrossPromotion promo = connect();
		promo.prepareFullScreenAD(app);
		// Preparing caches three ad images, ad10_0 to ad10_2; the test waits until all three are
		// in FileCache.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < 3; i++)
					if (!FileCache.getInstance().exists(H + "/img/ad10_" + i + ".png?v=1"))
						return false;
				return true;
			}
		});
		BannerAdView prepared = FullADActivity.bannerAd;
		Activity activity = activity();
		promo.showFullScreenAd(activity);
		showFullScreenAd(shadowOf(activity).getNextStartedActivity());
		// Showing reuses the prepared banner instance, and image 0 was downloaded only once.
		assertSame(prepared, FullADActivity.bannerAd);
		assertEquals(1, count("/img/ad10_0.png"));
	}

	@Test
	public void notConnectedFullScreenAdTriesOnceMoreThenAsksToConnect() throws Exception {
		// An init answer with ret 1 leaves the instance unconnected.
		routes.put("/xpromt/init", "{\"ret\":1}".getBytes());
		CrossPromotion promo = new CrossPromotion(app, "app1", "com.example.game", CrossPromotionConfig.AD_ALL);
		waitForRequest("/xpromt/init");
		Activity activity = activity();
		promo.showFullScreenAd(activity);
		// Showing the ad while unconnected first brings up a progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// One more init request goes out before the alert appears, the instance is still not
		// connected, and no screen is started.
		assertEquals(2, count("/xpromt/init"));
		assertFalse(promo.isConnect());
		assertEquals("Connect to internet and enjoy more wonderful FREE games!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void panelWithoutDataSaysSo() throws Exception {
		// Without the games route the panel has no data, so showing it gives a toast and starts
		// nothing.
		routes.remove("/xpromt/games");
		CrossPromotion promo = connect();
		Activity activity = activity();
		promo.showPanel(activity, CrossPromotionConfig.PANEL_TOP);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Can't get the panel data", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void panelImageThatDoesNotDecodeIsNotCachedAndFailsThePanel() throws Exception {
		routes.put("/img/game0.png", "not an image".getBytes());
		CrossPromotion promo = new CrossPromotion(app, "app1", "com.example.game", CrossPromotionConfig.AD_ALL);
		// The undecodable first image makes the panel report false, is not cached, while the
		// second game's image is.
		assertFalse(waitFor(panelFinished(promo)));
		assertFalse(FileCache.getInstance().exists(H + "/img/game0.png?v=1"));
		assertTrue(FileCache.getInstance().exists(H + "/img/game1.png?v=1"));
	}
}
