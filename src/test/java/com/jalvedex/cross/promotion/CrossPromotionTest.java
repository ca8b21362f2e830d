/*
 * Tests CrossPromotion's connecting, teardown and point calls against the HTTP server that
 * ServerTestCase runs. The tests read the request paths the server logged and the broadcasts the
 * shadowed application sent. routes gives the body the server returns for a path, and connect,
 * count, waitFor and waitForRequest come from the base class.
 */
package com.jalvedex.cross.promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvedex.cross.utils.PanelImageLoader;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class CrossPromotionTest extends ServerTestCase {

	@Test
	public void connectFetchesSettingsAndGamesThenAsksForTheVirtualId() throws Exception {
		CrossPromotion promo = connect();
		assertTrue(promo.isConnect());
		assertEquals(CrossPromotionConfig.AD_ALL, promo.getAdType());
		assertTrue(requests.get(0).startsWith("/xpromt/init?app_id=app1&package=com.example.game&udid="));
		// The server's game list holds five games, and all of them reach PanelImageLoader.
		assertEquals(5, PanelImageLoader.getInstance().getArray().length);
		Intent asked = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.papayamobile.ACTION_GET_VIRTUAL_ID", asked.getAction());
		// The broadcast asks for the virtual id and carries the library's version string.
		assertEquals("1.21", asked.getStringExtra("version"));
	}

	/** a context that, as Android's, unregisters only the receivers registered through it */
	static class OwnReceivers extends ContextWrapper {
		final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

		OwnReceivers(Context base) {
			super(base);
		}

		@Override
		public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			receivers.add(receiver);
			return super.registerReceiver(receiver, filter);
		}

		@Override
		public void unregisterReceiver(BroadcastReceiver receiver) {
			// Throwing as Android does makes the test fail if destroy unregisters through a
			// context that did not register the receiver.
			if (!receivers.remove(receiver))
				throw new IllegalArgumentException("Receiver not registered: " + receiver);
			super.unregisterReceiver(receiver);
		}
	}

	@Test
	public void destroyUnregistersOnTheContextThatRegistered() throws Exception {
		OwnReceivers first = new OwnReceivers(app), second = new OwnReceivers(app);
		CrossPromotion promo = new CrossPromotion(first, "app1", "com.example.game", CrossPromotionConfig.AD_ALL);
		CrossPromotion other = new CrossPromotion(second, "app1", "com.example.game", CrossPromotionConfig.AD_ALL);
		// Each instance sends its virtual-id broadcast, so two broadcasts mean both instances have
		// got that far.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).getBroadcastIntents().size() == 2;
			}
		});
		promo.destroy();
		assertTrue(first.receivers.isEmpty());
		// The other instance's receiver is still registered on its own context.
		assertEquals(1, second.receivers.size());
		other.destroy();
	}

	@Test
	public void pointsAreQueried() throws Exception {
		routes.put("/xpromt/points", "100".getBytes());
		assertEquals(100, connect().queryPPYPoint());
		assertEquals(1, count("/xpromt/points?app_id=app1&package=com.example.game"));
	}

	@Test
	public void pointsAreSpentAtMostOnceIn15Seconds() throws Exception {
		routes.put("/xpromt/consume", "90".getBytes());
		CrossPromotion promo = connect();
		assertEquals(90, promo.consumePPYPoint(10));
		// The price comes before app_id in the consume url.
		assertEquals(1, count("/xpromt/consume?price=10&app_id=app1"));
		// A second spend within 15 seconds gives -4 and sends no request, so the count stays 1.
		assertEquals(-4, promo.consumePPYPoint(10));
		assertEquals(1, count("/xpromt/consume"));
	}

	@Test
	public void virtualIdBroadcastIsReportedAsJson() throws Exception {
		connect();
		app.sendBroadcast(new Intent("com.papayamobile.ACTION_RETURN_VIRTUAL_ID").putExtra("virtual_id", "v-42"));
		waitForRequest("/xpromt/uid");
		String query = requests.get(requests.size() - 1);
		assertTrue(query.contains("&app_id=app1"));
		// The regex takes the data parameter's value, which is URL-decoded and parsed as a JSON
		// object.
		String data = URLDecoder.decode(query.replaceAll(".*[?&]data=([^&]*).*", "$1"), "UTF-8");
		assertEquals("v-42", new JSONObject(data).getString("virtual_id"));
	}

	@Test
	public void pointsFailWhenTheServerIsDownOrTheirRequestFails() throws Exception {
		server.stop(0);
		CrossPromotion offline = new CrossPromotion(app, "app1", "com.example.game", CrossPromotionConfig.AD_ALL);
		// With the server stopped before construction, a query gives -1, a spend -5, and the
		// instance is not connected.
		assertEquals(-1, offline.queryPPYPoint());
		assertEquals(-5, offline.consumePPYPoint(10));
		assertFalse(offline.isConnect());
		startServer();
		CrossPromotion promo = connect();
		// Connected now, the calls still give -1 and -5, and the points request did reach the
		// server exactly once.
		assertEquals(-1, promo.queryPPYPoint());
		assertEquals(-5, promo.consumePPYPoint(10));
		assertEquals(1, count("/xpromt/points"));
	}
}
