/*
 * Starts MainActivity under Robolectric and checks the config row, the network handling and the
 * retry_network bridge call. newProcess resets the globals while the database file stays, so a
 * second start reads back what the first wrote.
 */
package cn.tt25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void startLoadsTheHomePageWithTheBridgeAndWritesTheConfig() throws Exception {
		start();
		assertEquals(global.mBaseUrl, lastUrl());
		assertTrue(global.bInit);
		JSONObject config = global.db.queryEntry("SELECT * FROM config", null);
		assertEquals(1, config.length());
		assertEquals("true", config.getJSONObject("0").getString("wifidownload"));
		// Row values map to the page's flags: wifidownload true gives wifi_download 1, and
		// showpicture true gives wifi_load_image 0.
		assertEquals("{\"wifi_download\":1,\"wifi_load_image\":0}", bridge.getConfig());
	}

	@Test
	public void settingsAndUserSurviveARestart() throws Exception {
		start();
		bridge.setConfig("{\"wifi_download\":0,\"wifi_load_image\":1}");
		bridge.setUser(5, 9);
		newProcess();
		start();
		assertEquals("{\"wifi_download\":0,\"wifi_load_image\":1}", bridge.getConfig());
		assertEquals("5", global.userId);
		assertEquals("9", global.GetChannel());
		// The restart rewrote the existing row rather than adding a second one.
		assertEquals(1, global.db.queryEntry("SELECT * FROM config", null).length());
	}

	@Test
	public void downloadsFollowTheNetwork() {
		network(ConnectivityManager.TYPE_MOBILE);
		start();
		assertFalse(global.bDownLoad);
		network(ConnectivityManager.TYPE_WIFI);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(global.bDownLoad);
	}

	@Test
	public void retryNetworkReloadsOrOpensTheNetworkSettings() {
		start();
		bridge.retry_network();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		// With no active network, retry_network opens the wireless settings instead of reloading.
		network(-1);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		bridge.retry_network();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
