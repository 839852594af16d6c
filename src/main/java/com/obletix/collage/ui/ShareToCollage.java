/*
 * Receives an image shared into the app, copies it to a new local file and opens that file in the
 * collage screen. On the first onStart it checks remote config, checks storage permission, which
 * is needed only below Android S, and starts cache clearing and background setup on worker
 * threads. The copy takes the stream URI from the intent (for SEND_MULTIPLE, only the first), runs
 * on a worker thread behind a progress dialog, and then returns to the UI thread. On success it
 * opens the collage activity and finishes. On a missing URI or a failed copy it shows an error
 * dialog whose OK button finishes.
 */
package com.obletix.collage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import app.media.FileNameUtils;
import app.media.FileUtils;
import app.media.PermissionHelper;
import app.media.Preferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import res.LayoutIds;
import res.StringRes;

import storage.CacheManager;
import storage.StoragePaths;

import pc.CollageHelper;

import app.media.AppInit;

import app.colorpicker.BackgroundTasks;

import analytics.AdHelper;
import analytics.AnalyticsLogger;

import java.io.File;
import java.util.ArrayList;

public class ShareToCollage extends androidx.appcompat.app.AppCompatActivity {

    private static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Makes the onStart setup run once per activity instance, even though onStart repeats each
     * time the activity becomes visible again.
     */
    private boolean firstStart = true;

    Activity activity;
    private FirebaseAnalytics analytics;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = AnalyticsLogger.getFirebaseAnalytics(this);
        this.activity = this;
        firstStart = true;
        // The fullscreen flag is set before setContentView, so the first layout already covers the
        // status bar area.
        if (Preferences.isFullscreen(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(LayoutIds.activityShareToCollage);
        AppInit.init(this);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; any other code is passed to super and nothing else
        // happens.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    new Thread(new Runnable() {
                        // Sleeps 200 ms on a separate thread, then copies on the UI thread, so the
                        // delay never blocks the UI; an interrupt skips the copy and only prints
                        // the trace.
                        public void run() {
                            try {
                                Thread.sleep(200);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        copySharedImage();
                                    }
                                });
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();

                } else {
                    // The denied or cancelled path waits the same 200 ms, then shows the
                    // permission-denied message through PermissionHelper.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(200);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        PermissionHelper.showPermissionDenied(activity, getString(StringRes.permissionRequired), true);
                                    }
                                });
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
                return;
            }
        }
    }




    @Override
    protected void onStart() {
        super.onStart();

        // The flag is cleared first, so returning from the permission dialog or another app does
        // not start a second copy or extra setup threads.
        if (firstStart) {
            firstStart = false;
            AdHelper.checkRemoteConfig(activity);
            checkStoragePermission();

            // This thread clears the cache alongside the copy started above and the setup thread
            // below, with no fixed order among them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CacheManager.clearCache(activity);
                }
            }).start();


            runBackgroundSetup();
        }



    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private void checkStoragePermission() {
        // From Android 12 (S) on, the copy starts without a storage permission check; below that,
        // it waits for the permission result if the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            copySharedImage();
        } else {
            if (PermissionHelper.hasStoragePermission(activity)) {
                copySharedImage();
            } else {
                //handled in the permission result method
                PermissionHelper.requestStoragePermission(activity, getString(StringRes.permissionRequired), true);
            }
        }
    }


    private void copySharedImage() {

        final Uri sharedUri;
        // A null list gives no URI, which leads to the error dialog; only the first entry is used,
        // and an empty list throws at get(0).
        if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            ArrayList imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            sharedUri = (imageUris != null) ? (Uri) imageUris.get(0) : null;
        } else {
            Bundle extras = getIntent().getExtras();
            // Missing extras or a missing EXTRA_STREAM entry both give null.
            sharedUri = extras == null ? null : (Uri) extras.get(Intent.EXTRA_STREAM);
        }


        if (sharedUri != null) {
            // The dialog is shown on the UI thread before the worker starts, and both the success
            // and failure paths dismiss it.
            showProgressDialog();


            new Thread(new Runnable() {
                public void run() {
                    String storagePath = StoragePaths.getCachePath(activity);
                    // copy the shared content into a local file before opening it
                    final File dir = new File(storagePath);
                    // Creates the cache directory if it is missing; the result is ignored, and a
                    // failure shows up later as a copy exception.
                    dir.mkdirs();
                    FileUtils.deleteOldFiles(dir);

                    // Each share gets a new file name, so the copy does not write over an earlier
                    // file with the same name.
                    String nameStr = FileNameUtils.createFileName();
                    final File f = new File(dir, nameStr);

                    try {
                        // Any exception from the copy goes to the error path, which hides the
                        // progress dialog and shows the error.
                        FileUtils.copyUriToFile(sharedUri, f, activity);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                                // The collage screen receives a file URI for the local copy, not
                                // the shared content URI.
                                Uri fileUri = Uri.fromFile(f);
                                openInCollage(fileUri);
                            }
                        });

                    }

                    catch (Exception ex) {
                        ex.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                                showErrorDialog();
                            }
                        });
                    }
                }
            }).start();


        } else {
            // Without a URI no progress dialog was shown, so the error is shown directly.
            showErrorDialog();
        }



    }

    private void showErrorDialog() {

        // Posting to the UI thread lets this method be called from either the UI thread or a
        // worker thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setMessage(getString(StringRes.shareErrorMessage));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringRes.buttonOk),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK ends the activity, since there is nothing left to open.
                                activity.finish();
                            }
                        });

                dialog.show();
            }
        });

    }

    private void openInCollage(Uri fileUri) {

        CollageHelper.startCollageActivity(activity, fileUri, false);
        // Finishing removes this activity, so back from the collage screen does not return here.
        finish();
    }

    private void hideProgressDialog() {
        Log.i("ShareToCollage", "hideProgressDialog");
        // The null check means a second call does nothing, and clearing the field lets
        // showProgressDialog create a new dialog later.
        if (progressDialog != null) {
            Log.i("ShareToCollage", "progressDialog != null");
            progressDialog.dismiss();
            progressDialog = null;
        }
        else {
            Log.i("ShareToCollage", "progressDialog == null");
        }
    }


    /**
     * One thread runs BackgroundTasks.init first and then clears the cache, always in that order.
     */
    private void runBackgroundSetup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackgroundTasks.init(activity);
                CacheManager.clearCache(activity);
            }
        }).start();
    }

    private void showProgressDialog() {
        Log.i("ShareToCollage", "showProgressDialog");
        // At most one dialog exists at a time; a repeat call does nothing until hideProgressDialog
        // clears the field.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            // The dialog cannot be cancelled, so it stays up until the copy succeeds or fails.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(this.getString(StringRes.progressMessage));
            progressDialog.show();
        }

    }

}
