/*
 * Shows a placeholder screen with no status bar and no action bar, and decides on each resume how
 * it ends. A static flag set by other code selects the availability check; otherwise a timer on a
 * background thread posts finish back to the UI thread.
 */
package com.obletix.ads.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import res.LayoutIds;

import checks.ActivityChecks;

/**
 * Short blank full-screen activity. It normally closes itself about 200 ms after resume; when
 * doInterstitialAd is set, it stays open only while ActivityChecks allows it.
 */
public class InterstitialLaunchActivity extends AppCompatActivity {

    /**
     * Read and cleared on resume, so setting it affects only the next resume.
     */
    public static boolean doInterstitialAd;
    private Activity hostActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        // FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(LayoutIds.activityInterstitialLaunch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (doInterstitialAd) {
            doInterstitialAd = false;
            finishIfUnavailable();
        } else {
            // The wait runs on its own thread so the UI thread is not blocked, and finish is
            // posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; finish is still posted.
                        e.printStackTrace();
                    }

                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }).start();
        }
    }

    private void finishIfUnavailable() {
        if (!ActivityChecks.isAvailable(hostActivity)) {
            finish();
        }
    }
}
