/*
 * The example app's part: it starts the SDK, puts a small banner at the bottom and four buttons
 * above it, and writes what each call returns and what the delegates hear.
 */
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.promotion.CrossPromotionConfig;

import org.json.JSONObject;

/**
 * Keeps one CrossPromotion from onCreate until onDestroy, and the log view that every result and
 * every delegate call is appended to.
 */
public class ExampleActivity extends Activity {
	CrossPromotion promo;
	TextView log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The panel and click delegates are set right after construction; ExampleHost waits for
		// the panel one before pressing any button.
		promo = new CrossPromotion(this, "example-app", "com.example.game", CrossPromotionConfig.AD_ALL);
		promo.setPanelFinishedDel(new CrossPromotion.PanelFinishedDelegate() {
			public void finished(boolean result) {
				show("panel images loaded: " + result);
			}
		});
		promo.setClickDelegate(new CrossPromotion.ClickDelegate() {
			public void click(JSONObject clickInfo) {
				show("clicked: " + clickInfo);
			}
		});
		// Kept in a final local so that each press of the first button can set it again before its
		// ad is shown.
		final CrossPromotion.CloseDelegate closed = new CrossPromotion.CloseDelegate() {
			public void closed() {
				show("full-screen ad closed");
			}
		};
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		addButton(column, "Full screen ad", new View.OnClickListener() {
			public void onClick(View v) {
				promo.setFullAdClosedDelegate(closed);
				promo.showFullScreenAd(ExampleActivity.this);
			}
		});
		addButton(column, "More games", new View.OnClickListener() {
			public void onClick(View v) {
				promo.showPanel(ExampleActivity.this, CrossPromotionConfig.PANEL_TOP);
			}
		});
		// points go over the network, so they are asked for off the UI thread
		addButton(column, "Points", new View.OnClickListener() {
			public void onClick(View v) {
				// The answer is handed to show, which moves the log update back to the UI thread.
				new Thread() {
					public void run() {
						show("points: " + promo.queryPPYPoint());
					}
				}.start();
			}
		});
		addButton(column, "Spend 10 points", new View.OnClickListener() {
			public void onClick(View v) {
				new Thread() {
					public void run() {
						show("spend 10 points: " + promo.consumePPYPoint(10));
					}
				}.start();
			}
		});
		log = new TextView(this);
		column.addView(log);
		RelativeLayout root = new RelativeLayout(this);
		root.addView(column);
		RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Added after the column and aligned to the bottom, while the column sits at the top of
		// the same RelativeLayout.
		root.addView(new BannerAdView(this, CrossPromotionConfig.BANNER_SMALL, true), bottom);
		setContentView(root);
	}

	private void addButton(LinearLayout column, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		column.addView(button);
	}

	/**
	 * Callable from any thread: runOnUiThread runs the update at once on the UI thread and posts
	 * it otherwise, so the log view is only touched there. Each line ends with a newline, which
	 * ExampleHost.waitFor splits on.
	 */
	void show(final String line) {
		runOnUiThread(new Runnable() {
			public void run() {
				log.append(line + "\n");
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The SDK is torn down before the activity's own teardown.
		promo.destroy();
		super.onDestroy();
	}
}
