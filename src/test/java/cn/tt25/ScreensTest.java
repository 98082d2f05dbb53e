/*
 * Checks the popups, share, dialogs, screenshot viewer, cache clearing, search history, clipboard
 * and invite code, all through the bridge as the page would call it. Most bridge calls post to the
 * UI handler, so each check runs the main looper before it asserts. fromPage makes the call from a
 * separate thread, as JavaScript calls arrive, and fails the test if that thread throws. The
 * screenshot check starts its own ShopServer and stops it itself.
 */
package cn.tt25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the bridge from a thread of its own, as the page does, then runs the UI's messages. */
	static void fromPage(Runnable call) throws Exception {
		// A one-slot array, because the lambda can only set a final local's contents.
		Throwable[] thrown = new Throwable[1];
		Thread page = new Thread(call);
		page.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		page.start();
		// Joined before idling, so every message the call posted is already queued when the looper
		// runs.
		page.join();
		assertNull(thrown[0]);
		idle();
	}

	/** Taps the entry of the showing popup, which closes it. */
	static void tap(PopupWindow popup, int entry) {
		assertTrue(popup.isShowing());
		((ViewGroup) popup.getContentView()).getChildAt(entry).performClick();
		assertFalse(popup.isShowing());
	}

	void assertShared(String text) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eachPopupEntryOpensItsPage() throws Exception {
		start();
		fromPage(() -> bridge.showPopup(1, 2));
		tap(global.popupWindow, 2);
		assertEquals(global.mBaseUrl + "/article/help", lastUrl());
		fromPage(() -> bridge.showAccountPopup());
		tap(global.AccountPopup, 1);
		assertEquals(global.mBaseUrl + "/member/invite/index", lastUrl());
		fromPage(() -> bridge.showDetailPopup("http://img/1.png", "Message", "http://apk/1", "Title"));
		tap(global.Detailpopup, 1);
		assertEquals(global.mBaseUrl, lastUrl());
		fromPage(() -> bridge.showDetailPopup("http://img/1.png", "Message", "http://apk/1", "Title"));
		tap(global.Detailpopup, 0);
		// The shared text is the message, a space and the apk url, then the image url on its own
		// line.
		assertShared("Message http://apk/1\nhttp://img/1.png");
	}

	@Test
	public void shareOpensTheChooser() {
		start();
		bridge.share("http://img/2.png", "Try it", "http://apk/2", "Title");
		idle();
		assertShared("Try it http://apk/2\nhttp://img/2.png");
	}

	@Test
	public void dialogsAskForABankCardLogInAndShowTips() {
		start();
		// Code "1" asks before opening the bank card page. Code "0" loads the account page
		// directly, and an unknown code such as "10000" shows its tip text.
		bridge.ShowDialog("1", "");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(global.mBaseUrl + global.bankUrl, lastUrl());
		bridge.ShowDialog("0", "");
		idle();
		assertEquals("http://m.portal.example/member/account/index", lastUrl());
		bridge.ShowDialog("10000", "Tip");
		idle();
		assertEquals("Tip", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static Bitmap shown(ViewGroup list, int index) {
		Drawable image = ((ImageView) list.getChildAt(index)).getDrawable();
		return null == image ? null : ((BitmapDrawable) image).getBitmap();
	}

	/** The list of images in the latest viewer, once each of them shows. */
	static ViewGroup viewerList() throws Exception {
		idle();
		// Mirrors how ShowScreenshot builds the viewer: the dialog's content holds a horizontal
		// scroll, and the scroll holds the list of images.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup list = (ViewGroup) scroll.getChildAt(0);
		// The last image showing and an empty image queue together mean every thread has finished.
		waitFor(() -> shown(list, list.getChildCount() - 1) != null && global.imageDownloadQueueThread.isEmpty());
		return list;
	}

	@Test
	public void screenshotsShowScaledDownInOrder() throws Exception {
		ShopServer shop = new ShopServer();
		start();
		// Two comma-separated urls end up as two images in the same viewer.
		bridge.screenshotsUrl(shop.url("/shot/640x200") + "," + shop.url("/shot/100x50"));
		ViewGroup list = viewerList();
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertEquals(2, list.getChildCount());
		// 640x200 on this 320-pixel screen: 320 x (200*320/640) = 320x100.
		assertEquals(320, shown(list, 0).getWidth());
		assertEquals(100, shown(list, 0).getHeight());
		// Narrower than the screen, so left at its own width.
		assertEquals(100, shown(list, 1).getWidth());
		list.getChildAt(1).performClick();
		assertFalse(viewer.isShowing());
		// The earlier viewer is closed, so this opens a new viewer holding just one image.
		bridge.screenshotsUrl(shop.url("/shot/150x75"));
		ViewGroup single = viewerList();
		shop.server.stop(0);
		assertEquals(1, single.getChildCount());
		assertEquals(150, shown(single, 0).getWidth());
	}

	@Test
	public void clearCacheClearsTheWebViewCache() {
		start();
		bridge.clearCache();
		idle();
		assertTrue(shadowOf(webView).wasClearCacheCalled());
		assertEquals(activity.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowSpaceIsTold() {
		start();
		global.SendMessageToUI(12, "out of memory");
		idle();
		assertEquals(activity.getString(R.string.low_space), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchHistoryKeepsTheNewestTenWithoutRepeats() {
		start();
		assertEquals("", bridge.getRecentSearchRecord());
		bridge.setRecentSearchRecord("a");
		bridge.setRecentSearchRecord("b");
		bridge.setRecentSearchRecord("a");
		// Repeating "a" moves it to the front instead of adding it again, newest first.
		assertEquals("{\"0\":\"a\",\"1\":\"b\"}", bridge.getRecentSearchRecord());
		for (int i = 0; i < 10; i++)
			bridge.setRecentSearchRecord("s" + i);
		// After ten more searches only the ten newest remain, and "a" and "b" are gone.
		assertEquals("{\"0\":\"s9\",\"1\":\"s8\",\"2\":\"s7\",\"3\":\"s6\",\"4\":\"s5\",\"5\":\"s4\",\"6\":\"s3\",\"7\":\"s2\",\"8\":\"s1\",\"9\":\"s0\"}",
				bridge.getRecentSearchRecord());
		bridge.clearRecentSearchRecord();
		assertEquals("", bridge.getRecentSearchRecord());
	}

	@Test
	public void pastePutsTheTextOnTheClipboard() {
		start();
		bridge.paste("CODE42");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CODE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void theInviteCodeIsZeroWithoutAChannelEntry() {
		start();
		assertEquals("0", bridge.getInviteCode());
	}
}
