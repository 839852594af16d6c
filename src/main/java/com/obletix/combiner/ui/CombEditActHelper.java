package com.obletix.combiner.ui;

import android.app.Activity;
import android.content.Intent;

import com.obletix.ads.AdDataV3;
import com.obletix.imagecombinersource.AppVersion;

public class CombEditActHelper {

	/**
	 * Holds at most one pending intent; a second store before launch overwrites the first.
	 */
	private static Intent storedIntentForAd = null;
	public static void launchIntentOrStoreForAd(Activity activity, Intent intent){
		boolean goToActivity = true;
		if (AppVersion.isFreeVersion(activity) && AdDataV3.timeToShowFsAd){
			boolean ready = AdDataV3.goToInterstitialAdActivity(activity);
			if (ready){
				storedIntentForAd = intent;
				goToActivity = false;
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

}
