/*
 * Lets JavaScript in a WebView drive the app's download manager and settings. Page script calls
 * the @JavascriptInterface methods to read and change shared fields on global, to query or update
 * the tt download table and the config table through global.db, and to send numbered messages to
 * the UI through global.SendMessageToUI. A download row is found by its product, channel and user
 * ids, and the first result row, under key "0", supplies the rowid, apk path or status used next.
 * setConfig and setUser write their settings to config row 1. Popups are posted to mView, and
 * recent searches are kept as a small JSON file under SavePath.
 */
package cn.tt25;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
	private static final String Tag = "WebAppInterface";
	/**
	 * Used for the clipboard, for toasts, and to locate this app's installed package file in
	 * getInviteCode.
	 */
	Context mContext;
	/**
	 * Anchor view for every popup, and the view whose post() moves popup work onto the UI thread.
	 */
	View mView;
	/** Instantiate the interface and set the context */
	WebAppInterface(Context c, View v) {
		mContext = c;
		mView=v;
	}

	/**
	 * Reports both settings as 0/1 flags. wifi_download follows GetOnlyWifi directly, while
	 * wifi_load_image is the inverse of global.showpicture, so showpicture true gives 0.
	 */
	@JavascriptInterface
	public String getConfig() {
		Logger.d(Tag,"getConfig");
		JSONObject jsonObjectReturn = new JSONObject();
		try {
			if(global.GetOnlyWifi())
			{	
					jsonObjectReturn.put("wifi_download", 1);	
			}
			else
			{
						jsonObjectReturn.put("wifi_download", 0);
						
			}
			if(global.showpicture)
			{
					jsonObjectReturn.put("wifi_load_image", 0);	
			}
			else
			{
					jsonObjectReturn.put("wifi_load_image", 1);
							
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObjectReturn.toString();
	}
	/**
	 * Accepts the JSON shape getConfig returns and saves both values to config row 1 as the
	 * strings "true" or "false". A missing key makes getInt throw, and the exception is only
	 * printed. If wifi_download is the missing key, showpicture has already changed in memory but
	 * nothing reaches the database.
	 */
	@JavascriptInterface
	public void setConfig(String inString)
	{
		Logger.d(Tag,"setConfig");
		try {
			JSONObject jsonObject = new JSONObject(inString);
			if(1 == jsonObject.getInt("wifi_load_image"))
			{
				global.showpicture = false;
			}
			else
			{
				global.showpicture = true;
			}	
			
			if(1 == jsonObject.getInt("wifi_download"))
			{
				Logger.d(Tag,"setConfigwifi1");
					global.SetOnlyWifi(true);	//0: disable 1:enable		
			}
			else
			{
				Logger.d(Tag,"setConfigwifi0");
				global.SetOnlyWifi(false);
			}
			
			ContentValues contentValues=new ContentValues();
			// Reads the value back through GetOnlyWifi rather than reusing the parsed flag, so the
			// stored text is whatever the setter kept.
			contentValues.put("wifidownload", ""+global.GetOnlyWifi());
			contentValues.put("showpicture", ""+global.showpicture);
			global.db.UpdataEntry("config", contentValues,"rowid=?",new String[]{"1"});
			Logger.d(Tag,"jsonObject:"+jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@JavascriptInterface
	public void clearCache()
	{
		// Only sends message 4 to the UI; the clearing itself happens wherever that message is
		// handled.
		Logger.d(Tag,"clearCache" );
		global.SendMessageToUI(4,"ClearCache");
	}

	@JavascriptInterface
	public void allStart(int nUser_Id,int nChannel_id) {
		// Sets the current user and channel in memory only, unlike setUser, which also saves them,
		// and then sends message 2.
		Logger.d(Tag,"allStart" +"User_Id"+nUser_Id + "Channel_id"+nChannel_id);
			global.userId=""+nUser_Id;
			global.SetChannel("" + nChannel_id);
			global.SendMessageToUI(2,"RecoverDownload");
	}

	@JavascriptInterface
	public void allPause(int nUser_id,int nProduct_id,int nChannel_id) {
		// A user id of -1 pauses every download through global.allPause. Any other id cancels only
		// the matching download, and only if its rowid has a DownloadThread in global's map.
		Logger.d(Tag, "allPause " +nUser_id+" "+nProduct_id+" "
		+nChannel_id);
		if(-1 != nUser_id)
		{
			Logger.d(Tag, "allPause 2" +nUser_id+" "+nProduct_id+" "
			+nChannel_id);
			JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT rowid FROM tt WHERE product_id= ? AND channel_id = ? AND user_id = ?", new String[] { "" + nProduct_id,"" + nChannel_id,""+nUser_id });
			Logger.d(Tag, "allPause"+jsonsqlRuturn.toString());
			try {
				// Query results hold rows under the string keys "0", "1" and so on; a null "0"
				// means no row matched, so nothing is cancelled.
				if(!jsonsqlRuturn.isNull("0") )
				{
						JSONObject jsonObject=jsonsqlRuturn.getJSONObject("0");
						DownloadThread dT=global.mapDtGetDt(jsonObject.getString("rowid"));
						if( null != dT){
							dT.setCancel(true);	
						}
					
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			Logger.d(Tag, "allPause 3" +nUser_id+" "+nProduct_id+" "
			+nChannel_id);
			global.allPause();
		}


	}

	@JavascriptInterface
	public String clearComplete(int nUser_Id,int nChannel_id){
		// Hides finished entries, those whose button status is open or install, for this user and
		// channel by setting downloadshow to hide, and returns the rows that were visible before
		// the update.
		Logger.d(Tag,"clearComplete" +"User_Id "+nUser_Id + " Channel_id "+nChannel_id);
		// The select must run before the update: afterwards these rows no longer match
		// downloadshow = show, and the caller could not learn which products were cleared.
		JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT product_id,user_id, channel_id FROM tt WHERE User_Id = ? AND downloadshow = ? AND (buttonstatus = ? OR buttonstatus = ?) AND channel_id = ?", new String[] { "" + nUser_Id, ""+global.downloadShow.show,
		"" + global.downloadstatus.open,"" + global.downloadstatus.install, "" + nChannel_id});
		ContentValues contentValues=new ContentValues();
		contentValues.put("downloadshow",""+global.downloadShow.hide);
		// The update has no downloadshow filter, so rows already hidden are rewritten with the
		// same value.
		global.db.UpdataEntry("tt", contentValues, "User_Id = ? AND (buttonstatus = ? OR buttonstatus = ?) AND channel_id = ?",new String[]{""+nUser_Id,""+global.downloadstatus.open,""+global.downloadstatus.install, "" + nChannel_id});
		Logger.d(Tag, "clearComplete"+jsonsqlRuturn.toString());
		return jsonsqlRuturn.toString();
		
	}

	@JavascriptInterface
	public String getAllDownload(int nUser_Id,int nChannel_id){
	// Returns every visible row for the user and channel as the JSON text that queryEntry builds.
	JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT user_id,product_id,channel_id,icon,buttonstatus,name,progress,totalsize FROM tt WHERE User_Id = ? AND downloadshow = ? AND channel_id = ?",new String[] { "" + nUser_Id,""+global.downloadShow.show,"" + nChannel_id});
	return jsonsqlRuturn.toString();
	
	}

	@JavascriptInterface
	public String getInviteCode(){
		// Scans this app's own package file for the first entry whose name starts with
		// META-INF/channel_ and returns the text between that 17-character prefix and .txt; for
		// example META-INF/channel_abc.txt gives abc. The result stays "0" when no such entry
		// exists or the file cannot be read.
		String strInviteCode="0";
		File appsDir=new File(mContext.getPackageResourcePath());
		try {
			   ZipFile file = new ZipFile(appsDir);
			   try {
			    for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements();) {
			     ZipEntry entry = entries.nextElement();
			     if(entry.getName().startsWith("META-INF/channel_"))
			     {
			    	 int End = entry.getName().indexOf(".txt");
			    	 strInviteCode = entry.getName().substring(17,End);
			    	 break;
			     }
			    }
			    
			   } finally {
			    // Closed in finally so the zip handle is released even when the scan throws.
			    file.close();
			   }
			  } catch (ZipException e) {
			   e.printStackTrace();
			  } catch (IOException e) {
			   e.printStackTrace();
			  }
			return strInviteCode;
		
	}

	@JavascriptInterface
	public void openApp(int nUser_id,int nProduct_id,int nChannel_id) {
		// Looks up the package name and apk path of the matching row and hands both to
		// Tool.OpenApp; with no matching row nothing is opened.
		Logger.d(Tag,"openApp" + "nUser_id" +nUser_id+"nProduct_id"+nProduct_id+"nChannel_id"+nChannel_id);
		JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT packagename,apkpath FROM tt WHERE product_id= ? AND channel_id = ? AND user_id = ?", new String[] { "" + nProduct_id,"" + nChannel_id,""+nUser_id });
		Logger.d(Tag, "installApp"+jsonsqlRuturn.toString());
		try {
			if(!jsonsqlRuturn.isNull("0"))
			{
			JSONObject jsonObject=jsonsqlRuturn.getJSONObject("0");
			Tool.OpenApp(mContext, jsonObject.getString("packagename"), new File(jsonObject.getString("apkpath")));
			Logger.d(Tag, "installApp"+jsonObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	
		
	}

	@JavascriptInterface
	public void installApp(int nUser_id,int nProduct_id,int nChannel_id) {
		// Works like openApp but passes only the stored apk path, to Tool.installApp.
		Logger.d(Tag,"installApp" + "nUser_id "+nUser_id  + "nProduct_id " +nProduct_id + "nChannel_id "+nChannel_id);
		JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT apkpath FROM tt WHERE product_id= ? AND channel_id = ? AND user_id = ?", new String[] { "" + nProduct_id,"" + nChannel_id,""+nUser_id });
		Logger.d(Tag, "installApp"+jsonsqlRuturn.toString());
		try {
			if(!jsonsqlRuturn.isNull("0"))
			{
			JSONObject jsonObject=jsonsqlRuturn.getJSONObject("0");
			Tool.installApp(mContext, new File(jsonObject.getString("apkpath")));
			Logger.d(Tag, "installApp"+jsonObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
	}

	@JavascriptInterface
	public void setUser(int nUserid,int nChannel_id){
		// Unlike allStart and showPopup, this also saves the channel and user id to config row 1.
		Logger.d(Tag,"setUser"+ "nUserid " + nUserid+"Channel_id "+nChannel_id );
		 global.userId=""+nUserid;
		 global.SetChannel(""+nChannel_id);
		 ContentValues contentValues=new ContentValues();
		 // Reads the channel back through GetChannel, so the stored value is whatever SetChannel
		 // kept.
		 contentValues.put("channel_id",global.GetChannel());
		 contentValues.put("user_id",global.userId);
		 global.db.UpdataEntry("config", contentValues,"rowid=?",new String[]{"1"});
	}

	@JavascriptInterface
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void paste(String message){
		// API 11 and later use android.content.ClipboardManager with a plain-text ClipData; older
		// devices use android.text.ClipboardManager.setText instead.
		Logger.d(Tag,"paste "+Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("25ttShare", message);
			clipboard.setPrimaryClip(clip);
		}
		else
		{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(message);
		}

	}
	
	@JavascriptInterface
	public int allowDownload(int  nPid,int nUid,int nCid){
		// Returns 1 when the download may proceed and 0 otherwise. The three ids are stored on
		// global before any check, whatever the outcome.
		Logger.d(Tag,"allowDownload " +" Pid " + nPid + " Uid" + nUid + " Cid "+nCid);
		int nRet=0;
		global.nPid=nPid;
		global.nUid=nUid;
		global.nCid=nCid;
		// When global.bDownLoad is set the answer is 1 and the block below is skipped.
		if(global.bDownLoad)
		{
			nRet=1;
		}
		Logger.d(Tag,"allowDownload global.bDownLoad + " + global.bDownLoad);
		// With bDownLoad off, 0 comes back at once if there is no network or the wifi-only setting
		// is off; only wifi-only with a network leads to the checks below.
		if(!global.bDownLoad&&global.NetworkType.NoNetwork!=global.GetNetworkType()&&global.GetOnlyWifi())
		{
			// Key checked against the allow-download queue and sent with message 26; for example
			// pid 7, uid 3, cid 2 gives &user_id=3&channel_id=2&product_id=7.
			String sendString = "&user_id=" + nUid + "&channel_id=" + nCid + "&product_id=" + nPid;
			if(global.AllowDownQueueContains(sendString))
			{
				nRet=1;
			}
			else
			{
				JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT buttonstatus FROM tt WHERE product_id= ? AND channel_id = ? AND user_id = ?",
				new String[] { "" + nPid,"" + nCid,""+nUid });
				Logger.d(Tag, "allowDownload 111111 "+jsonsqlRuturn.toString());
				// Outcomes: status pause sends message 26 and returns 0; any other status returns
				// 1; a row with a null status returns 0 with no message; no row at all sends
				// message 26 and returns 0.
				if(!jsonsqlRuturn.isNull("0") )
				{
					try {
								JSONObject jsonObject=jsonsqlRuturn.getJSONObject("0");
								if(!jsonObject.isNull("buttonstatus"))
								{
								if((jsonObject.getString("buttonstatus")).equalsIgnoreCase("pause"))
								{
									global.SendMessageToUI(26, sendString);
								}
								else
								{
									nRet=1;
								}
							}
							} catch (JSONException e) {
							e.printStackTrace();
				}
				
				}
				else
				{
					global.SendMessageToUI(26, sendString);
					
				}
				
			}
			
		}
		return nRet;
	}

	
	@JavascriptInterface
	public void deletedTask(int nUser_id,int nProduct_id,int nChannel_id){
		// If the task's rowid has no DownloadThread in global's map, message 5 carrying the rowid
		// goes to the UI. Otherwise the thread gets m_bClear set before setCancel, so the flag is
		// in place when the cancel is handled.
		Logger.d(Tag,"deletedTask" +"nUser_id "+nUser_id+"nProduct_id " + nProduct_id + "nChannel_id "+nChannel_id);
		JSONObject jsonsqlRuturn = global.db.queryEntry("SELECT rowid FROM tt WHERE product_id= ? AND channel_id = ? AND user_id = ?",
		new String[] { "" + nProduct_id,"" + nChannel_id,""+nUser_id });
		Logger.d(Tag, "deletedTask "+jsonsqlRuturn.toString());
		if(!jsonsqlRuturn.isNull("0") )
		{
			try {
				String id = jsonsqlRuturn.getJSONObject("0").getString("rowid");
				if(!global.mapDtcontains(id))
				{
					global.SendMessageToUI(5,id );
				}
				else
				{
					DownloadThread dT =global.mapDtGetDt(id);
					dT.m_bClear=true;
					dT.setCancel(true);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}

	@JavascriptInterface
	public void share(String image_url,String ShareMessage,String APK_URL,String ShareTitle){
	    // Acts only when all four strings are non-empty: it shows a toast, stores the share data
	    // on global and sends message 24. Otherwise the call does nothing.
	    Logger.d(Tag,"ShareMessage " + ShareMessage + "image_url "+image_url+ " APK_URL "+APK_URL+" ShareTitle "+ ShareTitle);
		 if(!image_url.isEmpty()&&!ShareMessage.isEmpty()&&!APK_URL.isEmpty()&&!ShareTitle.isEmpty())
	     {
			Toast.makeText(mContext, "正在打开分享菜单", Toast.LENGTH_SHORT).show();
	    	global.shareImageUrl = image_url;
	    	global.ShareMessage = ShareMessage;
	    	global.ShareUrl =  APK_URL;
	    	global.shareTitle = ShareTitle;
			global.SendMessageToUI(24,"start Share");
			
	     }
	}

	@JavascriptInterface
	public void retry_network(){
		// Sends message 6 when GetNetworkType reports any network and message 11 when it reports
		// none.
		if(global.NetworkType.NoNetwork != global.GetNetworkType() )
		{
				global.SendMessageToUI(6, "Reload main webpage");
		}		
		else
		{
			global.SendMessageToUI(11,"network setting");
		}			
	}

	@JavascriptInterface
	public void showPopup(int nUser_Id,int nChannel_id){
		// Sets user and channel in memory, then shows global.popupWindow at the top right, offset
		// by ScreenHeightoffset. Bridge calls arrive on a WebView background thread, so
		// showAtLocation is posted to mView to run on the UI thread.
		Logger.d(Tag,"showPopup User_Id " + nUser_Id + "Channel_id " +nChannel_id);
		 global.userId=""+nUser_Id;
		 global.SetChannel(""+nChannel_id);
		 mView.post(new Runnable() {
			@Override
			public void run() {
				global.popupWindow.showAtLocation(mView, Gravity.RIGHT | Gravity.TOP, 0, global.ScreenHeightoffset );
			}
		 });
	}
	
	@JavascriptInterface
	public void showAccountPopup(){
		// Same posting pattern as showPopup, for global.AccountPopup, without touching user or
		// channel.
		Logger.d(Tag,"showAccountPopup " );
		 mView.post(new Runnable() {
			@Override
			public void run() {
				global.AccountPopup.showAtLocation(mView, Gravity.RIGHT | Gravity.TOP, 0, global.ScreenHeightoffset );
			}
		 });
	}
	
	@JavascriptInterface
	public void showDetailPopup(String image_url,String ShareMessage,String APK_URL,String ShareTitle){
		// The popup is shown even when a string is empty; the share fields then keep the values
		// left by the previous share or showDetailPopup call.
		Logger.d(Tag,"showDetailPopup " + ShareMessage + "image_url "+image_url+ " APK_URL "+APK_URL+" ShareTitle "+ ShareTitle);
		if(!image_url.isEmpty()&&!ShareMessage.isEmpty()&&!APK_URL.isEmpty()&&!ShareTitle.isEmpty())
	     {
	    	global.shareImageUrl = image_url;
	    	global.ShareMessage = ShareMessage;
	    	global.ShareUrl =  APK_URL;
	    	global.shareTitle = ShareTitle;
	     }
		 mView.post(new Runnable() {
			@Override
			public void run() {
				global.Detailpopup.showAtLocation(mView, Gravity.RIGHT | Gravity.TOP, 0, global.ScreenHeightoffset );
			}
		 });
	}
	@JavascriptInterface
	public void ShowDialog(String strStatus,String tipmessage) {
		// Maps a status string to a UI message: "1" gives 18; "0" gives 17 with a fixed page
		// address; "10000" or "1000" gives 20 carrying tipmessage. Any other status is ignored.
		Logger.d(Tag,"ShowDialog " +strStatus );
		if(strStatus.equalsIgnoreCase("1"))
		{
			global.SendMessageToUI(18, "bank" );//没有绑定银行卡
		}
		else if(strStatus.equalsIgnoreCase("0"))//未登录
		{
			global.SendMessageToUI(17, "http://m.portal.example/member/account/index");
		}
		else if(strStatus.equalsIgnoreCase("10000")||strStatus.equalsIgnoreCase("1000"))
		{
			global.SendMessageToUI(20, tipmessage );
			
		}
		
	}
	
	@JavascriptInterface
	public void screenshotsUrl(String url){
		// Closes any queued image downloads, then splits url on commas and sends each piece as
		// message 21. For a,b,c the loop sends a and b and leaves nLastSuccess at 4, and the tail
		// check then sends c. Adjacent commas send an empty piece.
		Logger.d(Tag,"screenshotsUrl " + url );
		String downloadUrl;
		int nLastSuccess=0;
		
		if(global.imageDownloadQueueThread.size()>0)
		{
			Logger.d(Tag,"screenshotsUrl 2" );
			global.ImageQueueCloseAll();
		}
		
		int nLast=0;
		for(int i=0;i< url.length();i++)
		{
			nLast = url.indexOf(",", i);
			if(-1!=nLast)
			{
				downloadUrl = url.substring(i, nLast);
				Logger.d(Tag,"screenshotsUrl " + downloadUrl );
				// Jumping i to the comma lets the loop's i++ start the next search just past it.
				i=nLast;
				nLastSuccess = nLast+1;
				global.SendMessageToUI(21, downloadUrl );
			}

		}
		// Sends the last piece, which has no comma after it. With no comma at all, nLastSuccess
		// stays 0 and the whole string is sent once. A trailing comma or an empty url leaves
		// nothing more to send.
		if(nLastSuccess < url.length())
		{
			Logger.d(Tag,"screenshotsUrl " + url.substring(nLastSuccess,url.length()) );
			downloadUrl = url.substring(nLastSuccess,url.length());
			global.SendMessageToUI(21, downloadUrl );
		}
		Toast.makeText(mContext, "图片加载之中......", Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public String getRecentSearchRecord(){
		// Returns the stored records re-serialized through JSONObject, or an empty string when the
		// file is missing, empty or not valid JSON.
		String returnString = "";
		JSONObject jsonObject;
		String RecordPathString = global.SavePath+"/25TTDownLoad/SearchRecord.txt";
		File RecordFile = new File(RecordPathString);
		if(RecordFile.exists())
		{
			String tmpString = Tool.ReadFromText(RecordFile);
			if(!tmpString.isEmpty())
			{
				try {
					jsonObject = new JSONObject(tmpString);
					returnString = jsonObject.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		Logger.d(Tag," getRecentSearchRecord " + returnString );
		return returnString;
	}
	@JavascriptInterface
	public void clearRecentSearchRecord(){
		// Deletes and recreates the record file, so later calls find an existing empty file; if no
		// file existed, none is created.
		Logger.d(Tag,"clearRecentSearchRecord 1 " );
		String RecordPathString = global.SavePath+"/25TTDownLoad/SearchRecord.txt";
		File SearchRecordFile = new File(RecordPathString);
		if(SearchRecordFile.exists())
		{
			SearchRecordFile.delete();
			try {
				SearchRecordFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	@JavascriptInterface
	public void setRecentSearchRecord(String record){
		// Keeps at most ten recent searches in a JSON object keyed from "0" upward, newest at "0".
		// An empty record is ignored, and a missing or empty file starts a new list holding only
		// this record.
		Logger.d(Tag,"setRecentSearchRecord 1 " + record);
		JSONObject jsonObject;
			
		if(!record.isEmpty())
		{
			String RecordPathString = global.SavePath+"/25TTDownLoad/SearchRecord.txt";
			Tool.CreatFileWithWriteable(global.SavePath+"/25TTDownLoad/");
			File SearchRecordFile = new File(RecordPathString);
					if(SearchRecordFile.exists())
					{
						Logger.d(Tag,"setRecentSearchRecord 2 " );
						String text = Tool.ReadFromText(SearchRecordFile);
						if(!text.isEmpty())
						{
							Logger.d(Tag,"setRecentSearchRecord 4" + text);
							try {
								jsonObject = new JSONObject(text);
								JSONObject NewjsonObject = new JSONObject();
								int nlength = jsonObject.length();
								int nUpdate = -1;
								Logger.d(Tag,"setRecentSearchRecord 5" + jsonObject.toString());
								// Assumes the keys run from "0" without gaps; a missing key throws
								// JSONException, which is printed and leaves the file unchanged.
								for(int i=0;i<jsonObject.length();i++)
								{
								if((jsonObject.getString(""+i)).equalsIgnoreCase(record) )
								{
									nUpdate = i;
									break;
								}
								}
								NewjsonObject.put("0", record);
								// A new record goes first and the old list follows it. With ten
								// entries already stored the oldest is dropped, so old entries 0
								// to 8 follow the new one.
								if(-1 == nUpdate)
								{
									Logger.d(Tag,"setRecentSearchRecord 6");
									if(nlength > 9)
									{
										nlength --;
									}
									for(int j=0;j<nlength;j++)
									{
										NewjsonObject.put(""+NewjsonObject.length(),jsonObject.getString(""+j));
									}
								}
								else
								{
									// A repeated record, matched ignoring case, moves to the front
									// while the others keep their order; searching c in a,b,c,d
									// gives c,a,b,d.
									for(int j=0;j<nlength;j++)
									{
										if(nUpdate != j)
										{
											NewjsonObject.put(""+NewjsonObject.length(),jsonObject.getString(""+j));
										}
									}
								}
								// The file is emptied first because writeToFile writes from offset
								// 0 without truncating, so a shorter new text would otherwise
								// leave bytes of the old text behind it.
								clearRecentSearchRecord();
								writeToFile(SearchRecordFile, NewjsonObject.toString());
										
									
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}//没有文本的情况
						else
						{
							Logger.d(Tag,"setRecentSearchRecord 3 " );
							try {
								jsonObject = new JSONObject();
								jsonObject.put("0", record);
								writeToFile(SearchRecordFile, jsonObject.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}//文件不存在的情况
					else
					{
						Logger.d(Tag,"setRecentSearchRecord 4 " );
						try {
							SearchRecordFile.createNewFile();
							jsonObject = new JSONObject();
							jsonObject.put("0", record);
							writeToFile(SearchRecordFile, jsonObject.toString());
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
		}
	}
	
	/**
	 * Writes data from the start of an existing file using the platform default charset,
	 * overwriting but not truncating. Nothing is written when the file is missing or data is
	 * empty, and once opened the file is closed in finally.
	 */
	public void writeToFile(File file,String data) {
		RandomAccessFile output  = null;
		if(file.exists()&&!data.isEmpty())
		try {
			output= new RandomAccessFile(file, "rw");
			output.write(data.getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(output!=null){
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
