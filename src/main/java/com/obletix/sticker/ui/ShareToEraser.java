/*
 * onStart runs setup once per instance: it checks storage access, then loadSharedImage copies the
 * shared Uri on a worker thread into the cache folder and posts the result back to the UI thread.
 * onImageReady hands the copy to the crop screen. The crop result returns through a static
 * listener on DataExchangeCropper into openEraser, which starts the eraser and finishes. Failure
 * paths end in showErrorDialog, whose OK button closes the screen, while needsSetup and
 * skipNextResume steer the lifecycle.
 */
package com.obletix.sticker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.media.FileNameUtils;
import app.media.FileUtils;
import app.media.PermissionHelper;
import app.media.Preferences;

import analytics.AdHelper;
import analytics.AnalyticsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import res.ColorRes;
import res.LayoutIds;
import res.StringRes;

import storage.CacheManager;
import storage.StoragePaths;

import com.obletix.addons.DataExchangeCropper;
import app.colorpicker.BackgroundTasks;
import sticker.CombineLineStore;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes an image shared from another app, copies it into the cache, crops it and opens the sticker
 * eraser. The screen never lives through a second resume, but the one after the storage prompt.
 */
public class ShareToEraser extends AppCompatActivity {

    private static int sdkVersion;
    static {
        sdkVersion = android.os.Build.VERSION.SDK_INT;
    }

    Activity activity;

    /**
     * Guards onStart so that setup, loading and cache work happen once, although onStart runs on
     * every return to the foreground.
     */
    private boolean needsSetup = true;
    private boolean skipNextResume;
    /**
     * Non-null only while a progress dialog is showing, which keeps showProgressDialog from
     * stacking dialogs and hideProgressDialog from dismissing one twice.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;

    /**
     * From API 31 on, the image is loaded with no storage check. Below that, a missing permission
     * triggers a request whose answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissionAndLoad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            loadSharedImage();
        } else {
            if (PermissionHelper.hasStoragePermission(activity)) {
                loadSharedImage();
            } else {
                PermissionHelper.requestStoragePermission(activity, getString(StringRes.permissionMessage), true);
            }
        }
    }

    private void loadSharedImage() {

        Uri imageUri = null;
        // For a multi-image share only the first Uri is used and the rest are ignored.
        if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            ArrayList<Uri> imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                imageUri = imageUris.get(0); // Get first image
            }

        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                imageUri = (Uri) extras.get(Intent.EXTRA_STREAM);
            }
        }

        // The copy runs off the main thread, and both outcomes post back with runOnUiThread to
        // dismiss the dialog before moving on.
        if (imageUri != null) {
            showProgressDialog();
            final Uri source = imageUri;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String appFolder = StoragePaths.getCachePath(activity);
                    File saveFolder = new File(appFolder);
                    saveFolder.mkdirs();
                    FileUtils.deleteOldFiles(saveFolder);
                    String newFileName = FileNameUtils.createFileName();
                    final File outFile = new File(saveFolder, newFileName);

                    // Any exception from the copy, not only an I/O one, leads to the error dialog.
                    try {
                        FileUtils.copyUriToFile(source, outFile, activity);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                                Uri uri = Uri.fromFile(outFile);
                                onImageReady(uri);
                            }
                        });
                    } catch (Exception x) {
                        x.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                showErrorDialog();

                            }
                        });
                    }
                }
            });
            thread.start();

        } else {
            showErrorDialog();
        }

    }

    private void startCrop(Uri uri) {
        // The cropper reports back through this static field, so it is set before the crop starts;
        // its callback opens the eraser with the cropped Uri and the circle flag.
        DataExchangeCropper.customStickerListener = new DataExchangeCropper.CustomStickerListener() {
            @Override
            public void customStickerAdded(Uri resultUri, boolean isCircle) {
                openEraser(resultUri, isCircle);

            }
        };

        CombineLineStore.loadStrings(activity);
        CropImage.ActivityBuilder cropBuilder = CropImage.activity(uri);

        // Free-form rectangle with guidelines, zoom capped at 2, the image centred inside the
        // view, a crop window with zero padding, and PNG output.
        cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
        cropBuilder.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropBuilder.setFixAspectRatio(false);
        cropBuilder.setMaxZoom(2);
        cropBuilder.setAutoZoomEnabled(true);
        cropBuilder.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);
        cropBuilder.setInitialCropWindowPaddingRatio(0f);
        cropBuilder.setOutputCompressFormat(Bitmap.CompressFormat.PNG);
        cropBuilder.setActivityMenuIconColor(getResources().getColor(ColorRes.cropColor));
        cropBuilder.setBorderCornerColor(Color.WHITE);

        cropBuilder.start(activity, 2);
    }

    /**
     * Passes the crop's file path (not the Uri), the circle flag and IS_SHARE_SAVE true to the
     * eraser, then finishes so Back does not return here. A null Uri shows the error dialog
     * instead.
     */
    private void openEraser(Uri cropUri, boolean isCircle) {
        if (cropUri != null) {

            String path = cropUri.getPath();
            Intent intent = new Intent(activity, StickerEraserActivity04.class);
            intent.putExtra("IMAGE_PATH", path);
            intent.putExtra("IS_CIRCLE", isCircle);
            intent.putExtra("IS_SHARE_SAVE", true);
            startActivity(intent);
            finish();
        } else {
            showErrorDialog();
        }
    }

    private void hideProgressDialog() {
        Log.i("ShareToCollage", "hideProgressDialog");
        if (progressDialog != null) {
            Log.i("ShareToCollage", "progressDialog != null");
            progressDialog.dismiss();
            progressDialog = null;
        } else {
            Log.i("ShareToCollage", "progressDialog == null");
        }
    }

    /**
     * On a worker thread it initializes BackgroundTasks, clears the cache and only then marks the
     * cache ready, so the ready flag follows the clear.
     */
    private void prepareAssets() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BackgroundTasks.init(activity);
                CacheManager.clearCache(activity);
                CacheManager.setCacheReady(true);
            }
        });
        thread.start();
    }

    private void onImageReady(Uri imageUri) {
        if (imageUri != null) {
            startCrop(imageUri);
        } else {
            showErrorDialog();
        }
    }

    /**
     * Creates a non-cancelable dialog only when none is showing, so repeated calls leave a single
     * dialog.
     */
    private void showProgressDialog() {
        Log.i("ShareToCollage", "showProgressDialog");
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(StringRes.loadingMessage));
            progressDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = AnalyticsLogger.getFirebaseAnalytics(this);
        activity = this;

        needsSetup = true;
        // The first onResume is the normal launch; any later resume, but the one after the storage
        // prompt, means the user came back (say from the cropper) and the screen closes.
        skipNextResume = true;

        if (Preferences.isFullscreen(this)) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(LayoutIds.activityShareToEraser);
    }

    /**
     * Handles request code 1 only. Both branches wait 200 ms on a worker thread and then run on
     * the UI thread: a grant loads the shared image, and a denial shows the permission-denied
     * message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // The prompt paused this screen; the resume that follows it is no return from the
                // cropper, so it must not end the screen.
                skipNextResume = true;
                // A grant is judged from the first result only; an empty result array counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Thread resultThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadSharedImage();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    resultThread.start();

                } else {

                    Thread resultThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PermissionHelper.showPermissionDenied(activity, getString(StringRes.permissionMessage), true);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    resultThread.start();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is consumed on each skip, so one resume is ignored each time it is set.
        // onCreate sets it for the launch and the permission result sets it again, so the resume
        // after returning from the cropper finds it false and finishes.
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Remote config, the permission check and load, a cache-clear thread and prepareAssets all
        // start here, and nothing orders the threads against each other.
        if (needsSetup) {
            needsSetup = false;
            AdHelper.checkRemoteConfig(activity);
            checkPermissionAndLoad();
            Thread ct = new Thread(new Runnable() {
                @Override
                public void run() {
                    CacheManager.clearCache(activity);
                }
            });
            ct.start();
            prepareAssets();
        }
    }

    private void showErrorDialog() {
        // Posts to the UI thread itself, so worker threads may call it. Pressing OK finishes the
        // screen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setMessage(getString(StringRes.errorMessage));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringRes.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
