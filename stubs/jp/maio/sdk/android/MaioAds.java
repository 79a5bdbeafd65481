/*
 * Stand-in for the maio video ad SDK, which is not served by any package registry. It shows no
 * ad: show() reports to the listener an ad that opened, started, was watched to the end without
 * skipping, and closed.
 */
package jp.maio.sdk.android;

import android.app.Activity;

public class MaioAds {

	private static MaioAdsListener listener;

	public static void init(Activity activity, String mediaId, MaioAdsListener maioAdsListener) {
		listener = maioAdsListener;
		listener.onInitialized();
	}

	public static boolean canShow(String zoneId) {
		return listener != null;
	}

	public static void show(String zoneId) {
		listener.onOpenAd(zoneId);
		listener.onStartedAd(zoneId);
		listener.onFinishedAd(0, false, 0, zoneId);
		listener.onClosedAd(zoneId);
	}
}
