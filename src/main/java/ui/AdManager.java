package ui;

import android.app.Activity;
import android.content.Intent;

import ads.AdAvailability;
import ads.helper.InterstitialAdHelper;

public class AdManager {

	/**
	 * Holds at most one pending intent; a second store before launch overwrites the first.
	 */
	private static Intent storedIntentForAd = null;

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
				goToActivity = false;
				InterstitialAdHelper.getInstance(activity).showFsAd2();
			}
		}

		if (goToActivity) {
			activity.startActivity(intent);
		}
	}

	/**
	 * Clears the stored intent before starting it so it launches only once.
	 */
	public static void launchStoredIntentForAd(Activity activity){
		if(storedIntentForAd != null){
			Intent intent = storedIntentForAd;
			storedIntentForAd = null;
			activity.startActivity(intent);
		}
	}

	/**
	 * Keeps an interstitial loaded for the next screen change.
	 */
	public static void showInterstitial(Activity activity) {
		InterstitialAdHelper.getInstance(activity).checkAdStatus2();
	}

}
