/*
 * Downloads one file from a URL on a background thread into a save folder, and hands it to the
 * installer once the copy reaches 100 percent. run() gets a file name from the server's
 * Content-Disposition header, or else from the URL, and checks that the resulting path stays
 * inside the folder. It then streams the body into the file and posts a percentage to the UI after
 * each chunk. close() is the common exit and reports to the UI according to a numeric status.
 * setCancel may be called from another thread to stop the copy loop.
 */
package cn.tt25;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AppUpdata extends Thread
{
	private static final String Tag = "AppUpdata";
	private String mUrl;
	private BufferedInputStream mInput;
	private RandomAccessFile mOutput;
	
	public Context mContext;
	/**
	 * The copy loop reads this before each chunk. Setting it true stops the loop and makes close()
	 * add a "finish" message.
	 */
	public Boolean mbCancel;
	public String mSavePath;
	public String mFinalSavePath;
	private long mHasDownload;
	private long mTotalSize;
	public int  mProgress;
	public AppUpdata(Context context,String Url, String SavePath)
	{
		mbCancel = false;
		mFinalSavePath = "";
		mHasDownload = 0;
		mTotalSize = 0;
		mProgress = 0;
		Logger.d(Tag, Url + " "+ SavePath);
		mUrl = Url;
		// The trailing separator lets run() build the target path by plain concatenation.
		mSavePath = SavePath +"/";
		mContext = context;
	}
	
	public void setCancel(Boolean bCancel)
	{
		mbCancel = bCancel;
	}
	
	@Override
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		URL url;
		HttpURLConnection httpUrlConnection;
		try
		{
			url = new URL(mUrl);
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			
			String FileName = GetFileName(mUrl);
			Logger.d(Tag, "FileName " +  FileName);
			if(null == FileName)
			{
				// Without a server-supplied name, everything after the last slash is used; e.g.
				// "files/app.apk" gives "app.apk".
				FileName = mUrl.substring(mUrl.lastIndexOf("/") + 1, mUrl.length());
			}
			mFinalSavePath = mSavePath + FileName;
			// The name comes from the server, so canonical paths are compared. The download is
			// abandoned with status 4 if the file would land outside the folder.
			if (!isInsideFolder(mSavePath, mFinalSavePath))
			{
				close(null,4);
				return;
			}
			CreatFileWithWriteable(mSavePath );
			
			File Tempfile = new File(mFinalSavePath);
			if(!Tempfile.exists())
			{
				Tempfile.createNewFile();
				mHasDownload = 0;
			}
			else
			{
				// An existing file is discarded, so mHasDownload stays 0 and the Range header
				// below always asks from byte 0.
				Tempfile.delete();
				mHasDownload = 0;
				httpUrlConnection.setAllowUserInteraction(true);
				Tempfile.createNewFile();
			}
			Tempfile.setReadable(true,false);
			Tempfile.setWritable(true,true);
			Tempfile.setExecutable(true,false);
			
			httpUrlConnection.setRequestProperty("Range", "bytes=" + mHasDownload + "-");
			httpUrlConnection.setConnectTimeout(14000);
			httpUrlConnection.setReadTimeout(20000);
			httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.setDoInput(true);  
			httpUrlConnection.connect();
			int response = httpUrlConnection.getResponseCode();
			if(200 == response || 206 == response)
			{
			String strRange = httpUrlConnection.getHeaderField("content-range");
			if (strRange != null) 
			{
				// Reads the start offset from Content-Range; e.g. "bytes=100-199/200" gives 100.
				// The fixed six-character skip also fits the "bytes " form.
				mHasDownload = Long.parseLong(strRange.substring("bytes=".length()).split("-")[0]);
			}
			// Without Content-Range the whole body is sent, so any existing file is removed. The
			// RandomAccessFile below recreates it in "rw" mode.
			if(null == strRange && Tempfile.exists())
			{
				Tempfile.delete();
			}
			// The response length counts only the remaining bytes, so the offset is added back;
			// e.g. offset 0 and 5000 bytes give 5000.
			mTotalSize = httpUrlConnection.getContentLength() + mHasDownload;
			
			mInput = new BufferedInputStream(httpUrlConnection.getInputStream());
			mOutput = new RandomAccessFile(Tempfile, "rw");
			mOutput.seek(mHasDownload);
			byte[] data = new byte[1024];
			int size;
			while(true)
			{
				size = mInput.read(data,0,1024);
				// The loop stops at end of stream, at 100 percent, or on cancel. Each chunk
				// recomputes the whole percentage; e.g. 2560 of 5000 bytes gives 51.
				if( (size!= -1) && (mProgress != 100)&&(false == mbCancel))
				{
					Logger.d(Tag, "waitting to downloading mProgress " + mProgress);
					mHasDownload += size;
					mOutput.write(data, 0, size);
					mProgress = (int) (mHasDownload * 100 / mTotalSize);
                    global.SendMessageToUI(7, "" + mProgress);
				}
				else
				{
					break;
				}
			}
			// Status 0 is passed even after a cancel. close() installs only when mProgress is
			// exactly 100.
			close(httpUrlConnection,0);
			}
			else
			{
			    close(httpUrlConnection,1);
			}
		} catch (MalformedURLException e) 
		{
			e.printStackTrace();
			Logger.d(Tag, "Run 2 " +  e.getMessage());
		} catch (IOException e) 
		{
			e.printStackTrace();
			Logger.d(Tag, "Run 1 " +  e.getMessage());
			close(null,4);
		}
	}
	
	/**
	 * Statuses 0 and 2 close both streams; 0 also disconnects and, at 100 percent, installs the
	 * file and sends "finish". Status 1 disconnects and sends "url". Status 4 only sends "url" and
	 * is called with a null connection. A cancel sends "finish" whatever the status.
	 */
	public void close(HttpURLConnection httpUrlConnection,int nStatus)
	{
		Logger.d(Tag, "close " + nStatus + " "+mProgress);
		if ((0 == nStatus) || (2 == nStatus))
		{
			if (0 == nStatus)
			{
				if (100 == mProgress)
				{
					Tool.installApp(mContext, new File(mFinalSavePath));
					global.SendMessageToUI(8,"finish");
				}
			
				httpUrlConnection.disconnect();
			}
			try
			{
				mOutput.close();
				mInput.close();
			} catch (IOException e)
			{
				e.printStackTrace();
				Logger.d(Tag, "close 1 " +  e.getMessage());
			}

		} 
		else if (1 == nStatus)
		{
			httpUrlConnection.disconnect();
            global.SendMessageToUI(8, "url");

		}
		else if(4 == nStatus)
		{
            global.SendMessageToUI(8, "url");

		}
		if(mbCancel)
		{
			global.SendMessageToUI(8, "finish");

		}
	}
	/**
	 * Makes a separate GET only to read Content-Disposition. It returns the text after the first
	 * '=' up to ';', without quotes; e.g. attachment; filename="app.apk" gives app.apk. It returns
	 * null when the header is missing, has no '=', or the request throws one of the caught
	 * exceptions.
	 */
	public String GetFileName(String Url)
	{
		 String fileName = null;
		 HttpURLConnection conn;
		try
		{
			URL url = new URL(Url);
			conn = (HttpURLConnection) url.openConnection();  
            conn.setRequestMethod("GET"); 
		     conn.setAllowUserInteraction(false);
		     conn.setDoInput(true);  
		     conn.setDoOutput(false);  
		     // 开始连接
		     conn.connect();
		     String raw = conn.getHeaderField("Content-Disposition");
		     Logger.d(Tag, "GetFileName " +  raw);
             conn.disconnect();
		     if(null != raw && raw.indexOf("=")!= -1) 
		     {
				String[] FiletmpName = raw.split("=");
			    fileName= FiletmpName[1].split(";")[0].replace("\"", "").trim();
		     }
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			Logger.d(Tag, "GetFileName 1 " +  e.getMessage());
		} catch (ProtocolException e) 
		{
			e.printStackTrace();
			Logger.d(Tag, "GetFileName 2 " +  e.getMessage());
		} catch (IOException e) 
		{
			e.printStackTrace();
			Logger.d(Tag, "GetFileName 3 " +  e.getMessage());
		}
		 return fileName;
	}
	
	 
	/**
	 * Both paths are resolved canonically, which removes "..". A separator is appended to the base
	 * so that a sibling such as "dl2" does not match base "dl". An IOException counts as outside.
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
	 * Creates the folder and its parents if missing. The folder is then readable and executable by
	 * everyone but writable only by the owner.
	 */
	private void CreatFileWithWriteable(String basePath)
	{
		File baseFile = new File(basePath);
		if (!baseFile.exists()) 
		{
			try
			{
				baseFile.mkdirs();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		baseFile.setReadable(true,false);
		baseFile.setWritable(true,true);
		baseFile.setExecutable(true,false);
	}
}
