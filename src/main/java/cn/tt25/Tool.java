package cn.tt25;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Tool {

	private static final String Tag = "Tool";

	/**
	 * Puts each query parameter of an untx: link, decoded, under its own name, which is its column
	 * in global.dataEntry, then the link itself as orgin_url and the row as shown.
	 */
	public static void GetUntxUrlParam(String url, ContentValues values) {
		for (String param : url.substring(url.indexOf("?") + 1).split("&")) {
			int nEqual = param.indexOf("=");
			if (-1 == nEqual)
				continue;
			try {
				values.put(param.substring(0, nEqual), URLDecoder.decode(param.substring(nEqual + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		values.put(global.dataEntry.COLUMN_NAME_OrginUrl, url);
		values.put(global.dataEntry.COLUMN_NAME_DownloadShow, "" + global.downloadShow.show);
	}

	public static void installApp(Context context, File file) {
		Logger.d(Tag, "installApp " + file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Launches the installed package, or installs the apk when the package is not installed.
	 */
	public static void OpenApp(Context context, String packageName, File apk) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (null == intent) {
			installApp(context, apk);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Returns the whole text of the file, or "" when it is empty or can't be read.
	 */
	public static String ReadFromText(File file) {
		RandomAccessFile input = null;
		try {
			input = new RandomAccessFile(file, "r");
			byte[] data = new byte[(int) input.length()];
			input.readFully(data);
			return new String(data, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void CreatFileWithWriteable(String path) {
		File folder = new File(path);
		folder.mkdirs();
		folder.setReadable(true, false);
		folder.setWritable(true, true);
		folder.setExecutable(true, false);
	}
}
