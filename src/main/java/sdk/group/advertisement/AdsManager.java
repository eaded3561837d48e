/*
 * Static advertising hooks the game calls: init only logs, the other void methods do nothing, and
 * every status query returns false, so no video ad is ever reported as ready, playing or rewarded.
 */
package sdk.group.advertisement;

import android.util.Log;

import org.cocos2dx.cpp.AppActivity;

public class AdsManager {

	static AppActivity gameActivity;

	public static void init(AppActivity activity) {
		Log.d("AdsManager", "init(Activity activity)");
	}

	public static void onActivityResume() {
	}

	public static void onActivityPause() {
	}

	public static void onActivityDestroy() {
	}

	static boolean isVideoReady() {
		return false;
	}

	static boolean isVideoPlaying() {
		return false;
	}

	static boolean isVideoAward() {
		return false;
	}

	public static void displayVideoAds() {
	}

	public static void displayScreenAds() {
	}

	public static void setBannerAdsView(boolean show) {
	}

	public static void setNativeAdsView(boolean show) {
	}

}
