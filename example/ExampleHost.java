/*
 * The host's part of the example, with Robolectric as the Android device: it starts the
 * promotion server's stand-in, runs ExampleActivity, presses each button as a user would, opens
 * the screens they start, and prints what came back. Run: mvn -B -q test -Dtest=ExampleHost
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.jalvedex.cross.banner.PromoButton;
import com.jalvedex.cross.banner.PromoLayout;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.promotion.BannerAdView;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	/**
	 * Fixed once, when the class loads, at two minutes later; every idle call checks it, so a step
	 * that never finishes fails the run instead of looping forever.
	 */
	static final long DEADLINE = System.currentTimeMillis() + 120000;
	ExampleActivity app;
	int printed = 0;

	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port; the proxy properties then send the library's
		// plain HTTP requests, whatever their host, to this local server.
		HttpServer server = PromoServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// setup drives the activity through create, start and resume, so onCreate has built the
		// CrossPromotion and the layout by the time it returns.
		app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitFor("panel images loaded");
		BannerAdView banner = find(app.getWindow().getDecorView(), BannerAdView.class, null);
		// The banner's image is set through the main looper, so that looper is run until a
		// drawable appears.
		while (banner.getDrawable() == null)
			idle();
		System.out.println("host: the banner shows an ad " + size(banner));

		press("Points");
		waitFor("points: ");
		press("Spend 10 points");
		waitFor("spend 10 points: ");

		press("Full screen ad");
		// Under Robolectric the press only records the intent; the screen is built here from the
		// intent that started returns.
		FullADActivity full = Robolectric.buildActivity(FullADActivity.class, started(app)).setup().get();
		ViewGroup container = FullADActivity.getContainer(full);
		// Child 0 is read as the ad and child 1 as its close button, the same order ScreensTest
		// uses.
		ImageView ad = (ImageView) container.getChildAt(0);
		ImageView close = (ImageView) container.getChildAt(1);
		while (container.getVisibility() != View.VISIBLE || close.getDrawable() == null)
			idle();
		System.out.println("host: the full-screen ad opened, ad " + size(ad) + ", close button " + size(close));
		// A click on the ad starts a link, which started prints and takes off the queue.
		ad.performClick();
		started(full);
		System.out.println("host: pressing the close button");
		close.performClick();
		waitFor("full-screen ad closed");

		press("More games");
		NewPanelActivity panel = Robolectric.buildActivity(NewPanelActivity.class, started(app)).setup().get();
		PromoLayout games = find(panel.getWindow().getDecorView(), PromoLayout.class, null);
		System.out.println("host: the panel opened, main card " + games.mainCard.bitmap.getWidth() + "x"
				+ games.mainCard.bitmap.getHeight());
		for (PromoButton card : games.smallCards)
			System.out.println("host:   small card " + card.image.getWidth() + "x" + card.image.getHeight());
		games.smallCards[0].performClick();
		started(panel);
		// One second of looper time lets the panel's delayed work run before Back is sent, and
		// another second after Back before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("host: pressing Back");
		panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("host: the panel " + (panel.isFinishing() ? "slid out" : "is still open"));
		idle();
		server.stop(0);
	}

	void press(String text) {
		System.out.println("host: pressing " + text);
		find(app.getWindow().getDecorView(), Button.class, text).performClick();
	}

	/** the screen or link the activity started, printed */
	static Intent started(Activity activity) {
		// Idling first lets any startActivity the click posted to the main looper actually run.
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// An explicit intent names its screen class; a link has no component, so its data url is
		// printed instead.
		System.out.println("host: started " + (intent.getComponent() != null ? intent.getComponent().getShortClassName()
				: intent.getDataString()));
		return intent;
	}

	/** Runs the main looper until the app's log shows the text, printing its new lines. */
	void waitFor(String text) throws Exception {
		// Polls the main looper until the text appears; the activity only writes to the log
		// through that looper.
		while (!app.log.getText().toString().contains(text))
			idle();
		String log = app.log.getText().toString();
		// printed is how much of the log has already gone out, so each app line is printed exactly
		// once across calls.
		for (String line : log.substring(printed).split("\n"))
			if (!line.isEmpty())
				System.out.println("app:  " + line);
		printed = log.length();
	}

	static void idle() {
		if (System.currentTimeMillis() > DEADLINE)
			throw new IllegalStateException("the example is still waiting after two minutes");
		// Runs every task now due on the main looper, then sleeps 20 ms so the worker threads
		// doing network calls can make progress.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static String size(ImageView view) {
		// Expects the view to hold a BitmapDrawable; the size is the bitmap's own pixels.
		BitmapDrawable image = (BitmapDrawable) view.getDrawable();
		return image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
	}

	static <T extends View> T find(View view, Class<T> type, String text) {
		// Matching by text casts to Button, so a text is only given together with the Button type.
		if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString())))
			return type.cast(view);
		// Searches depth first and returns the first match in child order, or null when nothing in
		// the tree matches.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null)
				return found;
		}
		return null;
	}
}
