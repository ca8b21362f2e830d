/*
 * Gives the tests in this package a local HTTP server that records every request and answers from
 * a map of paths to bytes, plus helpers that run the Robolectric main looper while they wait.
 * startServer resets the library's static URLs and caches, then starts the server on a free port.
 * It points the JVM's http.proxyHost and http.proxyPort at that port, so HTTP connections that use
 * those properties reach it whatever host they name. It then fills routes for init, three ad
 * types, games and images. Tests may add or replace routes, hold one path through heldPath and
 * held, and check traffic with count or waitForRequest.
 */
package com.jalvedex.cross.promotion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.utils.PanelImageLoader;
import com.jalvedex.cross.utils.PromotionManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a small promotion server on this machine, reached through the JVM's proxy settings, and
 * clears the library's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	/**
	 * Every URL in the fake answers starts with H, so the library's follow-up requests also go out
	 * through the proxy to this server.
	 */
	static final String H = Config.HOST;
	HttpServer server;
	/** path to body; a missing path answers 404 */
	final Map<String, byte[]> routes = new ConcurrentHashMap<String, byte[]>();
	/** path?query of every request, in order */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	/** a request for this path waits until the latch opens */
	volatile String heldPath = null;
	/**
	 * The latch starts at 1 and nothing here counts it down, so a held request waits the full ten
	 * seconds unless the test opens the latch.
	 */
	final CountDownLatch held = new CountDownLatch(1);
	Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These statics outlive a single test, so without this reset a test would start with URLs
		// and caches left by an earlier test's init answer.
		Config.bannerUrl = Config.gamesUrl = Config.reportUrl = Config.panelUrl = Config.uniqueIdUrl = null;
		Config.pointUrl = Config.consumeUrl = "";
		// setStatic finds these fields by name, so renaming either one makes every test fail here
		// with NoSuchFieldException.
		setStatic(FileCache.class, "cache", null);
		setStatic(PanelImageLoader.class, "instance", null);
		BannerAdView.cache = null;
		FullADActivity.bannerAd = null;
		FullADActivity.setCloseDelegate(null);
		// Port 0 lets the system choose a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getRawQuery();
				// The raw, still-encoded query is recorded, so prefixes given to count must match
				// the encoded text, for example "/xpromt/consume?price=5".
				requests.add(query == null ? path : path + "?" + query);
				try {
					// The request is recorded before the hold, so a test can see a held request in
					// requests while it is still unanswered.
					if (path.equals(heldPath))
						held.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				byte[] body = routes.get(path);
				// For an unknown path, -1 sends the 404 with no body; otherwise the length is
				// fixed to the body's size.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
				exchange.close();
			}
		});
		// A thread pool lets a held request wait without blocking the others; with no executor,
		// handlers would run one at a time on the server's own thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// These are set only after start because the port is not known before then; they stay set
		// for the whole JVM, and the next test overwrites them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The routes below serve /xpromt/ads10 to /xpromt/ads12, which is the path a banner URL
		// reaches when its {1} is replaced by 10, 11 or 12.
		routes.put("/xpromt/init", ("{\"ret\":0,\"banner_url\":\"" + H + "/xpromt/ads{1}?v=1\",\"games_url\":\"" + H
				+ "/xpromt/games\",\"point_url\":\"" + H + "/xpromt/points\",\"consume_url\":\"" + H
				+ "/xpromt/consume?price={1}\",\"report_url\":\"" + H + "/xpromt/report\",\"panel_url\":\"" + H
				+ "/xpromt/panel\",\"unique_id_url\":\"" + H + "/xpromt/uid\",\"refresh\":60000}").getBytes());
		// Each of the three lists also registers its images, such as /img/ad10_0.png to
		// /img/ad10_2.png.
		for (int type = 10; type <= 12; type++)
			routes.put("/xpromt/ads" + type, list("ad" + type + "_", 3).getBytes());
		routes.put("/xpromt/games", list("game", 5).getBytes());
		// These fixed image paths are served as 60 by 30 PNGs.
		for (String name : new String[] {"closeBanner.png", "closeBtn2.png", "slogan.png", "14K-STAR.jpg", "24K-STAR.jpg"})
			routes.put("/images/xpromt/images/" + name, png(60, 30));
	}

	@After
	public void stopServer() {
		PromotionManager.destroyBanners();
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** a list answer of n items, each with its image, click and show urls */
	String list(String prefix, int n) {
		StringBuilder data = new StringBuilder("{\"ret\":0,\"data\":[");
		for (int i = 0; i < n; i++) {
			String name = prefix + i;
			// Building a list also registers its images. For example, list("game", 2) adds
			// /img/game0.png and /img/game1.png. The item URLs end in ?v=1, but the handler
			// matches on the path only.
			routes.put("/img/" + name + ".png", png(120, 60));
			data.append(i == 0 ? "" : ",").append("{\"url\":\"" + H + "/img/" + name + ".png?v=1\",\"click_url\":\"" + H
					+ "/click/" + name + "?v=1\",\"show_cb_url\":\"" + H + "/cb/" + name + "\",\"name\":\"" + name
					+ "\",\"desc\":\"about " + name + "\"}");
		}
		return data.append("]}").toString();
	}

	/**
	 * Returns a width-by-height image filled with one opaque color and encoded as PNG; the quality
	 * of 100 has no effect on PNG output.
	 */
	static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// The receiver is null because the field is static.
		field.set(null, value);
	}

	/** Connects as an app does and waits until the virtual-id request is broadcast. */
	CrossPromotion connect() throws Exception {
		// The wait ends once any broadcast intent has been sent, not one with a particular action.
		CrossPromotion promo = new CrossPromotion(app, "app1", "com.example.game", CrossPromotionConfig.AD_ALL);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(app).getBroadcastIntents().isEmpty();
			}
		});
		return promo;
	}

	/** what the panel's finished delegate hears, in slot 0 */
	static Boolean[] panelFinished(CrossPromotion promo) {
		// A one-element array lets the anonymous delegate store the result; the slot stays null
		// until the delegate is called.
		final Boolean[] finished = new Boolean[1];
		promo.setPanelFinishedDel(new CrossPromotion.PanelFinishedDelegate() {
			public void finished(boolean result) {
				finished[0] = result;
			}
		});
		return finished;
	}

	/** the last click the click delegate hears, in slot 0 */
	static JSONObject[] clicks(CrossPromotion promo) {
		final JSONObject[] clicked = new JSONObject[1];
		promo.setClickDelegate(new CrossPromotion.ClickDelegate() {
			public void click(JSONObject clickInfo) {
				// Each new click replaces the previous one, so only the latest click is kept.
				clicked[0] = clickInfo;
			}
		});
		return clicked;
	}

	/** waits until slot 0 is filled and gives it */
	static <T> T waitFor(final T[] slot) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// If the slot is never filled, the wait fails after ten seconds.
				return slot[0] != null;
			}
		});
		return slot[0];
	}

	int count(String prefix) {
		int n = 0;
		// Iterating the CopyOnWriteArrayList works on a snapshot, so server threads can keep
		// adding requests during the count.
		for (String request : requests)
			if (request.startsWith(prefix))
				n++;
		return n;
	}

	void waitForRequest(final String prefix) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(prefix) > 0;
			}
		});
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// fail throws AssertionError, which ends the loop.
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Idling runs the tasks posted to the main thread, and the sleep gives the server and
			// background threads time to make progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// After the condition holds, main-thread tasks posted by the step that satisfied it are
		// also run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Activity activity() {
		// setup takes a plain Activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}
}
