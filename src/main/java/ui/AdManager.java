package ui;

import android.app.Activity;
import android.content.Intent;

import ads.AdAvailability;
import ads.helper.InterstitialAdHelper;

/**
 * The interstitial ad shown before a screen opens, for users without the Pro version.
 */
public class AdManager {

	/**
	 * Holds at most one pending intent; a second store before launch overwrites the first.
	 */
	private static Intent storedIntentForAd = null;
	private static Activity storedActivity = null;

	/**
	 * Shows a loaded interstitial first, for a user without the Pro version, and starts the intent
	 * when the ad closes; otherwise starts it at once.
	 */
	public static void startActivityWithAd(Activity activity, Intent intent, boolean hasPro){
		boolean goToActivity = true;
		if (!hasPro && AdAvailability.isAdAvailable(activity)){
			boolean ready = InterstitialAdHelper.getInstance(activity).isAdLoaded();
			if (ready){
				storedIntentForAd = intent;
				storedActivity = activity;
				goToActivity = false;
				InterstitialAdHelper.getInstance(activity).showFsAd();
			}
		}

		if (goToActivity) {
			activity.startActivity(intent);
		}
	}

	/**
	 * Called when the interstitial closes or fails to show. Clears the stored intent before starting it from the
	 * screen that stored it, so it launches only once.
	 */
	public static void launchStoredIntentForAd(){
		if(storedIntentForAd != null){
			Intent intent = storedIntentForAd;
			storedIntentForAd = null;
			storedActivity.startActivity(intent);
			storedActivity = null;
		}
	}

	/**
	 * Keeps an interstitial loaded for the next screen change.
	 */
	public static void loadInterstitial(Activity activity) {
		InterstitialAdHelper.getInstance(activity).checkAdStatus();
	}

}
