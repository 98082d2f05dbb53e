/*
 * Downloads one image on its own thread, decodes it, and shrinks it to the screen width when it is
 * wider. It then takes itself off the image queue, and posts the bitmap to global.MainHandler so
 * the ImageView is only touched on the UI thread. setCancel only matters before that post: a
 * cancelled thread still downloads and leaves the queue, but shows nothing.
 */
package cn.tt25;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one screenshot, scales it down to the screen width and shows it in its view. Its
 * starter registers it with global.ImageQueueAdd; it removes itself when done. Cancelled, it shows
 * nothing.
 */
public class ImageCompress extends Thread {

	private static final String Tag = "ImageCompress";
	private Context mContext;
	private String mUrl;
	private ImageView mView;
	private Boolean mbCancel = false;

	public ImageCompress(Context context, String url, ImageView view) {
		mContext = context;
		mUrl = url;
		mView = view;
	}

	public void setCancel(Boolean bCancel) {
		Logger.d(Tag, "setCancel " + mUrl);
		mbCancel = bCancel;
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int nWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		if (bitmap != null && bitmap.getWidth() > nWidth) {
			// Keeps the aspect ratio, multiplying before dividing so integer division loses
			// little: a 640x200 image on a 320-pixel screen becomes 320 x (200*320/640) = 320x100.
			bitmap = Bitmap.createScaledBitmap(bitmap, nWidth, bitmap.getHeight() * nWidth / bitmap.getWidth(), true);
		}
		// Runs whether or not the decode worked, so a failed download still leaves the queue and
		// callers waiting for an empty queue are not stuck.
		global.ImageQueueDelete(mUrl);
		final Bitmap image = bitmap;
		if (image != null && !mbCancel) {
			global.MainHandler.post(new Runnable() {
				@Override
				public void run() {
					mView.setImageBitmap(image);
				}
			});
		}
	}
}
