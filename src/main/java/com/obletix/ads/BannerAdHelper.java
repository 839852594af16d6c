/*
 * Places a banner ad in the activity's reklamaLayout and, when a network fails, walks a backfill
 * chain of networks supplied by AdDataV3. The constructor and onResume first check data consent,
 * and nothing loads until checkIfAdsReadyToStart allows ads. initBannerAd then picks a network
 * code: admob, appodeal, nothing for an update, or removing the slot when ads are removed.
 * Failures arrive through bannerAdFailed, which re-inits with the next differing network. If the
 * chain runs out before any ad showed, the next onResume restarts it from level zero. A layout
 * listener raises the slot's minimum height to the tallest height seen, so the layout does not
 * jump as ads change.
 */
package com.obletix.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obletix.dataprotection.EuDetector;
import com.obletix.help.DpiHelper;
import com.obletix.help.SettingsHelper;
import com.obletix.imagecombiner.R;
import com.obletix.imagecombinersource.AppVersion;

/**
 * Passed as itself to AdMobAdListener02 in initAdmobAds, so load outcomes come back through
 * bannerAdFailed and bannerAdShown.
 */
public class BannerAdHelper implements AdDataV3.ZomboBannerAdListener {
	
	private static final String LOG_TAG = "BannerAdHelper";
	private Activity activity;
	
	private AdLayout amazonAdView;
	private AdView admobAdView;
	private AdMobAdListener02 adMobAdListener;
	private BannerView appodealAddView;

	private LinearLayout reklamaLayout;
	private boolean isFreeVersion;
	private boolean initialized;
	/**
	 * Static, so the tallest slot height seen carries over to later helper instances, and a new
	 * screen starts its slot at that height straight away.
	 */
	private static int lastMinHeight;

	//this is for backfill logic
	private int adBackfillLevel = 0;
	/**
	 * Network code of the current banner as the branches below read it: 0 admob, 99 appodeal, 10
	 * update required, -2 ads removed.
	 */
	private int adData = 0;
	/**
	 * Set when the backfill chain has no further network; checkForRestart acts on it only while
	 * adLoaded is still false.
	 */
	private boolean nextBackFillIsNull = false;
	private boolean adLoaded = false;

    //data consent
    private boolean adsReadyToStart = false;
	
	/**
	 * Only ever raises lastMinHeight and never lowers it, so a smaller ad does not shrink the
	 * slot.
	 */
	private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        	int currentHeight = view.getHeight();
        	if (currentHeight > lastMinHeight) {
        		lastMinHeight = currentHeight;
        	}
        	checkMinHeightSetting();
        }
    };

    /**
     * Must run after the activity's layout is set, because reklamaLayout is looked up here and
     * used by every later step.
     */
    public BannerAdHelper(Activity activity) {
        this.activity = activity;
        initialized = false;
        isFreeVersion = AppVersion.isFreeVersion(activity);
        reklamaLayout = (LinearLayout) activity.findViewById(R.id.reklamaLayout);

        if (isFreeVersion) {
            // Only free versions track slot height; paid versions leave the height alone.
            setMinHeightListener();
        }
        //init
        checkIfAdsReadyToStart(activity);
        if (adsReadyToStart) {
            initBannerAd(true);
        }
    }

	private void setMinHeightListener() {
        checkMinHeightSetting();
    	reklamaLayout.addOnLayoutChangeListener(onLayoutChangeListener);
	}
	/**
	 * Only raises the minimum height, never lowers it. Example: if lastMinHeight is 400px and
	 * 100dp converts to 300px, the minimum becomes 300px.
	 */
	private void checkMinHeightSetting() {
		int minHeight = reklamaLayout.getMinimumHeight();
		if (minHeight < lastMinHeight) {
			//minimum height is capped at 100dp
			int cap = DpiHelper.dpToPx(activity, 100);
			int newMinHeight = lastMinHeight;
			if (newMinHeight > cap) {
				newMinHeight = cap;
			}
			reklamaLayout.setMinimumHeight(newMinHeight);
		}
	}
	
	/**
	 * Unhooks the AdMob listener before destroying the view, so no callback reaches this helper
	 * for a dead view. Each block has its own try, so one failure does not stop the rest. The
	 * appodeal view is only dropped, not destroyed.
	 */
	public void cleanUpBannerAd() {
		Log.i(LOG_TAG, "cleanUpBannerAd()");
		
		try {
			if (admobAdView != null) {
				if (adMobAdListener != null) {
					adMobAdListener.removeListener();
					adMobAdListener = null;
				}
				admobAdView.setAdListener(null);
				admobAdView.destroy();
				admobAdView = null;
			}
			if (appodealAddView != null) {
				appodealAddView = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			reklamaLayout.removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (reklamaLayout != null) {
				reklamaLayout.removeOnLayoutChangeListener(onLayoutChangeListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Only appodeal needs hiding here; an AdMob view stays in the layout.
	 */
	public void onPause() {
		Log.i(LOG_TAG, "onPause()");
		if (adsReadyToStart) {
			//appodeal
			if (adData == 99) {
				Appodeal.hide(activity, Appodeal.BANNER);
			}
		}
	}

	/**
	 * Consent is read again on each resume, so ads can start later than construction once consent
	 * is given. The appodeal view is attached again each time because onPause hid the banner.
	 */
	public void onResume() {
		Log.i(LOG_TAG, "onResume()");
        checkIfAdsReadyToStart(activity);
        if (adsReadyToStart) {
            if (!initialized){
                initBannerAd(true);
            }
            //appodeal special handling
            if (adData == 99) {
                showAppodealBanner();
            }

            checkForRestart();
        }
	}

    /**
     * Once the flag is true it stays true and consent is not read again. Without EU consent, a
     * stored data consent of 0 keeps ads off and any other value allows them.
     */
    private void checkIfAdsReadyToStart(Context context) {
	    if (!adsReadyToStart) {
	        //user has given consent
            if (EuDetector.hasConsent(context)) {
                adsReadyToStart = true;
            } else {
                if (SettingsHelper.getDataConsent(context) == 0) {
                    //no data consent -> don't show ads
                    adsReadyToStart = false;
                } else {
                    adsReadyToStart = true;
                }
            }
        }
    }
	
	/**
	 * Restarts only when the chain ran out and no ad was ever shown. An ad that showed earlier
	 * keeps its slot even after later failures.
	 */
	private void checkForRestart() {
		Log.i(LOG_TAG, "checkForRestart nextBackFillIsNull " + nextBackFillIsNull);
		Log.i(LOG_TAG, "checkForRestart adLoaded " + adLoaded);
		//restart if nextBackFillIsNull=true and adLoaded=false 
		if (nextBackFillIsNull) {
			if (!adLoaded) {
				nextBackFillIsNull = false;
				cleanUpBannerAd();
				initBannerAd(true);
			}
		}
	}

	/**
	 * first=true starts the chain at level 0 and reads the network from AdDataV3, or -2 for paid
	 * versions. first=false keeps the adData that bannerAdFailed just set.
	 */
	private void initBannerAd(boolean first) {
		
		initialized = true;
		adLoaded = false;
		if (isFreeVersion) {
			// cleanUpBannerAd removes the height listener: a restart or backfill adds it back.
			setMinHeightListener();
		}
		if (first) {
			nextBackFillIsNull = false;
			adBackfillLevel = 0;

			if (isFreeVersion) {
				adData = AdDataV3.getAdData(activity, 0);
			} else {
				adData = -2;
			}
		}
		Log.i(LOG_TAG, "initBannerAd:" + adData);
		//admob
		if (adData == 0) {
			initAdmobAds();
		} 
		//appodeal
		else if (adData == 99) {
			initAppoDealAds();
		} 
        //update required -> nothing to show
        else if (adData == 10) {

        }
        //adRemoved
        else if (adData == -2) {
            //remove reklamaLayout height
            reklamaLayout.setMinimumHeight(0);
            View reklamaDivider = activity.findViewById(R.id.reklamaDivider);
            if (reklamaDivider != null)
                reklamaDivider.setVisibility(View.GONE);
        }
	}

	private void initAdmobAds() {
		Log.i(LOG_TAG, "initAdmobAds()");
		//init admob
		AdDataV3.admobInit(activity);

		//init banner
		admobAdView = new AdView(activity);
        admobAdView.setAdSize(AdSize.BANNER);
        admobAdView.setAdUnitId(AdDataV3.getAdmobBannerID(activity));

        reklamaLayout.addView(admobAdView);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest;
        // Without EU consent the request carries the npa extra, which asks AdMob for
        // non-personalised ads.
        if (EuDetector.hasConsent(activity)) {
            adRequest = builder.build();

            Log.i(LOG_TAG, "admob normal build");
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            Log.i(LOG_TAG, "admob npa build");
        }
        // Kept in a field so cleanUpBannerAd can remove it before destroying the view.
        adMobAdListener = new AdMobAdListener02(this);
        admobAdView.setAdListener(adMobAdListener);
        admobAdView.loadAd(adRequest);
	}
	
	private void initAppoDealAds() {
		Log.i(LOG_TAG, "initAppoDealAds()");
		AppodealHelper.appodealBannerInit(activity);
	}
	/**
	 * Clears the slot first so the appodeal view is its only child.
	 */
	private void showAppodealBanner() {
		appodealAddView = Appodeal.getBannerView(activity);
		reklamaLayout.removeAllViews();
		reklamaLayout.addView(appodealAddView);
		Appodeal.show(activity, Appodeal.BANNER_VIEW);
	}
	
	@Override
	public void bannerAdFailed() {
		Log.i(LOG_TAG, "bannerAdFailed()");
		// Runs on the UI thread because it touches views and state that the lifecycle calls also
		// use. Example: admob fails at level 0, so the level becomes 1. If AdDataV3 gives 99, the
		// admob view is torn down and appodeal inits. If it gives 0 again, nothing reloads. A
		// negative value marks the chain exhausted.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//get next network to do backfill
				adBackfillLevel++;
				int nextBackFill = AdDataV3.getAdData(activity, adBackfillLevel);
				Log.i(LOG_TAG, "nextBackFill:" + nextBackFill);
				
				//no additional backfill available
				if (nextBackFill < 0) {
					nextBackFillIsNull = true;
				} 
				//load next networks ad
				else {
					//backfill is same as from last one -> nothing changes
					if (nextBackFill == adData) {
					} 
					//backfill is different-> load next network backfill
					else {
						//set new ad data and init
						adData = nextBackFill;
						cleanUpBannerAd();
						initBannerAd(false);
					}
				}
			}});
	}

	@Override
	public void bannerAdShown() {
		Log.i(LOG_TAG, "bannerAdShown()");
		// Read by checkForRestart: once any ad has shown, an exhausted chain is not restarted.
		adLoaded = true;
	}



}
