/*
 * Stand-in for the share SDK, which no package registry serves: it hands out a UMSocialService,
 * which shares through Android's own share chooser.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
