/*
 * Holds the app's process-wide state in static fields, with most pieces read and written through
 * accessors that each take a fair ReentrantLock of their own. Download threads are tracked in
 * mapDT plus DownLoadingQueue, pending URLs in DownLoadWaitQueue, image work in
 * imageDownloadQueueThread plus imageDownloadIdQueue, and allowed ids in AllowDownQueue.
 * Add_updata_UrlTodb writes queued and paused URLs to the SQLite table, and it needs db to be
 * assigned first. The network type, the wifi-only setting and the exit flag together decide
 * whether downloads may run and whether messages reach MainHandler.
 */
package cn.tt25;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.provider.BaseColumns;
import android.widget.PopupWindow;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class global {

	private final static String Tag = "global";
	public final static String mBaseUrl = "http://m.shop.example";
	public static final String bankUrl = "/member/account/index";

	public static String SavePath;
	/**
	 * Download threads keyed by id. Change it only through the mapDt methods so that
	 * DownLoadingQueue keeps the same ids.
	 */
	public static Map<String, DownloadThread> mapDT = new HashMap<String , DownloadThread>();
	public static PopupWindow Detailpopup,AccountPopup;
	public enum  NetworkType{
		NoNetwork,WIFI,Mobile,other;
	}
	public enum downloadstatus{
		download,downloading,install,open,pause;
	}
	public enum downloadShow{
		show,hide;
	}
	
	public static PopupWindow popupWindow = null;
	/**
	 * mapDT and DownLoadingQueue are changed together under Dtlock so that the ids in both stay in
	 * step. The queue keeps the order threads were added. Re-adding an id replaces the map entry
	 * and keeps the id's place in the queue.
	 */
	public static void mapDtAdd(String id,DownloadThread dt) {
		Dtlock.lock();
		try {
			if (null == mapDT.put(id, dt))
				DownLoadingQueue.add(id);
		} finally {
			Dtlock.unlock();
		}
	}
	public static void mapDtDelete(String id) {
		Dtlock.lock();
		try {
			mapDT.remove(id);
			DownLoadingQueue.remove(id);
		} finally {
			Dtlock.unlock();
		}
	}
	public static int mapDtGetSize() {
		Dtlock.lock();
		try {
			return mapDT.size();
		} finally {
			Dtlock.unlock();
		}
	}
	public static DownloadThread mapDtGetDt(String id) {		
		Dtlock.lock();
		try {
			return mapDT.get(id);
		} finally {
			Dtlock.unlock();
		}
	}
	public static boolean mapDtcontains(String id) {
		Dtlock.lock();
		try {
			return mapDT.containsKey(id);		
		} finally {
			Dtlock.unlock();
		}
	}
	
	/**
	 * Cancels the threads in the order they were added by always taking the front of
	 * DownLoadingQueue, then empties the map. Every queued id needs a map entry, because setCancel
	 * is called on the lookup result; mapDtAdd and mapDtDelete keep the two collections matched.
	 */
	public static void mapDtcloseAll() {
		Dtlock.lock();
		try {
			// The size is read once before the loop because removeFirst shrinks the list on every
			// pass.
			int nLen = DownLoadingQueue.size();
			for (int i = 0; i < nLen; i++) {
				DownloadThread dt = mapDT.get(DownLoadingQueue.getFirst());
				DownLoadingQueue.removeFirst();
				dt.setCancel(true);
			}
			
			mapDT.clear();
		} finally {
			Dtlock.unlock();
		}
	}
	
	/**
	 * Passes the flag to SetOnlyDown on every tracked thread in queue order, and takes
	 * AllowDownlock while Dtlock is held. AllowDownQueue is emptied on the first pass only,
	 * because its size is 0 after that. For example, with 3 threads and 2 allowed ids, pass one
	 * clears the ids and passes two and three skip the clear. With no threads queued, the allowed
	 * ids are left alone.
	 */
	public static void SetDtAllowDownload(boolean bStauts) {
		Dtlock.lock();
		try {
			int nLen = DownLoadingQueue.size();
			DownloadThread dt = null;
			for(int i=0; i < nLen ; i++) {
				dt = mapDT.get(DownLoadingQueue.get(i));
				dt.SetOnlyDown(bStauts);
				if(GetAllowDownQueueSize() > 0) {
					AllowDownQueueClear();
				}
			}
		} finally {
			Dtlock.unlock();
		}
	}
	
	/**
	 * Starts as Mobile until UpdataNetWorkType runs. Read and write it through GetNetworkType and
	 * SetNetworkType, which hold wifilock.
	 */
	public static NetworkType eNetworkType = NetworkType.Mobile;
	public static  ReentrantLock dblock = new ReentrantLock(true);
	public static  untxSql db = null;
	public static ReentrantLock Dtlock = new ReentrantLock(true);
	public static ReentrantLock wifilock = new ReentrantLock(true);
	public static ReentrantLock mainhandlerlock = new ReentrantLock(true);
	/**
	 * Defaults to wifi-only. SetOnlyWifi and GetOnlyWifi guard it with OnlyWifilock.
	 */
	public static boolean bDownLoadOnlyWifi = true;
	public static ReentrantLock OnlyWifilock = new ReentrantLock(true);
    /**
     * SendMessageToUI sends nothing while this is null.
     */
    public static MainActivity.MyHandler MainHandler = null;
    public static ReentrantLock Queuelock = new ReentrantLock(true);
    /**
     * Set by SetOnlyWifi and UpdataNetWorkType from the wifi-only setting and the current network
     * type.
     */
    public static boolean bDownLoad = true;
    /**
     * URLs waiting to download, without duplicates, guarded by Queuelock. DownLoadingQueue holds
     * the ids of running threads in the order they were added.
     */
    public static LinkedList<String> DownLoadWaitQueue = new LinkedList<String>();
    public static LinkedList<String> DownLoadingQueue = new LinkedList<String>();
    
	public static NetworkType GetNetworkType (){
		wifilock.lock();
		try {
			return eNetworkType;
		} finally {
			wifilock.unlock();
		}		
	}
	public static void SetNetworkType (NetworkType eStatus ){
		wifilock.lock();
		try {
			 eNetworkType = eStatus;
		} finally {
			wifilock.unlock();
		}
	}
	
	/**
	 * Messages are dropped with no error while MainHandler is null or after SetExit(true).
	 * Exitlock is taken while mainhandlerlock is held.
	 */
	public static  void SendMessageToUI(int nWhat, Object oObj ) { 
		mainhandlerlock.lock();
		try {
			if( MainHandler != null && global.GetExit() == false
					) {
                Message msg = MainHandler.obtainMessage();
                msg.what = nWhat;
                msg.obj = oObj;
                MainHandler.sendMessage(msg);
			}
		} finally {
			mainhandlerlock.unlock();
		}
	}
	
	/**
	 * A URL already waiting is ignored, and nothing is written to the database for it. A new URL
	 * is appended, and its row is stored in the pause state while Queuelock is still held.
	 */
	public static void DownloadQueueAdd(String url){
		Queuelock.lock();
		try {
			if(DownLoadWaitQueue.contains(url))
				return;
			DownLoadWaitQueue.add(url);
			Logger.d(Tag, "DownLoadWaitQueue size = "+DownLoadWaitQueue.size());
			Add_updata_UrlTodb(url,""+downloadstatus.pause);
		} finally{
			Queuelock.unlock();
		}
	}
	
	public static void DownloadQueueRemove(String url){
		Queuelock.lock();
		try {
			DownLoadWaitQueue.remove(url);
		}finally {
			Queuelock.unlock();
		}
	}
	
	/**
	 * Each waiting URL is saved as pause before it leaves the queue, so the stored state shows it
	 * as paused rather than losing it.
	 */
	public static void DownloadWaitQueueRemoveAll() {
		Queuelock.lock();
		try {
			int nLen = DownLoadWaitQueue.size();
			for (int i = 0; i < nLen; i++) {
				global.Add_updata_UrlTodb(DownLoadWaitQueue.getFirst(),""+downloadstatus.pause);
				DownLoadWaitQueue.removeFirst();
			}
			DownLoadWaitQueue.clear();
		} finally {
			Queuelock.unlock();
		}
	}
	
	public static LinkedList<String> imageDownloadIdQueue = new LinkedList<String>();
	public static Map<String, ImageCompress> imageDownloadQueueThread = new HashMap<String, ImageCompress>();
	public static ReentrantLock Imagelock = new ReentrantLock(true);
	public static ReentrantLock imageDownloadIdQueuelock = new ReentrantLock(true);
	
	public static boolean bFrist = true;
	
	/**
	 * Duplicate ids are skipped, so each id appears at most once. Exceptions are swallowed here
	 * and in the other image and allow-list methods.
	 */
	public static void imageIdQueueAdd(String id) {
		imageDownloadIdQueuelock.lock();
		try {
			if (imageDownloadIdQueue.contains(id))
				return;
			imageDownloadIdQueue.add(id);
		}
		catch(Exception ex) {
			
		}
		finally{
			imageDownloadIdQueuelock.unlock();
		}
	}

	public static void imageIdQueueDelete(String id) {
		imageDownloadIdQueuelock.lock();
		try {
			imageDownloadIdQueue.remove(id);
		}
		catch(Exception ex) {
			
		}
		finally{
			imageDownloadIdQueuelock.unlock();
		}
	}
	
	public static boolean imageContains(String id) {
		boolean bExist = false;
		Imagelock.lock();
		try {
			if (imageDownloadQueueThread.containsKey(id))
				bExist = true;
		}
		catch(Exception ex) {
			
		}
		finally{
			Imagelock.unlock();
		}
		return bExist;
	}
	
	/**
	 * Putting an existing id replaces its thread, and the id list still holds one entry because
	 * imageIdQueueAdd skips duplicates. imageDownloadIdQueuelock is taken while Imagelock is held.
	 */
	public static void ImageQueueAdd(String id ,ImageCompress ICThread) {
		Imagelock.lock();
		try {
			imageDownloadQueueThread.put(id, ICThread);
			imageIdQueueAdd(id);
		}
		catch(Exception ex) {
			
		}
		finally{
			Imagelock.unlock();
		}
	}
	
	public static void ImageQueueDelete(String id ) {
		Imagelock.lock();
		try {
			imageDownloadQueueThread.remove(id);
			imageIdQueueDelete(id);
		}
		catch(Exception ex) {
			
		}
		finally{
			Imagelock.unlock();
		}
	}
	/**
	 * The loop count comes from the map size. Each pass takes the oldest id from
	 * imageDownloadIdQueue, cancels its thread and drops the id, and the map is cleared
	 * afterwards.
	 */
	public static void ImageQueueCloseAll() {
		Imagelock.lock();
		try {
			int nLen = imageDownloadQueueThread.size();
			ImageCompress dt = null ;
			for (int i = 0; i < nLen; i++) {
				dt = imageDownloadQueueThread.get(imageDownloadIdQueue.getFirst());
				imageDownloadIdQueue.removeFirst();
				dt.setCancel(true);
			}
			imageDownloadQueueThread.clear();
		}
		catch(Exception ex) {
			
		}
		finally{
			Imagelock.unlock();
		}
	}
	
	
	public static int nRet = 0;
	public static int nPid = 0;
	public static int nUid = 0;
	public static int nCid = 0;
	public static final String DATABASE_NAME = "25tt.db";
    public static final int DATABASE_VERSION = 2;
    /**
     * Table and column name constants for the download table and the config table. BaseColumns
     * adds the standard _ID name.
     */
    public static abstract class dataEntry implements BaseColumns {
        public static final String TABLE_NAME = "tt";
        public static final String COLUMN_NAME_AppName = "name";
        public static final String COLUMN_NAME_Progress = "progress";
        public static final String COLUMN_NAME_TotalSize = "totalsize";
        public static final String COLUMN_NAME_DownloadUrl= "download_url";
        public static final String COLUMN_NAME_ButtonStatus = "buttonstatus";
        public static final String COLUMN_NAME_DownloadShow = "downloadshow";
        public static final String COLUMN_NAME_PackageName = "packagename";
        public static final String COLUMN_NAME_OrginUrl= "orgin_url";
        public static final String COLUMN_NAME_iconUrl = "icon";
        public static final String COLUMN_NAME_APKPath= "apkpath";
        public static final String COLUMN_NAME_UserId = "user_id"; 
        public static final String COLUMN_NAME_ChannelId = "channel_id";
        public static final String COLUMN_NAME_ProductId = "product_id";
        
        public static final String TABLE_NAME_CONFIG = "config";
        public static final String COLUMN_NAME_WIFIDOWNLOAD = "wifidownload"; 
        public static final String COLUMN_NAME_PICUTURE = "showpicture";
        public static final String COLUMN_NAME_Config_USERID = "user_id";
        public static final String COLUMN_NAME_Config_ChannelId = "channel_id";
        public static final String COLUMN_NAME_Config_APPVERSION = "app_version"; 
    }
   
    
    public static final String TEXT_TYPE = " TEXT";
    public static final String COMMA_SEP = ",";
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + dataEntry.TABLE_NAME;
    public static final String SQL_DELETE_ENTRIES_Config =
            "DROP TABLE IF EXISTS " + dataEntry.TABLE_NAME_CONFIG;
    /**
     * Every column is TEXT. The composite key of user_id, channel_id and product_id allows one row
     * per product for each user and channel, and Add_updata_UrlTodb finds rows by those same three
     * values.
     */
    public static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + dataEntry.TABLE_NAME + " (" +
        		dataEntry.COLUMN_NAME_AppName + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_Progress + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_TotalSize + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_DownloadUrl + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_ButtonStatus + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_DownloadShow + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_PackageName + TEXT_TYPE + COMMA_SEP + 
    			dataEntry.COLUMN_NAME_OrginUrl + TEXT_TYPE + COMMA_SEP + 
    			dataEntry.COLUMN_NAME_iconUrl + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_APKPath + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_UserId + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_ChannelId + TEXT_TYPE + COMMA_SEP +
    			dataEntry.COLUMN_NAME_ProductId + TEXT_TYPE + COMMA_SEP +
    			"PRIMARY KEY (" + dataEntry.COLUMN_NAME_UserId + COMMA_SEP +
    			dataEntry.COLUMN_NAME_ChannelId + COMMA_SEP +
    			dataEntry.COLUMN_NAME_ProductId + ") )";

    /**
     * The config table has no primary key, so a second insert adds a further row instead of
     * replacing the first.
     */
    public static final String SQL_CREATE_ENTRIES_CONFIG =
            "CREATE TABLE " + dataEntry.TABLE_NAME_CONFIG + " (" +
           		dataEntry.COLUMN_NAME_WIFIDOWNLOAD + TEXT_TYPE + COMMA_SEP + 
           		dataEntry.COLUMN_NAME_Config_USERID + TEXT_TYPE + COMMA_SEP + 
           		dataEntry.COLUMN_NAME_Config_ChannelId + TEXT_TYPE + COMMA_SEP +
           		dataEntry.COLUMN_NAME_Config_APPVERSION + TEXT_TYPE + COMMA_SEP +
           		dataEntry.COLUMN_NAME_PICUTURE + 
           		TEXT_TYPE +" )";
    public static boolean showpicture = true;
    public static boolean bInit = false;
    /**
     * Both default to "0" until they are set. Channel_id is read and written through GetChannel
     * and SetChannel under Channellock.
     */
    public static String userId = "0",Channel_id = "0";
    public static boolean bExit = false;
    public static ReentrantLock Exitlock = new ReentrantLock(true);
    public static ReentrantLock Channellock = new ReentrantLock(true);
    public static int  InviteCode = 0;
	/**
	 * When the network type is WIFI, downloads are always allowed. Off wifi, bDownLoad becomes the
	 * inverse of the flag. For example, on Mobile with the flag true, bDownLoad becomes false, and
	 * if any ids are allowed, every tracked thread gets SetOnlyDown(false) and the allowed ids are
	 * cleared. With the flag false, bDownLoad becomes true.
	 */
	public static void SetOnlyWifi(boolean bStauts) {
		OnlyWifilock.lock();
		try {
			bDownLoadOnlyWifi = bStauts;
			if (global.NetworkType.WIFI != global.GetNetworkType()) {
				if (bDownLoadOnlyWifi)
					bDownLoad = false;
				else
					bDownLoad = true;

				Logger.d(Tag, " SetOnlyWifi AllowDownQueueSize " + global.GetAllowDownQueueSize());
				if(global.GetAllowDownQueueSize() > 0)
					global.SetDtAllowDownload(false);
			} else
				bDownLoad = true;

			Logger.d(Tag, "SetOnlyWifi bStauts = " + bStauts + " bDownLoad = " + bDownLoad);
		} finally {
			OnlyWifilock.unlock();
		}
	}
	
	public static boolean GetOnlyWifi() {
		OnlyWifilock.lock();
		try {
			return bDownLoadOnlyWifi;
		} finally {
			OnlyWifilock.unlock();
		}
	}
	
	/**
	 * Maps the active network to the enum. Only a missing active network also sets bDownLoad to
	 * false; a network that is present but not connected sets NoNetwork and leaves bDownLoad
	 * unchanged.
	 */
	public static void UpdataNetWorkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			if (activeNetInfo.isConnected()) {
				if (ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) {
					Logger.d(Tag, "wifi连接");
                    global.SetNetworkType(global.NetworkType.WIFI);
				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					Logger.d(Tag, "移动网络连接");
                    global.SetNetworkType(global.NetworkType.Mobile);
				} else {
					Logger.d(Tag, "其它网络连接");
                    global.SetNetworkType(global.NetworkType.other);
				}
			} else {
				Logger.d(Tag, "无网络连接  1");
                global.SetNetworkType(global.NetworkType.NoNetwork);
			}
		} else {
			Logger.d(Tag, "无网络连接  2");
            global.SetNetworkType(global.NetworkType.NoNetwork);
            bDownLoad = false;

		}
	}
	
    public static void SetExit(boolean bStatus) {
    	Exitlock.lock();
		try {
			bExit = bStatus;
		}
		finally{
			Exitlock.unlock();
		}
    }
    
    public static boolean GetExit() {
    	Exitlock.lock();
		try {
			return bExit;
		}
		finally{
			Exitlock.unlock();
		}
    }
    
    public static void SetChannel(String ChannelId) {
    	Channellock.lock();
		try {
			Channel_id = ChannelId;
		}
		finally{
			Channellock.unlock();
		}
    }
    
    public static String GetChannel() {
    	Channellock.lock();
		try {
			return Channel_id;
		}
		finally{
			Channellock.unlock();
		}
    }
    
    
    
    /**
     * Runs in this order: the allowed ids are dropped, the waiting URLs are stored as pause and
     * removed, and then every running thread is cancelled and forgotten. Each step takes its own
     * lock, and no two of them are held together.
     */
    static public void allPause() {
    	Logger.d(Tag, "allPause");
    	
    	
        if( global.GetAllowDownQueueSize() > 0 )
        	global.AllowDownQueueClear();

        global.DownloadWaitQueueRemoveAll();
        global.mapDtcloseAll();
    }
    

	public static  int ScreenHeightoffset = 0;


	
	/**
	 * Tool.GetUntxUrlParam fills the values from the URL, and the product, channel and user ids
	 * read back from them select the row. queryEntry numbers its rows "0", "1" and so on, so a
	 * null "0" means no row matched and a new row is inserted; otherwise the matching row is
	 * updated. Both branches store downloadStatus as the button status.
	 */
	public static void Add_updata_UrlTodb(String url,String downloadStatus) {
		ContentValues values = new ContentValues();
        Tool.GetUntxUrlParam(url, values);
        String sqlSelect = "SELECT rowid FROM " + global.dataEntry.TABLE_NAME + " WHERE " + global.dataEntry.COLUMN_NAME_ProductId + "= ? AND "
        		+global.dataEntry.COLUMN_NAME_ChannelId + " = ? AND " + global.dataEntry.COLUMN_NAME_UserId + " = ?" ;
        JSONObject result = global.db.queryEntry( sqlSelect
     		   , new String[] {values.getAsString(global.dataEntry.COLUMN_NAME_ProductId),
     				   values.getAsString(global.dataEntry.COLUMN_NAME_ChannelId),values.getAsString (global.dataEntry.COLUMN_NAME_UserId)});
        if (result.isNull("0")) {
     	   values.put(global.dataEntry.COLUMN_NAME_ButtonStatus, downloadStatus );
            global.db.AddEntry(global.dataEntry.TABLE_NAME,values);
        }
        else {
        	values.put(global.dataEntry.COLUMN_NAME_ButtonStatus, downloadStatus );
            global.db.UpdataEntry(global.dataEntry.TABLE_NAME, values,
            		global.dataEntry.COLUMN_NAME_ProductId + "= ? AND " + global.dataEntry.COLUMN_NAME_ChannelId + " = ? AND "
            		+ global.dataEntry.COLUMN_NAME_UserId + " = ?",
            		new String[] {values.getAsString(global.dataEntry.COLUMN_NAME_ProductId),
            				values.getAsString(global.dataEntry.COLUMN_NAME_ChannelId),values.getAsString (global.dataEntry.COLUMN_NAME_UserId)});
        }
	}
	
	/**
	 * Looks at the oldest waiting URL without removing it, and returns null when the queue is
	 * empty.
	 */
	public static String DownloadQueueGetFirst() {
		String url = null;
		Queuelock.lock();
		try {
			if(DownLoadWaitQueue.size() > 0)
				url = DownLoadWaitQueue.getFirst();
		}finally {
			Queuelock.unlock();
		}
		return url; 
	}
	
	public static String GotoUrl = "";

	public static final String Topmost[] = { 
			"/product/index",
			"/member/account/index",
			"/article/help",
			"/set/index",
			"/member/invite/index",
	};
	
	
    public static final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    public static String ShareMessage;
    public static String ShareUrl;
    public static String shareImageUrl;
    public static String shareTitle;
    
    /**
     * Ids allowed to download, without duplicates, guarded by AllowDownlock.
     */
    public static LinkedList<String> AllowDownQueue = new LinkedList<String>();
    public static ReentrantLock AllowDownlock = new ReentrantLock(true);
    
	public static void AllowDownQueueAdd(String id) {
		AllowDownlock.lock();
		try {
			if (AllowDownQueue.contains(id))
				return;
			AllowDownQueue.add(id);
			Logger.d(Tag, "AllowDownQueueAdd " + AllowDownQueue.toString());
		}
		catch(Exception ex) {
			
		}
		finally {
			AllowDownlock.unlock();
		}
	}
	
	/**
	 * Returns 0 for an empty list, and the list size otherwise.
	 */
	public static int GetAllowDownQueueSize( ) {
		AllowDownlock.lock();
		int nRet = 0; 
		try {
			if(!AllowDownQueue.isEmpty())
				nRet = AllowDownQueue.size();
		}
		catch(Exception ex) {
			
		}
		finally {
			AllowDownlock.unlock();
		}
		return nRet;
	}
	
	public static void AllowDownQueueDelete(String id ) {
		AllowDownlock.lock();
		try {
			AllowDownQueue.remove(id);
			Logger.d(Tag, "AllowDownQueueDelete " + AllowDownQueue.toString());
		}
		catch(Exception ex) {
			
		}
		finally {
			AllowDownlock.unlock();
		}
	}
	public static void AllowDownQueueClear( ) {
		AllowDownlock.lock();
		try {
			Logger.d(Tag, "AllowDownQueueClear " + AllowDownQueue.toString());
			AllowDownQueue.clear(); 
			
		}
		catch(Exception ex) {
			
		}
		finally {
			AllowDownlock.unlock();
		}
	}

	public static boolean AllowDownQueueContains(String id) {
		AllowDownlock.lock();
		boolean bContains = false;
		try {
			Logger.d(Tag, "AllowDownQueueContains " + AllowDownQueue.toString());
			if(AllowDownQueue.contains(id))
				bContains = true; 
		}
		catch(Exception ex) {
			
		}
		finally {
			AllowDownlock.unlock();
		}
		return bContains;
	}
}
