/*
 * Drives real downloads against a local ShopServer that each test starts and stops. A download is
 * triggered by handing the page's link to the WebView client, and the result is checked through
 * the saved file, the database row, notifications and the intents that were started. The server's
 * gate holds a download halfway so pause, delete and back can act mid-transfer. The server also
 * records the Range headers it receives and can be set to ignore them. Updates go through the
 * WebView's download listener and the progress dialog instead.
 */
package cn.tt25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {

	ShopServer shop;

	@Before
	public void startShop() throws Exception {
		shop = new ShopServer();
	}

	@After
	public void stopShop() {
		shop.server.stop(0);
	}

	static File apkFile() {
		return new File(global.SavePath + "/25TTDownLoad/1/2/game.apk");
	}

	/** Whether another app may write the file or a folder above it, up to the storage folder. */
	static boolean othersMayWrite(File file) throws IOException {
		// Walks up through the parents and stops at global.SavePath, which is itself left
		// unchecked. The file must lie under that folder, or the walk runs past the root.
		for (; !file.getPath().equals(global.SavePath); file = file.getParentFile())
			if (Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE))
				return true;
		return false;
	}

	static String status() {
		JSONObject row = row();
		return null == row ? null : row.optString("buttonstatus");
	}

	/** The page opens the download link. */
	void open() throws Exception {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, shop.link());
	}

	void waitForStatus(String status) throws Exception {
		// Also waits until no download thread is registered, so the thread has finished with the
		// row and the file before the checks run.
		waitFor(() -> status.equals(status()) && 0 == global.mapDtGetSize());
	}

	void download() throws Exception {
		start();
		open();
		waitForStatus("install");
	}

	@Test
	public void aLinkDownloadsTheAppAndStartsItsInstaller() throws Exception {
		download();
		assertArrayEquals(shop.apk, Files.readAllBytes(apkFile().toPath()));
		assertFalse(othersMayWrite(apkFile()));
		assertEquals("" + shop.apk.length, row().getString("totalsize"));
		assertEquals("cn.tt25", row().getString("packagename"));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("下载完成", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Uri.fromFile(apkFile()), shadowOf(activity).getNextStartedActivity().getData());
		// Progress reaches the page asynchronously, so this waits for a message whose byte count
		// is the whole file at 100 percent.
		waitFor(() -> lastUrl().startsWith("javascript:downloadProgress({\"product_id\":\"7\",\"progress\":\"" + shop.apk.length + "\",\"percent\":\"100\""));
	}

	/** Starts a download that the server holds halfway until its gate opens. */
	void startHeldHalfway() throws Exception {
		shop.gate = new CountDownLatch(1);
		start();
		open();
		// The server sends exactly half the bytes and then holds, so the file length settles at
		// that value.
		waitFor(() -> apkFile().length() == shop.apk.length / 2);
	}

	/** Holds the file halfway, pauses the download there, then resumes it to the end. */
	void pauseHalfwayAndResume() throws Exception {
		startHeldHalfway();
		// The pause is requested while the thread is blocked on the server. Opening the gate lets
		// the thread see the pause and stop with half the file on disk.
		bridge.allPause(1, 7, 2);
		shop.gate.countDown();
		waitForStatus("pause");
		assertEquals(shop.apk.length / 2, apkFile().length());
		// With no gate, the resumed request is served straight through.
		shop.gate = null;
		bridge.allStart(1, 2);
		waitForStatus("install");
		assertArrayEquals(shop.apk, Files.readAllBytes(apkFile().toPath()));
	}

	@Test
	public void aPausedDownloadCarriesOnFromTheBytesOnDisk() throws Exception {
		pauseHalfwayAndResume();
		// The resumed request asks for the bytes from the saved length on, not from zero.
		assertEquals("bytes=" + shop.apk.length / 2 + "-", shop.ranges.get(shop.ranges.size() - 1));
	}

	@Test
	public void aServerThatIgnoresRangeStillGivesTheWholeFile() throws Exception {
		// With Range ignored the server resends the whole file, yet the result must still match
		// the apk byte for byte rather than be appended after the saved half.
		shop.ranged = false;
		pauseHalfwayAndResume();
	}

	@Test
	public void deletingARunningTaskRemovesItsRowAndFile() throws Exception {
		startHeldHalfway();
		// Deleted while the thread is blocked, so the row and file go only after the thread wakes
		// and sees the delete.
		bridge.deletedTask(1, 7, 2);
		shop.gate.countDown();
		waitFor(() -> null == row());
		assertFalse(apkFile().exists());
	}

	@Test
	public void backGoesBackAPageThenLeavesPausingTheDownloads() throws Exception {
		startHeldHalfway();
		// a task added twice and deleted once leaves nothing behind that stops the pause
		DownloadThread twice = new DownloadThread(activity, shop.link());
		global.mapDtAdd("99", twice);
		global.mapDtAdd("99", twice);
		global.mapDtDelete("99");
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		// With history to go back to, back pressed only goes back a page and the activity keeps
		// running.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(global.GetExit());
		shop.gate.countDown();
		waitForStatus("pause");
	}

	@Test
	public void theListShowsTheRowsUntilClearComplete() throws Exception {
		download();
		JSONObject shown = new JSONObject(bridge.getAllDownload(1, 2)).getJSONObject("0");
		assertEquals("Game", shown.getString("name"));
		assertEquals("install", shown.getString("buttonstatus"));
		// A second row for channel 3, which clearing channel 2 must leave in place.
		global.Add_updata_UrlTodb(shop.link().replace("channel_id=2", "channel_id=3"), "install");
		// clearComplete returns the cleared rows, here product 7, and afterwards the channel 2
		// list is the empty object "{}".
		assertEquals("7", new JSONObject(bridge.clearComplete(1, 2)).getJSONObject("0").getString("product_id"));
		assertEquals("{}", bridge.getAllDownload(1, 2));
		assertEquals("install", new JSONObject(bridge.getAllDownload(1, 3)).getJSONObject("0").getString("buttonstatus"));
	}

	@Test
	public void installAndOpenStartTheirIntents() throws Exception {
		download();
		// Drops the installer intent that the download itself started, so the next check sees only
		// what the bridge starts.
		shadowOf(activity).clearNextStartedActivities();
		bridge.installApp(1, 7, 2);
		assertEquals(Uri.fromFile(apkFile()), shadowOf(activity).getNextStartedActivity().getData());
		bridge.openApp(1, 7, 2);
		// cn.tt25 is this app, so opening it launches MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		ContentValues absent = new ContentValues();
		absent.put("packagename", "com.example.absent");
		// With a package name that is not installed, there is no launch intent, so openApp falls
		// back to the installer.
		global.db.UpdataEntry("tt", absent, "product_id = ?", new String[]{"7"});
		bridge.openApp(1, 7, 2);
		assertEquals(Uri.fromFile(apkFile()), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void onMobileDataTheUserIsAskedAndYesLetsThatDownloadRun() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		start();
		// On mobile data the first ask returns 0 and posts code 26, and the idle call below shows
		// its dialog.
		assertEquals(0, bridge.allowDownload(7, 1, 2));
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:downloadAllowed(7,1,2)", lastUrl());
		assertEquals(1, bridge.allowDownload(7, 1, 2));
		open();
		waitForStatus("install");
		// The download ran because the user allowed it, even though mobile data keeps the general
		// download flag false.
		assertFalse(global.bDownLoad);
	}

	@Test
	public void installedAndRemovedAppsChangeTheirRow() throws Exception {
		download();
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:cn.tt25"));
		List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(added, PackageManager.GET_RESOLVED_FILTER);
		assertEquals(AppChange.class.getName(), receivers.get(0).activityInfo.name);
		assertTrue(receivers.get(0).filter.hasAction(Intent.ACTION_PACKAGE_REMOVED));
		assertTrue(receivers.get(0).filter.hasDataScheme("package"));
		new AppChange().onReceive(activity, added);
		assertEquals("open", status());
		// After the install the page is sent a progress message with Speed -2.
		waitFor(() -> lastUrl().contains("\"Speed\":\"-2\""));
		new AppChange().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:cn.tt25")));
		assertEquals("install", status());
	}

	ProgressDialog update(String path) throws Exception {
		start();
		shadowOf(webView).getDownloadListener().onDownloadStart(shop.url(path), "", "", "", 0);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog is dismissed by code 8, both after success and after failure.
		waitFor(() -> !dialog.isShowing());
		return dialog;
	}

	@Test
	public void anUpdateArrivesWholeAndStartsTheInstaller() throws Exception {
		assertEquals(100, update("/update").getProgress());
		File file = new File(global.SavePath + "/25TTDownLoad/update/update.apk");
		assertArrayEquals(shop.apk, Files.readAllBytes(file.toPath()));
		assertFalse(othersMayWrite(file));
		assertEquals(Uri.fromFile(file), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void cancellingTheUpdateDialogStopsTheDownloadWithoutInstalling() throws Exception {
		shop.gate = new CountDownLatch(1);
		start();
		shadowOf(webView).getDownloadListener().onDownloadStart(shop.url("/update"), "", "", "", 0);
		File file = new File(global.SavePath + "/25TTDownLoad/update/update.apk");
		waitFor(() -> file.length() == shop.apk.length / 2);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		shop.gate.countDown();
		// Waits for every update thread to end, up to ten seconds each, before checking that
		// nothing was installed.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof AppUpdata)
				thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The cancelled update keeps the half it had, and no installer was started.
		assertEquals(shop.apk.length / 2, file.length());
	}

	@Test
	public void aFailedUpdateIsReported() throws Exception {
		// The server has no file at this path, so the update ends with code 8 and the failure
		// toast.
		update("/missing");
		assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
	}
}
