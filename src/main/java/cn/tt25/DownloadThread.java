/*
 * Runs one resumable download for an entry identified by product, user and channel ids, keeping
 * its row in table "tt" and the shared thread map global.mapDT in step. run() parses the request
 * URL into column values, then finds or inserts the row. It registers itself in the map unless the
 * row already has a thread, takes the real file URL from a redirect's Location header, and streams
 * into a per-user, per-channel folder, resuming from the existing file length. After registration,
 * every exit goes through close(). close() stores progress and button status, removes the map
 * entry, notifies the UI and passes a finished file to the installer. The copy loop polls
 * setCancel, SetOnlyDown and global.bDownLoad.
 */
package cn.tt25;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadThread extends Thread
{
	private final String Tag = "DownloadThread";

	private String mUrl = "";
	/**
	 * Holds the Location header of the first request to download_url. It stays null when the
	 * server does not redirect, and the download then ends with status 4.
	 */
	private String mFinalUrl = null;
	/**
	 * The row's rowid in "tt", as a string. It is the key in global.mapDT and the where-argument
	 * for every row update.
	 */
	private String mStringIndex;
	/**
	 * Copied from global.SavePath when the thread object is constructed.
	 */
	private String mTargetPath = global.SavePath;
	private BufferedInputStream mInput = null;
	private RandomAccessFile mOutput = null;
	private long mHasDownload = 0;
	private long mTotalSize = 0;
	private Context mContext;
	private Boolean mbCancel = false;

	private String mName;
	public String mProduct_id = null;
	public String mUser_id = null;
	public String mChannel_id = null;
	public String mTargetFileName = null;
	public int mProgress = 0;
	public File mFileName = null;
	/**
	 * When true, close() skips the pause notification and also sends UI message 5 with the row id.
	 */
	public Boolean m_bClear = false;
	/**
	 * Lets the copy loop and the completion path go on while global.bDownLoad is false.
	 * OnlyDownCheck sets it when this entry is in the allow queue.
	 */
	public boolean m_bOnlyDown = false;
	/**
	 * The URL slice used as the allow-queue key. close() removes it from that queue when an
	 * allowed-only download ends.
	 */
	public String m_AllowDownId = null;

	public DownloadThread(Context context, String url)
	{
		mContext = context;
		mUrl = url;
	}

	public void setCancel(Boolean bCancel)
	{
		Logger.d(Tag, "setCancel mStringIndex = " + mStringIndex);
		mbCancel = bCancel;
	}

	public void SetOnlyDown(Boolean bOnlyDown)
	{
		Logger.d(Tag, "SetOnlyDown mStringIndex = " + mStringIndex+" "+bOnlyDown);
		m_bOnlyDown = bOnlyDown;
	}

	/**
	 * Status 0 follows the copy loop, and status 2 an I/O failure during transfer; both save
	 * progress and button status and close the streams. Status 1 follows a response other than 200
	 * or 206 and only disconnects. Status 4 is used before any transfer starts and marks the row
	 * paused without touching progress. Every status removes the map entry and sends UI message 1
	 * with the row id.
	 */
	public void close(HttpURLConnection httpUrlConnection, int nStatus)
	{
		Logger.d(Tag, "close " + nStatus);
		if ((0 == nStatus) || (2 == nStatus))
		{
			ContentValues contentValue = new ContentValues();
			if (0 == nStatus)
			{
				httpUrlConnection.disconnect();

				// Here completion is decided by network state, the cancel flag and the download
				// flags, not by mProgress. If these fail, the row is marked paused instead.
				if ((global.NetworkType.NoNetwork != global.GetNetworkType()) && (false == mbCancel)
						&& (true == global.bDownLoad || m_bOnlyDown))
				{
					myNotification(mName, "下载完成");
					contentValue.put("buttonstatus", global.downloadstatus.install+"");
					// The package name is read from the downloaded archive itself and is null if
					// the file cannot be parsed as a package.
					contentValue.put("packagename", GetApkPackageName(mContext, mTargetFileName));
					Tool.installApp(mContext, mFileName);
				} else
				{
					if (!m_bClear){
						myNotification(mName, "已暂停");
					}
					contentValue.put("buttonstatus", global.downloadstatus.pause+"");
				}

			} else if (2 == nStatus)
			{
				myNotification(mName, "已暂停 ");
				contentValue.put("buttonstatus", global.downloadstatus.pause+"");

			}
			// Stores the bytes written so far, so the row shows how far a paused download got.
			contentValue.put("progress", mHasDownload + "");
			global.db.UpdataEntry("tt", contentValue, "rowid=?", new String[]{mStringIndex});
			// Removing the map entry lets a later thread for the same row start, since run() skips
			// rows that are still in the map.
			global.mapDtDelete(mStringIndex);

			try
			{
				if (mOutput != null)
				{
					mOutput.close();
				}
				if (mInput != null)
				{
					mInput.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			UpdataUI(-1);
		} 
		else if (1 == nStatus)
		{
			httpUrlConnection.disconnect();
			global.mapDtDelete(mStringIndex);

		} 
		else if (4 == nStatus)
		{
			global.mapDtDelete(mStringIndex);

			ContentValues contentValue = new ContentValues();
			contentValue.put("buttonstatus", global.downloadstatus.pause+"");
			global.db.UpdataEntry("tt", contentValue, "rowid=?", new String[]{mStringIndex});
		}


		Logger.d("close", global.mapDT + "");
		global.SendMessageToUI(1, mStringIndex);
		if (m_bClear)
		{
			global.SendMessageToUI(5, mStringIndex);
		}
		// An allowed-only download gives up its allow-queue entry when it ends, whatever the
		// status.
		if(m_bOnlyDown && m_AllowDownId != null)
		{
			global.AllowDownQueueDelete(m_AllowDownId);
		}
	}

	@Override
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Must run before the copy loop reads m_bOnlyDown.
		OnlyDownCheck(mUrl);
		ContentValues contentValue = new ContentValues();
		// contentValue is filled from mUrl here. It serves both as the values of a new row and,
		// below, as the source of download_url and the folder names.
		Tool.GetUntxUrlParam(mUrl, contentValue);
		mProduct_id = contentValue.getAsString("product_id");
		mUser_id = contentValue.getAsString("user_id");
		mChannel_id = contentValue.getAsString("channel_id");
		mName = contentValue.getAsString("name");
		// Product, channel and user ids together identify an entry. An existing row is reused, so
		// its status and progress carry over.
		JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT rowid FROM tt WHERE product_id= ? AND channel_id = ? AND user_id = ?", new String[]
		{ contentValue.getAsString("product_id"), contentValue.getAsString("channel_id"), contentValue.getAsString("user_id") });
		if (!jsonsqlRuturn.isNull("0"))
		{
			try
			{
				mStringIndex = jsonsqlRuturn.getJSONObject("0").getString("rowid");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		} else
		{
			// The value returned by AddEntry becomes the row key for the rest of this thread.
			mStringIndex = global.db.AddEntry("tt", contentValue) + "";
		}
		Logger.d(Tag, " global.mapDT 1 "+ global.mapDT);
		// If another thread already owns this row, this one returns without updating the row or
		// calling close().
		if (false == global.mapDtcontains(mStringIndex))
		{
			global.mapDtAdd(mStringIndex, this);
			Logger.d(Tag, "global.mapDT 2 " + global.mapDT);
			Logger.d(Tag, "global.mapDT size=" + global.mapDT.size());
			URL url;
			mUrl = contentValue.getAsString("download_url");
			try
			{
				url = new URL(mUrl);
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();  
				// Redirects are not followed, so the target's Location header can be read. Its
				// last path segment becomes the file name.
				ucon.setInstanceFollowRedirects(false);  
				mFinalUrl = ucon.getHeaderField("Location");  
				ucon.disconnect();
			} catch (MalformedURLException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			if (global.NetworkType.NoNetwork == global.GetNetworkType())
			{
				close(null, 4);
			} else
			{
				if (null == mFinalUrl)
				{
					close(null, 4);
					return;
				}
				// E.g. a Location ending in "files/game.apk", with user 7 and channel 3, gives the
				// file <SavePath>/25TTDownLoad/7/3/game.apk.
				String FileName = mFinalUrl.substring(mFinalUrl.lastIndexOf("/") + 1, mFinalUrl.length());
				String basePath = mTargetPath + "/25TTDownLoad/" + contentValue.getAsString("user_id") + "/"
						+ contentValue.getAsString("channel_id") + "/";
				mTargetFileName = basePath + FileName;
				String downloadRoot = mTargetPath + "/25TTDownLoad/";
				// The ids and the file name all come from URLs, so each level is checked with
				// canonical paths. This keeps the user folder, the channel folder and the file
				// under 25TTDownLoad.
				if (!isInsideFolder(downloadRoot, mTargetPath + "/25TTDownLoad/" + contentValue.getAsString("user_id"))
						|| !isInsideFolder(downloadRoot, basePath)
						|| !isInsideFolder(basePath, mTargetFileName))
				{
					close(null, 4);
					return;
				}

				try
				{
					url = new URL(mFinalUrl);
					HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
					// Each level is passed separately because the permissions are set only on the
					// exact path given, not on the parents that mkdirs creates.
					CreatFileWithWriteable(mTargetPath + "/25TTDownLoad/");
					CreatFileWithWriteable(mTargetPath + "/25TTDownLoad/" + contentValue.getAsString("user_id"));
					CreatFileWithWriteable(mTargetPath + "/25TTDownLoad/" + contentValue.getAsString("user_id") + "/"
							+ contentValue.getAsString("channel_id"));
					File downloadFile = new File(mTargetFileName);
					mFileName = downloadFile;
					if (!downloadFile.exists())
					{
						try
						{
							downloadFile.createNewFile();
							mHasDownload = 0;
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					} else
					{
						// An existing partial file sets the resume offset to its length; e.g. 3000
						// bytes on disk requests "bytes=3000-".
						mHasDownload = downloadFile.length();
						httpUrlConnection.setAllowUserInteraction(true);
					}
					downloadFile.setReadable(true, false);
					downloadFile.setWritable(true, true);
					downloadFile.setExecutable(true, false);
					// Free space on the file's partition, in MiB. Below 50 it only sends UI
					// message 12, and the download still proceeds.
					long FreeSpace = downloadFile.getFreeSpace()/1024/1024;
					if(50 > FreeSpace)
					{
						global.SendMessageToUI(12, "out of memory");
					}
					httpUrlConnection.setRequestProperty("Range", "bytes=" + mHasDownload + "-");
					httpUrlConnection.setConnectTimeout(20000);
					httpUrlConnection.setReadTimeout(20000);
					httpUrlConnection.connect();
					int response = httpUrlConnection.getResponseCode();
					if ((200 == response) || (206 == response))
					{
						String strRange = httpUrlConnection.getHeaderField("content-range");
						if (strRange != null)
						{
							// Takes the start offset from Content-Range, the same way as in
							// AppUpdata; e.g. "bytes=3000-9999/10000" gives 3000.
							mHasDownload = Long.parseLong(strRange.substring("bytes=".length()).split("-")[0]);
						}
						// A response without Content-Range carries the whole file, so the partial
						// file is dropped and the offset reset to 0. The RandomAccessFile below
						// recreates the file.
						if (null == strRange && downloadFile.exists())
						{
							downloadFile.delete();
							mHasDownload = 0;
						}
						// The content length counts only the remaining bytes; e.g. offset 3000
						// plus 7000 remaining gives a total of 10000.
						mTotalSize = httpUrlConnection.getContentLength() + mHasDownload;
						contentValue.clear();
						contentValue.put("totalsize", mTotalSize + "");
						contentValue.put("progress", mHasDownload + "");
						contentValue.put("buttonstatus", global.downloadstatus.downloading+"");
						contentValue.put("apkpath", mFileName.toString());
						// The row is marked downloading, with its total and path, before the first
						// byte is written.
						global.db.UpdataEntry("tt", contentValue, "rowid=?", new String[]{mStringIndex});

						mInput = new BufferedInputStream(httpUrlConnection.getInputStream());
						mOutput = new RandomAccessFile(downloadFile, "rw");
						mOutput.seek(mHasDownload);
						int size = 0;

						byte[] data = new byte[4096];
						int Speed = 0;
						long oldTime = 0;
						// HasDownload and oldTime form the speed baseline. Because oldTime starts
						// at 0, the first chunk takes a sample at once.
						long HasDownload = mHasDownload;
						Logger.d(Tag, "global.bDownLoad =  " + global.bDownLoad);
						while (true)
						{
							size = mInput.read(data, 0, 4096);
							// The loop stops at end of stream, at 100 percent, on cancel, or when
							// global.bDownLoad turns false for a download that is not
							// allowed-only.
							if ((-1 != size) && (100 != mProgress) && (false == mbCancel)
									&& (true == global.bDownLoad || m_bOnlyDown))
							{
								mHasDownload += size;
								mOutput.write(data, 0, size);
								mProgress = (int) ((mHasDownload * 100) / mTotalSize);
								long nowtime = Calendar.getInstance().getTimeInMillis();
								long nInteval = nowtime - oldTime;
								// Speed is recomputed at most once per second, as KiB received
								// since the last sample; e.g. 524288 bytes gives 512. Between
								// samples, the previous value is resent with each chunk.
								if (1000 <= nInteval)
								{
									Speed = (int) ((mHasDownload - HasDownload) / 1024);
									oldTime = nowtime;
									HasDownload = mHasDownload;
								}
								UpdataUI(Speed);
							} 
							else
							{
								break;
							}
						}
						close(httpUrlConnection, 0);
					} 
					else
					{
						Logger.d(Tag, FileName + "  response code " + response + " " + httpUrlConnection.getResponseMessage());
						close(httpUrlConnection, 1);
						// A 416 means the requested range cannot be served, which may happen when
						// the file on disk is already complete. upDataExistFiledb checks this
						// after close().
						if (416 == response)
						{
							upDataExistFiledb(mContext, downloadFile);
						}
					}
				} catch (MalformedURLException e)
				{
					e.printStackTrace();
					close(null, 4);
				} catch (IOException e)
				{
					e.printStackTrace();
					// An I/O failure mid-transfer pauses the row with its progress saved, so a
					// later run resumes from the file length.
					close(null, 2);
				}
			}
		}
	}

	/**
	 * Every call posts to notification id 0, so all downloads share one slot and the latest
	 * message replaces the earlier one. Tapping the notification opens MainActivity as a launcher
	 * start.
	 */
	public void myNotification(String AppName, String TipsMessage)
	{
		Logger.d("myNotification", AppName + " " + TipsMessage);
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentItent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(AppName).setContentText(TipsMessage).setContentIntent(contentItent)
				.setTicker(AppName + " " + TipsMessage).setAutoCancel(true);

		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(0, mBuilder.build());

	}

	/**
	 * @param context
	 *            :Context
	 * @param apkFile
	 *            :File
	 */
	public void upDataExistFiledb(Context context, File apkFile)
	{
		// Acts only while the row's status is still download. It requests the file again and
		// compares the full length with the bytes on disk: if they match, the row becomes
		// installable with its package name and path; otherwise the partial file is deleted.
		JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT buttonstatus FROM tt where rowid= ?", new String[]{mStringIndex});
		if (!jsonsqlRuturn.isNull("0"))
		{
			try
			{
				String ButtonstatusString = jsonsqlRuturn.getJSONObject("0").getString("buttonstatus");
				if (ButtonstatusString.equals(global.downloadstatus.download+""))
				{
					try
					{
						URL tmpUrl = new URL(mFinalUrl);
						HttpURLConnection tmphttpUrlConnection = (HttpURLConnection) tmpUrl.openConnection();
						tmphttpUrlConnection.connect();
						long tmplFilesize = tmphttpUrlConnection.getContentLength();
						// Equal sizes mean the local file is complete; e.g. 10000 bytes on disk
						// against a 10000-byte response.
						if (tmplFilesize != mHasDownload)
						{
							apkFile.delete();
							mHasDownload = 0;
						} else
						{
							ContentValues contentValues = new ContentValues();
							contentValues.put("progress", "" + mHasDownload);
							contentValues.put("totalsize", "" + mHasDownload);
							contentValues.put("buttonstatus", global.downloadstatus.install+"");
							contentValues.put("packagename", GetApkPackageName(context, apkFile.toString()));
							contentValues.put("apkpath", apkFile.toString());
							global.db.UpdataEntry("tt", contentValues, "rowid=?", new String[]{mStringIndex});
							global.mapDtDelete(mStringIndex);

						}
						tmphttpUrlConnection.disconnect();
					} catch (MalformedURLException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				// This runs for any existing row, whatever its status: progress becomes 100 only
				// if the file is still on disk after the check above.
				mProgress = apkFile.exists() ? 100 : 0;
				UpdataUI(-1);
				Logger.d(Tag, "upDataExistFiledb 2");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Parses the archive at ApkPath without installing it, and returns null when the file is not a
	 * readable package.
	 */
	public String GetApkPackageName(Context context, String ApkPath)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo packageinfo = pm.getPackageArchiveInfo(ApkPath, PackageManager.GET_ACTIVITIES);
		if (packageinfo == null)
		{
			return null;
		}
		return packageinfo.applicationInfo.packageName;

	}

	/**
	 * Sends UI message 3 with a snapshot of this download. The ids let the UI find its entry, and
	 * every number is sent as a string.
	 */
	private void UpdataUI(int Speed)
	{
		try
		{
			JSONObject jsonSend = new JSONObject();
			jsonSend.put("product_id", mProduct_id);
			jsonSend.put("progress", mHasDownload + "");
			jsonSend.put("percent", mProgress + "");
			jsonSend.put("Speed", Speed + "");
			jsonSend.put("user_id", mUser_id);
			jsonSend.put("channel_id", mChannel_id);
			jsonSend.put("totalsize", mTotalSize+ "");
			global.SendMessageToUI(3, jsonSend);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same canonical-path check as in AppUpdata: a trailing separator stops a sibling folder from
	 * matching, and an IOException counts as outside.
	 */
	private boolean isInsideFolder(String basePath, String targetPath)
	{
		try
		{
			String base = new File(basePath).getCanonicalPath();
			String target = new File(targetPath).getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				base += File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates missing folders. The given path is then readable and executable by everyone, but
	 * writable only by the owner.
	 */
	private void CreatFileWithWriteable(String basePath)
	{
		File baseFile = new File(basePath);
		if (!baseFile.exists())
		{
			try
			{
				baseFile.mkdirs();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		baseFile.setReadable(true, false);
		baseFile.setWritable(true, true);
		baseFile.setExecutable(true, false);
	}

	/**
	 * Takes the URL text from "&user_id" up to, but not including, "&icon="; e.g.
	 * "…&user_id=7&channel_id=3&icon=x" gives "&user_id=7&channel_id=3". Both markers must be
	 * present, in that order. This method never clears m_bOnlyDown.
	 */
	public void OnlyDownCheck(String url)
	{
		String Pid_Uid_Cid = url.substring(url.indexOf("&user_id", 0),url.indexOf("&icon=",0));
		m_AllowDownId = Pid_Uid_Cid;
		if(global.AllowDownQueueContains(Pid_Uid_Cid))
		{
			m_bOnlyDown = true;
		}
	}
}
