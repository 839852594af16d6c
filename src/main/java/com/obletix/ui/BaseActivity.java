/*
 * Base activity that applies a fullscreen preference to the window, checks network and ad
 * availability, and holds a simple lock flag, a lazily created billing helper, an optional banner
 * ad and a single progress dialog. Subclasses call initWindow before setting content, and call
 * initBannerAd if they want a banner. The lifecycle callbacks then forward pause and resume to the
 * banner, and onDestroy releases the banner, billing and the dialog. UI work from other threads
 * goes through runIfAlive, which posts to the UI thread only while the activity is not destroyed.
 * exportImage ties these together: it shows the dialog, renders and writes an image off the UI
 * thread, then hides the dialog and either opens the next screen or shows a toast.
 */
package com.obletix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.media.AppInit;
import app.media.Preferences;

import billing.BillingManager2;
import billing.ConsentDialogUtil;

import ads.AdAvailability;

import network.NetworkUtil;

import ads.helper.BannerAdHelper;

import app.media.DialogHelper;

import res.StringRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Records which fullscreen flags the window last got, so updateFullscreen changes flags only
     * when the preference differs from this value.
     */
    private boolean fullscreen = true;
    private BillingManager2 billingHelper;
    private BannerAdHelper bannerAdHelper;
    private boolean locked = false;
    private ProgressDialog progressDialog;

    /**
     * Runs on every onResume, so a preference changed on another screen takes effect when the user
     * returns here.
     */
    private void updateFullscreen() {
        boolean fullscreenPreference = Preferences.isFullscreen(this);
        if (fullscreenPreference) {
            if (!fullscreen) {
                this.fullscreen = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        } else {
            if (this.fullscreen) {
                this.fullscreen = false;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Both branches mark the state true, so with the preference off the first updateFullscreen in
     * onResume sees a difference and applies the non-fullscreen flags.
     */
    protected void initWindow() {
        if (Preferences.isFullscreen(this)) {
            this.fullscreen = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.fullscreen = true;
        }
        AppInit.init(this);
    }

    /**
     * Returns true only when connected and ads report available. With showError set, no network
     * opens the confirm dialog and missing ad availability opens the consent dialog.
     */
    protected boolean checkAvailability(boolean showError) {
        boolean hasNetwork = NetworkUtil.isConnected(this);

        if (hasNetwork) {
            boolean adsAvailable = AdAvailability.isAvailable(this);
            if (adsAvailable) {
                return true;
            } else {
                if (showError) {
                    ConsentDialogUtil.showConsentDialog(this);
                }
                return false;
            }
        } else {
            if (showError) {
                DialogHelper.showConfirmDialog(this);
            }
            return false;
        }
    }

    /**
     * Does not block: later callers get false until unlock runs, and both methods share the
     * activity's monitor.
     */
    protected synchronized boolean tryLock() {
        if (this.locked) {
            return false;
        } else {
            this.locked = true;
            return true;
        }
    }

    /**
     * Created on the first request and then reused; onDestroy destroys it only if it was created.
     */
    public synchronized BillingManager2 getHelper() {
        if (billingHelper == null) {
            billingHelper = new BillingManager2(this);
        }
        return billingHelper;
    }

    public synchronized void unlock() {
        this.locked = false;
    }

    protected void refreshBannerAd() {
        if (bannerAdHelper != null) {
            bannerAdHelper.refreshBanner();
        }
    }

    /**
     * The destroyed check happens on the calling thread at the moment of posting, not when the
     * runnable later runs.
     */
    public void runIfAlive(Runnable r) {
        if (!isDestroyed()) {
            runOnUiThread(r);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the banner, billing helper and dialog before the superclass teardown.
        if (bannerAdHelper != null) {
            bannerAdHelper.cleanUpBannerAd();
        }
        if (billingHelper != null) {
            billingHelper.destroy();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAdHelper != null) {
            bannerAdHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdHelper != null) {
            bannerAdHelper.onResume();
        }
        updateFullscreen();
    }

    /**
     * Posted through runIfAlive, so the dialog field is read and written only on the UI thread.
     */
    public void hideProgressDialog() {
        runIfAlive(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    protected void initBannerAd() {
        bannerAdHelper = new BannerAdHelper(this);
    }

    public void showFinishMessage(boolean finishAfterMessage) {
        runIfAlive(new FinishOnOkDialogRunnable(this, this, finishAfterMessage));
    }

    /**
     * Does nothing while a dialog already exists, so repeated calls keep a single dialog.
     */
    protected void showProgressDialog() {
        runIfAlive(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BaseActivity.this);
                    progressDialog.setMessage(getString(StringRes.loading));
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Makes an image on a worker thread behind the progress dialog, writes it to file and opens
     * screen with the file's Uri under "EXTRA_URI"; when no image is written, errorMessage shows.
     */
    protected void exportImage(final Callable<Bitmap> image, final File file, final Bitmap.CompressFormat format,
                               final Class<?> screen, final int errorMessage) {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false when the callable throws, returns null, or compress reports failure,
                // and each of these cases ends in the error toast.
                boolean written = false;
                try {
                    Bitmap bitmap = image.call();
                    if (bitmap != null) {
                        written = writeImage(bitmap, file, format);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean success = written;
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        if (success) {
                            startActivity(new Intent(BaseActivity.this, screen).putExtra("EXTRA_URI", Uri.fromFile(file)));
                        } else {
                            Toast.makeText(BaseActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the image to file: a PNG whole, a JPEG at quality 95.
     */
    protected static boolean writeImage(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any format other than PNG gets quality 95, not only JPEG.
            return bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 95, out);
        }
    }
}
