package cn.tt25;

import android.util.Log;

/**
 * Debug log of the app, written only in debug builds.
 */
public class Logger {

	public static void d(String Tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(Tag, msg);
	}
}
