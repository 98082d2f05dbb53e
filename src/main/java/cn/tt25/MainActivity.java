/*
 * Hosts the shop's pages in a single WebView, with WebAppInterface exposed to JavaScript as
 * "android". onCreate sets the storage path, opens the database, loads or writes config row 1 and
 * checks the network before the page loads. Download threads and the bridge post numeric codes to
 * MyHandler, which runs them on the UI thread. Those codes start or recover downloads, push
 * progress into the page, drive the update dialog and show prompts. Downloads run one per
 * StartDownload call from a shared url queue, and running threads are tracked in global's map
 * keyed by row id.
 */
package cn.tt25;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/**
 * The start of the app: it opens the database and the config, shows the shop's pages in a WebView
 * with the bridge WebAppInterface, and acts on the codes that the threads and the bridge send
 * through global.SendMessageToUI.
 */
public class MainActivity extends Activity {

	private static final String Tag = "MainActivity";
	private static final String DownloadScheme = "untx:";
	private WebView mWebView;
	private ProgressDialog mUpdataDialog;
	private Dialog mScreenshots;
	private LinearLayout mScreenshotList;

	/**
	 * Runs on each connectivity change and re-applies the stored only-wifi choice, so whether
	 * downloads are allowed is worked out again for the new network type.
	 */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			global.UpdataNetWorkType(context);
			global.SetOnlyWifi(global.GetOnlyWifi());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global.SavePath = Environment.getExternalStorageDirectory().getPath();
		global.db = new untxSql(this);
		global.db.SetLock(global.dblock);
		// Must come before the receiver call below, so the network check uses the stored only-wifi
		// choice rather than the default.
		ReadConfig();
		// Calls the receiver by hand to set the starting network state, because the registration
		// further down only reports later changes.
		mNetworkReceiver.onReceive(this, getIntent());
		// Created here on the main thread, so every message that global.SendMessageToUI sends is
		// handled on the UI thread.
		global.MainHandler = new MyHandler();
		// Clears the exit flag that onBackPressed sets, so a relaunch in the same process is not
		// treated as exiting.
		global.SetExit(false);
		global.bInit = true;

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new WebAppInterface(this, mWebView), "android");
		mWebView.setWebViewClient(new WebViewClient() {
			// Links with the untx: scheme become queued downloads. Every other url is loaded in
			// this same view. Returning true in both cases keeps the WebView from handling the url
			// itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.d(Tag, "shouldOverrideUrlLoading " + url);
				if (url.startsWith(DownloadScheme)) {
					global.DownloadQueueAdd(url);
					StartDownload();
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		// A file download from the page is treated as an app update, saved under the update
		// folder. Codes 7 and 8 move the dialog's progress and close it. Cancelling the dialog
		// only sets the thread's cancel flag.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				mUpdataDialog = new ProgressDialog(MainActivity.this);
				mUpdataDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mUpdataDialog.setTitle(R.string.update_title);
				final AppUpdata updata = new AppUpdata(MainActivity.this, url, global.SavePath + "/25TTDownLoad/update");
				mUpdataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						updata.setCancel(true);
					}
				});
				mUpdataDialog.show();
				// Started after the dialog shows, so progress messages always find mUpdataDialog
				// set.
				updata.start();
			}
		});
		setContentView(mWebView);
		CreatPopups();
		registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mWebView.loadUrl(global.mBaseUrl);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mNetworkReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return;
		}
		// Sets the exit flag before pausing, so running downloads stop in the pause state rather
		// than going on.
		global.SetExit(true);
		global.allPause();
		finish();
	}

	/**
	 * Reads config row 1 into the globals, or writes it from them the first time.
	 */
	private void ReadConfig() {
		JSONObject jsonConfig = global.db.queryEntry("SELECT * FROM config WHERE rowid = ?", new String[]{"1"});
		// No row 1 means a first run. The current globals are written as the config row, and the
		// method returns without reading anything.
		if (jsonConfig.isNull("0")) {
			ContentValues contentValues = new ContentValues();
			// Booleans are stored as the strings "true" and "false" and read back with
			// parseBoolean, so any other stored value reads as false.
			contentValues.put("wifidownload", "" + global.GetOnlyWifi());
			contentValues.put("showpicture", "" + global.showpicture);
			contentValues.put("user_id", global.userId);
			contentValues.put("channel_id", global.GetChannel());
			global.db.AddEntry("config", contentValues);
			return;
		}
		JSONObject config = jsonConfig.optJSONObject("0");
		global.SetOnlyWifi(Boolean.parseBoolean(config.optString("wifidownload")));
		global.showpicture = Boolean.parseBoolean(config.optString("showpicture"));
		global.userId = config.optString("user_id");
		global.SetChannel(config.optString("channel_id"));
	}

	/**
	 * Starts the first waiting url of the download queue.
	 */
	private void StartDownload() {
		String url = global.DownloadQueueGetFirst();
		if (null == url)
			return;
		// The url is removed before its thread starts, so a second call does not start it twice.
		// Each call starts at most one download, and code 1 starts the next.
		global.DownloadQueueRemove(url);
		new DownloadThread(this, url).start();
	}

	/**
	 * Queues again the unfinished rows of the user and channel that no thread runs.
	 */
	private void RecoverDownload() {
		// Picks the current user and channel's rows left paused or downloading. Rows whose id
		// already has a running thread in global's map are skipped, so no row gets two threads.
		JSONObject jsonRows = global.db.queryEntry("SELECT rowid, orgin_url FROM tt WHERE user_id = ? AND channel_id = ? AND (buttonstatus = ? OR buttonstatus = ?)",
				new String[]{global.userId, global.GetChannel(), "" + global.downloadstatus.pause, "" + global.downloadstatus.downloading});
		for (int i = 0; i < jsonRows.length(); i++) {
			JSONObject row = jsonRows.optJSONObject("" + i);
			if (!global.mapDtcontains(row.optString("rowid")))
				global.DownloadQueueAdd(row.optString("orgin_url"));
		}
		// Starts only the first recovered url; the rest wait in the queue for later code 1
		// messages.
		StartDownload();
	}

	private void DeleteTask(String id) {
		JSONObject jsonRow = global.db.queryEntry("SELECT apkpath FROM tt WHERE rowid = ?", new String[]{id});
		// The file is deleted only when the row exists. The row delete runs either way and does
		// nothing when there is no row.
		if (!jsonRow.isNull("0"))
			new File(jsonRow.optJSONObject("0").optString("apkpath")).delete();
		global.db.DeleteEntry("tt", "rowid = ?", new String[]{id});
	}

	private void CreatPopups() {
		String[] labels = getResources().getStringArray(R.array.topmost);
		global.popupWindow = CreatPopup(labels, global.Topmost);
		// the member pages of global.Topmost
		global.AccountPopup = CreatPopup(new String[]{labels[1], labels[4]}, new String[]{global.Topmost[1], global.Topmost[4]});
		// A null path makes the entry share. An empty path loads global.mBaseUrl itself, the home
		// page.
		global.Detailpopup = CreatPopup(new String[]{getString(R.string.share), getString(R.string.home)}, new String[]{null, ""});
	}

	/**
	 * A list of labels: a tap loads global.mBaseUrl + its path, or shares where the path is null.
	 */
	private PopupWindow CreatPopup(String[] labels, String[] paths) {
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		final PopupWindow popup = new PopupWindow(list, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		for (int i = 0; i < labels.length; i++) {
			// Copied to a final local for each entry, so each listener keeps its own path.
			final String path = paths[i];
			TextView entry = new TextView(this);
			entry.setText(labels[i]);
			entry.setTextColor(Color.BLACK);
			entry.setPadding(40, 24, 40, 24);
			entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					if (null == path)
						Share();
					else
						mWebView.loadUrl(global.mBaseUrl + path);
				}
			});
			list.addView(entry);
		}
		return popup;
	}

	private void Share() {
		global.mController.setShareContent(global.shareTitle, global.ShareMessage + " " + global.ShareUrl);
		global.mController.setShareImage(global.shareImageUrl);
		global.mController.openShare(this);
	}

	/**
	 * Adds a screenshot to the full-screen viewer, opening a new viewer when none shows.
	 */
	private void ShowScreenshot(String url) {
		// A new viewer is built only when none is showing. Several urls sent while one is open are
		// added to the same strip, in the order they arrive.
		if (null == mScreenshots || !mScreenshots.isShowing()) {
			mScreenshotList = new LinearLayout(this);
			HorizontalScrollView scroll = new HorizontalScrollView(this);
			scroll.addView(mScreenshotList);
			mScreenshots = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			mScreenshots.setContentView(scroll);
			mScreenshots.show();
		}
		ImageView image = new ImageView(this);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScreenshots.dismiss();
			}
		});
		mScreenshotList.addView(image);
		ImageCompress imageThread = new ImageCompress(this, url, image);
		// Registered before start, so the thread's own removal from the queue can never come
		// before this add.
		global.ImageQueueAdd(url, imageThread);
		imageThread.start();
	}

	private void Ask(int message, DialogInterface.OnClickListener yes) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yes)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Logger.d(Tag, "handleMessage " + msg.what + " " + msg.obj);
			// A null obj becomes the text "null".
			final String text = "" + msg.obj;
			switch (msg.what) {
			case 1:
				StartDownload();
				break;
			case 2:
				RecoverDownload();
				break;
			case 3:
				// The text is pasted into the script as the argument, so it must already be a
				// JavaScript literal, such as a JSON object.
				mWebView.loadUrl("javascript:downloadProgress(" + text + ")");
				break;
			case 4:
				mWebView.clearCache(true);
				Toast.makeText(MainActivity.this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				DeleteTask(text);
				break;
			case 6:
				mWebView.reload();
				break;
			case 7:
				// The text must be a decimal integer, since parseInt throws on anything else.
				mUpdataDialog.setProgress(Integer.parseInt(text));
				break;
			case 8:
				mUpdataDialog.dismiss();
				// The text "url" marks a failed update; any other text just closes the dialog.
				if (text.equals("url"))
					Toast.makeText(MainActivity.this, R.string.update_failed, Toast.LENGTH_LONG).show();
				break;
			case 11:
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				break;
			case 12:
				Toast.makeText(MainActivity.this, R.string.low_space, Toast.LENGTH_LONG).show();
				break;
			case 17:
				mWebView.loadUrl(text);
				break;
			case 18:
				Ask(R.string.bank_tip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mWebView.loadUrl(global.mBaseUrl + global.bankUrl);
					}
				});
				break;
			case 20:
				new AlertDialog.Builder(MainActivity.this).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
				break;
			case 21:
				ShowScreenshot(text);
				break;
			case 24:
				Share();
				break;
			case 26:
				Ask(R.string.mobile_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only after the user says yes is the text added to the allowed queue. The
						// page is then told with the product, user and channel ids from global:
						// asking 7,1,2 gives downloadAllowed(7,1,2).
						global.AllowDownQueueAdd(text);
						mWebView.loadUrl("javascript:downloadAllowed(" + global.nPid + "," + global.nUid + "," + global.nCid + ")");
					}
				});
				break;
			}
		}
	}
}
