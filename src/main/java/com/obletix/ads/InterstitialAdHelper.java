/*
 * Loads and shows full-screen ads, moving through a backfill chain of networks from
 * AdDataV3.getFSAdData. Loading starts in checkAdStatus, which reloads when no ad arrived within
 * 60 seconds of the last request or a ready ad is older than 3300 seconds. loadAd starts at level
 * 0, inits the chosen network and requests an ad. fsAdLoaded marks the ad ready and showAd uses it
 * up. fsAdFailed moves on to the next differing network after 500 ms, or restarts the whole chain
 * a limited number of times.
 */
package com.obletix.ads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.appodeal.ads.Appodeal;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obletix.dataprotection.EuDetector;

/**
 * One process-wide instance per app, kept until destroy(). It uses the Activity given on the
 * latest getAdHelper call.
 */
public class InterstitialAdHelper {

	private static final String LOG_TAG = "InterstitialAdHelper";
	private static InterstitialAdHelper adHelper;

	/**
	 * fsAdFailed restarts the chain only while failCount is at most this; checkAdStatus sets
	 * failCount back to 0.
	 */
	private final static int maxFail = 10;

	private Activity activity = null;

	private int fsAdData = 0;
	private int fsAdBackfillLevel = 0;
	/**
	 * 0 when idle, 1 after a request is sent, 2 when an ad is ready to show.
	 */
	private int adLoaded = 0;
	private int failCount = 0;
    /**
     * Zero at creation, so the first checkAdStatus sees more than 60 seconds elapsed and starts
     * the first load.
     */
    private long adRequestAtTime = 0;
	private long adLoeadAtTime = 0;

	private InterstitialAd amazonInterstitialAd = null;
	private com.google.android.gms.ads.interstitial.InterstitialAd adMobInterstitialAd = null;

	private boolean isDestroyed = false;
	private boolean isLoading = false;


	private InterstitialAdHelper(Activity activity) {
		this.activity = activity;
		isDestroyed = false;
		adRequestAtTime = 0;
		failCount = 0;
	}

    /**
     * Each call swaps in the given activity, so later loads and shows use the caller's current
     * one.
     */
    public static InterstitialAdHelper getAdHelper(Activity activity) {
        if (adHelper == null) {
            adHelper = new InterstitialAdHelper(activity);
        }
        adHelper.activity = activity;
        return adHelper;
    }

	/**
	 * Frees the object held for the network in fsAdData, so it must run before fsAdData changes,
	 * as in fsAdFailed. It also clears adLoaded and isLoading.
	 */
	private void cleanUpFsAd() {
		Log.i(LOG_TAG, "cleanUpFsAd("+fsAdData+")");
		adLoaded = 0;

		try {
			switch (fsAdData) {
				//admob
				case 1:
					if (adMobInterstitialAd != null) {
                        adMobInterstitialAd = null;
					}
					break;
				//amazon
				case 6:
					if (amazonInterstitialAd != null) {
						amazonInterstitialAd.setListener(null);
						amazonInterstitialAd = null;
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		isLoading = false;
	}


	/**
	 * Clears the singleton, so the next getAdHelper builds a fresh helper.
	 */
	public static void destroy() {
		if (adHelper != null) {
			adHelper.isDestroyed = true;
			try {
				adHelper.cleanUpFsAd();
			} catch (Exception e) {
				e.printStackTrace();
			}

			adHelper = null;
		}
	}


	/**
	 * The timestamp lets checkAdStatus expire the ad after 3300 seconds.
	 */
	private void fsAdLoaded(int adData) {
		Log.i(LOG_TAG, "fsAdLoaded() fsAdData: " + fsAdData);
		adLoaded = 2;
		isLoading = false;
		adLoeadAtTime = System.currentTimeMillis();
	}

	private boolean initAdmobFSAds() {
		Log.i(LOG_TAG, "initAdmobFSAds()");
		AdDataV3.admobInit(activity);
		return true;
	}
	private boolean initAppoDealFSAds() {
		AppodealHelper.appodealFsInit(activity);
		return true;
	}

	/**
	 * Only codes 1 and 99 init a network; any other code returns false, and the caller then stops
	 * loading without a request.
	 */
	private boolean initFsAd() {
		Log.i(LOG_TAG, "initFsAd()");
		boolean adInitialized = false;
		adLoaded = 0;

		switch (fsAdData) {
			//admob
			case 1:
				adInitialized = initAdmobFSAds();
				break;
			//appodeal
			case 99:
				adInitialized = initAppoDealFSAds();
				break;
		}

		return adInitialized;
	}

	/**
	 * Example: with adLoaded 1 and a request 90 seconds old, 90 > 60, so failCount resets, state
	 * is cleared and loadAd starts again from level 0. A ready ad 3000 seconds old is kept.
	 */
	public void checkAdStatus() {
		Log.i(LOG_TAG, "checkAdStatus()");

		boolean doReset= false;
		if (adLoaded == 2) {
			long ms = System.currentTimeMillis() - adLoeadAtTime;
			long sec = ms/1000;
			if (sec > 3300) {
				doReset = true;
			}
		} else {
			long ms = System.currentTimeMillis() - adRequestAtTime;
			long sec = ms/1000;
			if (sec > 60) {
				doReset = true;
			}
		}

		Log.i(LOG_TAG, "checkAdStatus doReset: " + doReset);
		if (doReset) {
			failCount = 0;
			cleanUpFsAd();
			loadAd();
		}
	}

    /**
     * An exception while showing clears state unless destroyed, so a later checkAdStatus can load
     * again.
     */
    public void showAd() {
        Log.i(LOG_TAG, "showFsAd()");
        try {
            showFsAd02();
        } catch (Exception e) {
            Log.e(LOG_TAG, "showFsAd Exception");
            e.printStackTrace();
            adLoaded = 0;
            if (!isDestroyed) {
                cleanUpFsAd();
            }
        }
    }


	/**
	 * Appodeal loads on its own, so its readiness is polled here and copied into adLoaded. The
	 * load time is stamped only when the ad is first seen.
	 */
	public boolean isAdLoaded() {
		Log.i(LOG_TAG, "isAdLoaded->" + adLoaded);
		if (fsAdData == 99) {
			if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
				if (adLoaded != 2) {
					adLoeadAtTime = System.currentTimeMillis();
				}
				adLoaded = 2;
				Log.i(LOG_TAG, "Appodeal isAdLoaded " + adLoaded);
			}
		}
        if (adLoaded == 2) return true;
		return false;
	}


    /**
     * adLoaded drops to 0 before showing, so each loaded ad is shown at most once.
     */
    private void showFsAd02() {
		Log.i(LOG_TAG, "showFsAd02()");
		if (adLoaded == 2) {
			adLoaded = 0;

            switch (fsAdData) {
                //admob
                case 1:
                    if (adMobInterstitialAd != null) {
                        adMobInterstitialAd.show(activity);
                    }
                    break;
                //amazon
                case 6:
                    amazonInterstitialAd.showAd();
                    break;
                //appodeal
                case 99:
                    if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                        Appodeal.show(activity, Appodeal.INTERSTITIAL);
                    }
                    break;
            }
		}
	}

	/**
	 * State is set before posting, so isLoading is already true before the runnable runs on the UI
	 * thread.
	 */
	private void loadAd() {
		Log.i(LOG_TAG, "loadAd");
		isLoading = true;
        adLoaded = 0;

        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//will request fs ad 
				fsAdBackfillLevel = 0;
				fsAdData = AdDataV3.getFSAdData(activity, fsAdBackfillLevel);
				boolean adInitiated = initFsAd();
				if (adInitiated) {
					requestFsAd();

				} else {
					isLoading = false;
				}
			}});

	}
	
	/**
	 * Sleeps on a background thread, then requests on the UI thread. If the request throws, the
	 * network is cleaned up and re-inited but not requested again.
	 */
	private void requestFsAdDelayed(final int delay) {
		Log.i("MainActivity", "requestFsAdDelayed()");
		Thread runner = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(delay);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            try {
                                requestFsAd();
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "requestFsAd Exception");
                                e.printStackTrace();
                                adLoaded = 0;
                                if (!isDestroyed) {
                                    cleanUpFsAd();
                                    initFsAd();
                                }
                            }
						}
                    });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		runner.start();
	}

	/**
	 * Stamps the request time that checkAdStatus uses for its 60-second timeout, and clears the
	 * old load time.
	 */
	private void requestFsAd() {
		Log.i(LOG_TAG, "requestFsAd("+fsAdData+")");

        adRequestAtTime = System.currentTimeMillis();
		adLoeadAtTime = 0;
		adLoaded = 1;

        switch (fsAdData) {
            //admob
            case 1:
                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest adRequest;
                if (EuDetector.hasConsent(activity)) {
                    adRequest = builder.build();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }
                com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, AdDataV3.getAdmobIntestitialID(activity), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                                adMobInterstitialAd = interstitialAd;

                                Log.i(LOG_TAG, "onAdLoaded");
                                fsAdLoaded(1);
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.i(LOG_TAG, loadAdError.getMessage());
                                adMobInterstitialAd = null;

                                // The 1 passed here must equal fsAdData for fsAdFailed to move the
                                // chain on.
                                fsAdFailed(1);
                            }
                        });
                Log.i(LOG_TAG, " adMobInterstitialAd.loadAd");
			break;
            //amazon
            case 6:
                AdTargetingOptions adOptions = new AdTargetingOptions();
                amazonInterstitialAd.loadAd(adOptions);
                Log.i(LOG_TAG, "amazonInterstitialAd.loadAd");
            break;
            //appodeal
            case 99:
                AppodealHelper.appodealFsLoad(activity);
			break;
        }

	}
	
	/**
	 * Counts every failure, but moves the chain only for the current network. Example: fsAdData 1
	 * fails at level 0, and level 1 gives 99, so admob is cleaned up, appodeal inits and is
	 * requested after 500 ms. A negative next level restarts from level 0 while failCount is at
	 * most 10.
	 */
	public void fsAdFailed(int adData) {
		Log.i(LOG_TAG, "fsAdFailed("+adData+")");
        adLoaded = 0;
        failCount++;
      
        
        if (adData == fsAdData) {
        	//load next data provider
			fsAdBackfillLevel++;
			int nextFsBackFill = AdDataV3.getFSAdData(activity, fsAdBackfillLevel);
			Log.i(LOG_TAG, "nextFsBackFill:" + nextFsBackFill);
			
			//no additional backfill available -> retry from the start
			if (nextFsBackFill < 0) {
				if (failCount <= maxFail) {
					cleanUpFsAd();
					loadAd();
				} else {
					isLoading = false;
				}
			} 
			//new backfill 
			else {
				//backfill is same as from last one -> nothing changes (don't retry fs)
				if (nextFsBackFill == fsAdData) {
					isLoading = false;
				} 
				//backfill is different-> load next network backfill
				else {
					//set new ad data and init
					cleanUpFsAd();
					fsAdData = nextFsBackFill;
					if (initFsAd()) {
						requestFsAdDelayed(500);
					} else {
						isLoading = false;
					}
				}
			}
        } 
        //ignore failed Ad
        else {
        	Log.i(LOG_TAG, "fsAdFailed->wrong provider/listener");
        	isLoading = false;
        }
	}

	
	

}
