/*
 * Receives images shared from other apps, gates them behind a purchase or licence check and a
 * storage permission, then copies each shared stream into the image cache as a combine item and
 * opens the combine editor. onCreate reads the purchase state and the first onStart calls
 * startFlow. A licence result, whether cached, online or from the timeout, always passes through
 * onLicenceResult and then showLicenceDialog, and an approval leads to checkStoragePermission and
 * then processSharedImages. The flags licenceChecking, waitingForTimeout and destroyed, the
 * handler pair h and r, and progressDialog are shared between the UI thread, worker threads and
 * delayed callbacks so that only one result is acted on.
 */
package com.obletix.imagecombinersource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.media.AppInit;
import app.media.LicenceDialog;
import app.media.MediaUtils;
import app.media.PermissionHelper;
import app.media.Preferences;
import app.media.FileNameUtils;

import app.image.BitmapUtils;

import app.combine.CombineCache;
import app.combine.CombineItem;

import com.google.android.vending.licensing.LicenseChecker;
import com.obletix.combiner.CombineEditorActivity;

import res.LayoutIds;
import res.StringRes;

import ads.AdAvailability;
import storage.CacheManager;
import storage.StoragePaths;


import app.colorpicker.BackgroundTasks;

import licensing.LicenceResultListener;
import licensing.ServerPolicy;
import licensing.ValueObfuscator;

import analytics.AdHelper;

import java.io.File;
import java.util.ArrayList;

public class ShareToImageCombiner extends AppCompatActivity {

    private Activity activity;
    /**
     * Keeps startFlow and the background tasks to the first onStart, since onStart runs again
     * after a permission dialog or a return from the background.
     */
    private boolean firstStart = true;
    private ProgressDialog progressDialog;
    /**
     * Raw list loaded from CombineCache on the worker thread, appended to by addSharedImage, then
     * written back with CombineCache.setCombineList.
     */
    private ArrayList combineList;
    /**
     * Set in onDestroy and read by delayed runnables and onLicenceResult so that no dialog is
     * posted after the activity is gone.
     */
    private boolean destroyed;

    /**
     * Read in startFlow; onCreate always runs before onStart, so it is set by then.
     */
    private Boolean isPurchased;

    //licence checker vars
    private static final byte[] OBFUSCATOR_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private LicenceResultListener listener = null;
    private LicenseChecker licenceChecker = null;
    /**
     * Set true once a result has been handled, so a later onTimeout does nothing;
     * beginLicenceCheck resets it to false.
     */
    private boolean licenceChecking = false;
    /**
     * Static and holds the last code passed to onLicenceError, which showLicenceDialog appends to
     * the error message.
     */
    private static Integer licenceErrorCode = null;
    /**
     * 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, which is seven days.
     */
    private static long CACHE_DURATION = 1000L * 60 * 60 * 24 * 7;
    /**
     * True from scheduleTimeout until onLicenceResult, and decides whether the delayed progress
     * dialog still appears.
     */
    private static boolean waitingForTimeout = false;


    /**
     * Handler and runnable of the pending licence timeout; cancelTimeout needs both to remove the
     * callback.
     */
    private Handler h;
    private Runnable r;

    /**
     * Starts the startup flow.
     * - If purchased, go straight to the storage permission check.
     * - Otherwise, go through the licence check first.
     */
    private void startFlow() {
        if (isPurchased) {
            checkStoragePermission();
        } else {
            checkCachedLicence();
        }
    }

    /**
     * Checks if storage permission is already granted (from API 31 none is needed, as in the
     * editor). If yes, continue with the media permission check. If no, request it.
     */
    private void checkStoragePermission() {
        // From API 31 no request is made; otherwise the request's answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || PermissionHelper.hasStoragePermission(activity)) {
            checkMediaPermission();
        } else {
            PermissionHelper.requestStoragePermission(activity, getString(StringRes.permissionDenied), false);
        }
    }

    /**
     * Checks the same storage permission again, but on failure before API 31 it shows the denied
     * message instead of asking again.
     */
    private void checkMediaPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            processSharedImages();
        } else if (PermissionHelper.hasStoragePermission(activity)) {
            processSharedImages();
        } else {
            PermissionHelper.showPermissionDenied(activity, getString(StringRes.permissionDenied), false);
        }
    }

    /**
     * Destroys the current licence checker if it exists.
     */
    private void releaseLicenceChecker() {
        if (licenceChecker != null) {
            // Lets the licence checker release its connection before the reference is dropped, so
            // a retry does not leave an earlier checker bound.
            licenceChecker.onDestroy();
            licenceChecker = null;
        }
    }

    /**
     * Opens the combine editor and finishes this activity.
     */
    private void openCombineEditor() {
        Intent intent = new Intent(activity, CombineEditorActivity.class);
        // With CLEAR_TOP, an editor already in the task is brought forward with the activities
        // above it cleared, and finish removes this screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInit.init(this);
        this.activity = this;
        setContentView(LayoutIds.shareLayout);

        firstStart = true;

        this.destroyed = false;

        // Read once per creation; a true value skips the whole licence check.
        isPurchased = AdAvailability.isAvailable(activity);

    }

    /**
     * Extracts shared image URIs from the intent, copies them to the cache,
     * and opens the combine editor.
     */
    private void processSharedImages() {
        // Shown before the worker starts; the worker dismisses it by posting to the UI thread.
        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheManager.clearCache(activity);
                // One-element array, because the anonymous runnables can only use effectively
                // final locals, yet the worker must set the flag and the UI runnable must read it.
                final boolean[] success = {true};

                // Load existing combine list
                combineList = CombineCache.getCombineList(activity);

                String action = getIntent().getAction();
                // With several URIs, each failure clears the flag but the items that did load are
                // still saved. For example, with three URIs where one fails, two items are stored
                // and the share error is shown.
                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(
                            Intent.EXTRA_STREAM);
                    if (uris != null) {
                        for (Uri uri : uris) {
                            if (!addSharedImage(uri)) {
                                success[0] = false;
                            }
                        }
                        // Saved only after every URI has been tried, so a single write stores the
                        // whole batch.
                        CombineCache.setCombineList(activity, combineList);
                    } else {
                        success[0] = false;
                    }
                } else {
                    // Every other action, including a single ACTION_SEND, reads one EXTRA_STREAM
                    // from the extras; missing extras or a null stream counts as failure.
                    Uri uri = null;
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                    }
                    if (uri != null) {
                        success[0] = addSharedImage(uri);
                        CombineCache.setCombineList(activity, combineList);
                        dismissProgress();
                    } else {
                        success[0] = false;
                    }
                }
                // Safe to call from the worker because it posts to the UI thread; a second call
                // finds progressDialog already null and does nothing.
                dismissProgress();

                // Navigation and dialogs must run on the UI thread, so the outcome is posted
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success[0]) {
                            openCombineEditor();
                        } else {
                            showShareError();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs background tasks on a separate thread.
     */
    private void runBackgroundTasks() {
        // BackgroundTasks.init runs on its own thread, in parallel with the licence and permission
        // flow.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackgroundTasks.init(activity);
            }
        }).start();
    }

    /**
     * Copies a shared image URI to the cache directory and adds it to the
     * combine list. Returns true if the image was successfully added and
     * is valid.
     */
    private boolean addSharedImage(Uri uri) {
        // Returns false on a failed copy, a preview that does not load, a name escaping the cache
        // folder, or any exception.
        boolean added = false;
        try {
            String mimeType = getContentResolver().getType(uri);
            String fileExt = MediaUtils.getMimeSubtype(mimeType);

            CombineItem item = new CombineItem();
            String uniqueTimeStamp = FileNameUtils.makeTimeStampPlus();

            String displayName = MediaUtils.getDisplayName(this, uri);
            // The name is the unique timestamp followed by the display name, or the timestamp
            // alone when the display name is null; the MIME-derived extension is then added and
            // the result sanitized.
            String photoName = displayName != null
                    ? uniqueTimeStamp + displayName : uniqueTimeStamp;
            String picName = FileNameUtils.buildFileName(photoName, fileExt);

            item.name = FileNameUtils.sanitizeName(picName);

            String cacheDir = StoragePaths.getImageDir(activity);
            File cacheFolder = new File(cacheDir);
            // The result of mkdirs is ignored; a folder that already exists is fine.
            cacheFolder.mkdirs();
            File file = new File(cacheFolder, item.name);
            // Compares canonical paths, so a name that resolves outside the cache folder, such as
            // one starting with "../", gives a different parent and the image is rejected.
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(cacheFolder.getCanonicalFile())) {
                return added;
            }
            item.uri = Uri.fromFile(file);

            // EXIF rotation is read from the copied file rather than the shared URI.
            if (CombineCache.copyImageToFile(activity, uri, file)) {
                item.rotation = BitmapUtils.getExifRotation(activity, item.uri);
                boolean ok = item.loadPreview(activity);
                // The item is added only when its preview loads, and the method's result follows
                // the same check.
                if (ok) {
                    item.readDimensions(activity, null);
                    combineList.add(item);
                }
                added = ok;
            }
        } catch (Exception ignored) {
        }
        return added;
    }

    /**
     * Acts on a licence result: an approved result continues with the
     * storage permission check, any other result shows the licence dialog.
     */
    private void showLicenceDialog(int errorCode) {
        LicenceDialog.LicenceDialogListener listener = new LicenceDialog.LicenceDialogListener() {
            @Override
            public void tryAgain() {
                startFlow();
            }
            @Override
            public void closeApp() {
                activity.finish();
            }
        };

        // Code 1 continues to the storage check. Code 2 shows the dialog with an empty message.
        // Code 3 appends the stored error code, for example " Licence Error 3" when onLicenceError
        // received 3. Code 4 reports a timeout, and any other code does nothing.
        if (errorCode == 1) {
            checkStoragePermission();
        } else if (errorCode == 2) {
            LicenceDialog.show(activity, listener, "");
        } else if (errorCode == 3) {
            String message = " Licence Error ";
            if (licenceErrorCode != null)
                message = message + licenceErrorCode;
            LicenceDialog.show(activity, listener, message);
        } else if (errorCode == 4) {
            // Timeout and no valid ad
            LicenceDialog.show(activity, listener, " Licence Error Timeout");
        }
    }

    /**
     * Cancels the pending timeout callback and drops the handler.
     * Called when the licence check gets a response, so onTimeout never fires.
     */
    void cancelTimeout() {
        // Only h is cleared, so a second call returns without acting.
        if (r != null && h != null) {
            h.removeCallbacks(r);
            h = null;
        }
    }

    /**
     * Handles the timeout for the licence check by falling back
     * to the cached ad status.
     */
    void onTimeout() {
        // A result that has already been handled makes this a no-op; setting the flag here keeps a
        // later listener callback from being the only result in play.
        if (!licenceChecking) {
            licenceChecking = true;

            // When AdHelper's timer flag is on, a timeout counts as approval and stores the
            // current time, which checkCachedLicence then accepts for up to seven days.
            final boolean adAvailable = AdHelper.isLvlTimerEnabled(activity);
            if (adAvailable) {
                long t = System.currentTimeMillis();
                Preferences.setLicenceCheckTime(this.activity, t);

                onLicenceResult(1);
            } else {
                onLicenceResult(4);
            }
        }
    }

    /**
     * Resets the guard, starts the timeout before the online check and drops any checker left from
     * a previous attempt.
     */
    void beginLicenceCheck() {
        licenceChecking = false;

        scheduleTimeout();

        releaseLicenceChecker();

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        listener = new LicenceListener();
        licenceChecker = new LicenseChecker(this, new ServerPolicy(this, new ValueObfuscator(OBFUSCATOR_KEY, getPackageName(), deviceId)),
                // Base64-encoded public licence key
                "YOUR_BASE64_PUBLIC_KEY"
        );

        // The check is asynchronous and its outcome arrives through one of the LicenceListener
        // callbacks.
        licenceChecker.checkAccess(listener);
    }

    /**
     * Maps the denied, error and allowed callbacks to codes 2, 3 and 1, and ignores each one while
     * the activity is finishing.
     */
    private class LicenceListener implements LicenceResultListener {

        @Override
        public void onDenied(int errorCode) {
            if (ShareToImageCombiner.this.isFinishing()) {
                return;
            }
            onLicenceResult(2);
        }

        @Override
        public void onLicenceError(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Stored before the result is posted so showLicenceDialog can read it.
            licenceErrorCode = errorCode;
            onLicenceResult(3);
        }

        @Override
        public void onAllowed(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            onLicenceResult(1);
        }

    }

    /**
     * Handles a licence check result. Cancels the timeout and dismisses
     * the waiting dialog before showing a new result.
     *
     * @param code 1 = approved, 2 = denied, 3 = error, 4 = timeout
     */
    void onLicenceResult(int code) {
        // Clears the waiting flag so the five-second progress dialog is not shown later, marks the
        // check as handled so onTimeout is ignored, and cancels the timer. The dialog step is
        // posted to the UI thread because callers include the licence callbacks as well as the UI
        // thread.
        waitingForTimeout = false;
        dismissProgress();
        licenceChecking = true;
        cancelTimeout();
        if (!destroyed) {
            final int resultCode = code;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLicenceDialog(resultCode);
                }
            });
        }
    }

    /**
     * Schedules a timeout that falls back to cached ad status
     * if the licence check takes too long.
     */
    void scheduleTimeout() {
        // Timeline: at 0 s the check starts, at 5 s the progress dialog appears if no result has
        // come, and at 12 s onTimeout runs if the result is still pending.
        r = new Runnable() {
            public void run() {
                if (!destroyed) {
                    onTimeout();
                }
            }
        };
        // A Handler built without a Looper uses the calling thread's Looper; the shown callers
        // reach here from onStart on the main thread.
        h = new Handler();

        long delay = 12000L;
        h.postDelayed(r, delay);

        waitingForTimeout = true;

        // Show a progress dialog after 5 seconds if still waiting
        Handler uiDelay = new Handler();
        Runnable uiDelayDialog = new Runnable() {
            @Override
            public void run() {
                if (waitingForTimeout && !destroyed) {
                    showProgress();
                }
            }
        };
        uiDelay.postDelayed(uiDelayDialog, 5000);
    }

    /**
     * Shows a non-cancellable progress dialog on the UI thread.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one dialog exists at a time; repeated calls while one is showing do
                // nothing.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(getString(StringRes.loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Dismisses the progress dialog on the UI thread if it is showing.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dismissal once the activity is destroyed, so its window is not
                // touched.
                if (!isDestroyed() && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Shows a dialog informing the user that the shared image could not be
     * opened, then finishes the activity when OK is pressed.
     */
    private void showShareError() {
        // Pressing OK finishes the activity; the message comes from StringRes.shareFailed.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setMessage(getString(StringRes.shareFailed));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(StringRes.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                dialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.i("ShareToL", "onDestroy()");
        // Pending timeout and progress runnables check this flag before acting.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only the storage request code is handled; other request codes are ignored.
            case PermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array, as when the request is cancelled, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After a 200 ms pause it goes straight to processSharedImages on
                                // the UI thread, without calling checkMediaPermission.
                                Thread.sleep(200);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        processSharedImages();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A denial waits the same 200 ms and then shows the
                                // permission-denied message on the UI thread.
                                Thread.sleep(200);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PermissionHelper.showPermissionDenied(activity, getString(StringRes.permissionDenied), false);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                break;
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.i("ShareToL", "onStart");
        // The flow and background tasks start only once, although the cache is cleared and the
        // remote config checked on every onStart.
        if (firstStart) {
            firstStart = false;
            startFlow();
            runBackgroundTasks();
        }

        new Thread(new Runnable() {
            public void run() {
                CacheManager.clearCache(activity);
            }
        }).start();

        AdHelper.checkRemoteConfig(activity);
    }

    /**
     * Checks the licence cache before starting the online check.
     * - Existing licence or valid cached ad: approve immediately
     * - Otherwise: begin online licence check
     */
    void checkCachedLicence() {

        // Stays true unless a licence or a recent timer-based approval is found.
        boolean startLicenceCheck = true;

        // A licence already held approves at once without going online.
        if (LicenceDialog.hasLicence(activity)) {
            startLicenceCheck = false;
            onLicenceResult(1);
        } else {
            boolean unlimited = AdHelper.isLvlTimerEnabled(activity);

            if (unlimited) {
                // Elapsed time since the stored check time. For example, 3 days is 259,200,000 ms,
                // which is within 604,800,000 ms and approves; 8 days is 691,200,000 ms, which
                // exceeds it and starts the online check.
                long cacheDuration = System.currentTimeMillis() - Preferences.getLicenceCheckTime(this.activity);
                boolean cacheValid = cacheDuration <= CACHE_DURATION;
                if (cacheValid) {
                    startLicenceCheck = false;
                    onLicenceResult(1);

                }
            }
        }

        if (startLicenceCheck) {
            beginLicenceCheck();
        }
    }

}
