package cn.tt25;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Launches the app as its user does and calls the bridge as the page does. The globals live as
 * long as the test process, so each test starts them as a new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	MainActivity activity;
	WebView webView;
	WebAppInterface bridge;

	@Before
	public void newProcess() {
		global.bDownLoadOnlyWifi = true;
		global.showpicture = true;
		global.userId = "0";
		global.SetChannel("0");
		global.AllowDownQueue.clear();
		global.DownLoadWaitQueue.clear();
		network(ConnectivityManager.TYPE_WIFI);
	}

	/** The active network: a connected one of this type, or none for -1. */
	static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
	}

	/** Runs the UI's messages until the condition holds, for ten seconds at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.call());
	}

	String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The download row of product 7, or null. */
	static JSONObject row() {
		return global.db.queryEntry("SELECT * FROM tt WHERE product_id = ?", new String[]{"7"}).optJSONObject("0");
	}
}
