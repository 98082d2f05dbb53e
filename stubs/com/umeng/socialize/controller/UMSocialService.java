/*
 * Stand-in for the share SDK's service, which no package registry serves: it keeps the share's
 * title, text and image link, and opens Android's share chooser (ACTION_SEND) with them.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

public class UMSocialService {

	private String mTitle;
	private String mText;
	private String mImageUrl;

	public void setShareContent(String title, String text) {
		mTitle = title;
		mText = text;
	}

	public void setShareImage(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public void openShare(Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		send.putExtra(Intent.EXTRA_TEXT, mText + "\n" + mImageUrl);
		activity.startActivity(Intent.createChooser(send, mTitle));
	}
}
