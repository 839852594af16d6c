/*
 * Shows a preview of an image passed in by URI and lets the user save it under a chosen name,
 * share it, crop it first, or leave through a confirm dialog. onCreate reads the URI and binds the
 * views, and the first onStart decodes a preview on a worker thread that also sets usePng, which
 * fixes the .png or .jpg extension used by later saves, shares and name checks. Tapping save or
 * share records saveMode, passes a storage-permission check below Android S, then either opens the
 * file-name dialog chain or copies the image into the share directory. A crop replaces imageUri
 * through onActivityResult, so later saves use the cropped image, and progressDialog is shared by
 * all background work but touched only on the UI thread.
 */
package com.obletix.ui;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.combine.CombineItem;
import app.image.BitmapUtils;
import app.media.ActivityHelper;
import app.media.Constants;
import app.media.DialogHelper;
import app.media.FileNameUtils;
import app.media.FileUtils;
import app.media.MediaScanHelper;
import app.media.PermissionHelper;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import analytics.AnalyticsLogger;
import res.ColorRes;
import res.LayoutIds;
import res.MenuIds;
import res.StringRes;
import res.ViewIds;
import storage.StoragePaths;
import com.obletix.addons.DataExchangeCropper;
import com.obletix.imagecombinersource.FileSharer;
import sticker.CombineLineStore;

import java.io.File;

public class ShareSaveActivity extends BaseActivity  implements View.OnClickListener{

    /**
     * onActivityResult acts only on results with this request code, the cropping library's own
     * code, so crop results are recognised without a custom code.
     */
    private final int CROP_RESULT_CODE_SHAREACTIVITY = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;

    private Uri imageUri;
    private ImageView previewView;
    private LinearLayout shareOptionLayout, saveOptionLayout;
    /**
     * 0 means save and 1 means share. onClick sets it before the permission check, and
     * runSelectedSaveAction reads it later, possibly after a permission round trip. Any other
     * value does nothing.
     */
    private int saveMode;

    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Stays true from onCreate until the first onStart, so the preview is decoded once and not on
     * every return to the foreground.
     */
    private boolean pendingLoad;
    /**
     * Written by the preview worker thread and read by fileExists, saveToFile, shareImage and
     * showFileNameDialog. It stays false, giving .jpg, until that thread has checked the image.
     */
    private boolean usePng;

    //-------------------------------------------------------------------------------------------
    // VIEWS
    //-------------------------------------------------------------------------------------------

    private void readIntentExtras(Bundle savedInstanceState) {
        // The URI may be missing from the intent; loadPreview then shows the error dialog, whose
        // OK button closes the activity. savedInstanceState is not used.
        pendingLoad = true;
        Intent intent = getIntent();
        imageUri = intent.getParcelableExtra("EXTRA_URI");
    }

    /**
     * Both option rows are routed to this activity's onClick, which tells them apart by the view.
     */
    private void setupViews() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(res.StringRes.shareSaveTitle);
        }
        previewView = findViewById(ViewIds.imagePreview);
        saveOptionLayout = findViewById(ViewIds.saveOption);
        shareOptionLayout = findViewById(ViewIds.shareOption);

        saveOptionLayout.setOnClickListener(this);
        shareOptionLayout.setOnClickListener(this);
    }

    /**
     * Format detection and decoding run off the UI thread, and the decoded bitmap is handed to
     * runIfAlive to be set on the preview view. A null URI skips decoding and shows the error
     * dialog instead.
     */
    private void loadPreview() {
        if (this.imageUri != null) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // A save or share started before this line runs still sees the earlier
                            // usePng value, and so the earlier extension.
                            usePng = BitmapUtils.isPng(activity, imageUri);
                            Bitmap smallBitmap = BitmapUtils.decodeSampledUri(activity, imageUri, 2048);
                            runIfAlive(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            previewView.setImageBitmap(smallBitmap);
                                        }
                                    }
                            );
                        }
                    }
            ).start();
        } else {
            showErrorDialog();
        }
    }

    /**
     * Copies the current image into the share directory on a worker thread and then opens the
     * share flow on the UI thread. Any exception in these steps closes the progress dialog and
     * shows a generic error toast.
     */
    private void shareImage() {
        showProgress();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                            String theSharePath = StoragePaths.getShareDirectory(activity);
                            final File theShareDir = new File(theSharePath);
                            theShareDir.mkdirs();
                            // The output name is chosen against the directory's current contents
                            // before deleteOldFiles runs, and the copy is written afterwards under
                            // that name.
                            final String outputFileName = FileUtils.createOutputName(activity, theShareDir, Constants.SaveMode.SHARE, usePng);
                            FileUtils.deleteOldFiles(theShareDir);
                            final File file = new File(theSharePath, outputFileName);
                            FileUtils.copyUriToFile(imageUri, file, activity);
                            // The dialog is closed before the share flow is posted, and
                            // dismissProgressDialog posts its own work to the UI thread, so
                            // calling it here from the worker thread is allowed.
                            dismissProgressDialog();
                            // The static flag is set only after the copy has finished without an
                            // exception.
                            CombineItem.savedOrShared = true;
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (file != null) {
                                                // The share call gets the output name rather than
                                                // the File object.
                                                FileSharer.sharePictureViaProvider(activity, null, outputFileName, true);
                                            } else {
                                                Toast toast = Toast.makeText(activity, res.StringRes.errorGeneric, Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast = Toast.makeText(activity, res.StringRes.errorGeneric, Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                            );
                        }
                    }
                }
        ).start();
    }

    /**
     * Used after a crop. Besides the preview, loadPreview also detects the format again, so usePng
     * follows the cropped image.
     */
    private void setImageUri(Uri inputUri) {
        this.imageUri = inputUri;
        loadPreview();
    }

    /**
     * The typed name is sanitised, then checked against the save directory with the current
     * extension. On Android Q and above an existing name is replaced by uniqueFileName without
     * asking, while older versions show the overwrite dialog. The keyboard is hidden on every
     * path, after any follow-up dialog has been opened.
     */
    private void onSaveNameConfirmed(EditText input) {
        String possibleNewName = input.getText().toString();
        possibleNewName = FileNameUtils.sanitizeName(possibleNewName);
        boolean fileExists = fileExists(possibleNewName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveWithName(fileExists ? uniqueFileName(possibleNewName) : possibleNewName);
        } else {
            if (fileExists) {
                showOverwriteDialog(possibleNewName);
            } else {
                saveWithName(possibleNewName);
            }
        }
        DialogHelper.hideKeyboard(activity, input);
    }

    /**
     * Starts from a name(n) pattern and counts upward until fileExists reports a free name.
     * Without a trailing "(n)", counting starts at 1, so "photo" tries "photo(1)". An opening
     * parenthesis at index 0 or 1 is not treated as a counter, so "(3)" tries "(3)(1)". A
     * non-numeric or overflowing counter such as "ab(x)" keeps the whole name and tries
     * "ab(x)(1)".
     */
    private String uniqueFileName(String name) {
        String newName = name + "_" + FileNameUtils.makeTimeStampPlus();
        try {
            int nextInt = 1;
            int openParen = name.indexOf("(");
            int closeParen = name.indexOf(")");
            if (closeParen > 2 && openParen > 1 && openParen < closeParen && closeParen == name.length() - 1) {
                // The number between the parentheses, "3" for "pic(3)".
                String oldNumber = name.substring(openParen + 1, closeParen);
                try {
                    int number = Integer.parseInt(oldNumber);
                    nextInt = number + 1;
                    // Counts on from "pic(3)" to "pic(4)", not "pic(3)(4)".
                    name = name.substring(0, openParen);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            // try "name(n)" until a free file name is found
            int maxTry = 999;
            for (int i = nextInt; i < maxTry; i++) {
                newName = name + "(" + i + ")";
                if (!fileExists(newName)) {
                    return newName;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            newName = name + "_" + FileNameUtils.makeTimeStampPlus();
        }

        return newName;
    }

    /**
     * Yes leads to openConfirmedAction, and No has no listener, so it only closes the dialog.
     */
    private void showExitConfirmDialog() {
        String message = getString(res.StringRes.exitConfirmMessage);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(message);
        dialog.setPositiveButton(
                res.StringRes.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        openConfirmedAction();
                    }
                }
        );
        dialog.setNegativeButton(res.StringRes.no, null);
        dialog.create().show();
    }

    /**
     * Any index above -1 means the name still holds a character from FileNameUtils.INVALID_CHARS.
     * The warning dialog then reopens the name dialog with the same text, and nothing is written.
     */
    private void saveWithName(String fileName) {
        int invalidIndex = FileNameUtils.indexOfInvalidChar(fileName);
        if (invalidIndex > -1) {
            showFilenameWarningDialog(fileName);
        } else {
            saveToFile(fileName);
        }
    }

    /**
     * On Android S and above the action runs without asking. Below that, a missing permission
     * triggers a request whose answer arrives in onRequestPermissionsResult, which reruns
     * runSelectedSaveAction on a grant.
     */
    private void checkStoragePermissionThenRun() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runSelectedSaveAction();
        } else if (PermissionHelper.hasStoragePermission(activity)) {
            runSelectedSaveAction();
        } else {
            PermissionHelper.requestStoragePermission(activity, this.getString(res.StringRes.storagePermissionRationale), false);
        }
    }

    /**
     * Passing null lets the name dialog suggest a fresh file name.
     */
    private void runSelectedSaveAction() {
        if (saveMode == 0) {
            showFileNameDialog(null);
        } else if (saveMode == 1) {
            shareImage();
        }
    }

    /**
     * The worker thread only posts the crop launch to the UI thread, so the try covers the
     * runOnUiThread call itself while the builder code runs later, outside this catch. The dismiss
     * call is posted after the launch runnable, so the progress dialog closes once the crop screen
     * has been started.
     */
    private void startCrop() {
        showProgress();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            DataExchangeCropper.customStickerListener = null;
                                            sticker.CombineLineStore.loadStrings(activity);

                                            // The crop is a free-ratio rectangle with rotation
                                            // allowed and zoom capped at 2. Its result comes back
                                            // to onActivityResult.
                                            CropImage.ActivityBuilder cropBuilder = CropImage.activity(imageUri);
                                            cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                                            cropBuilder.setCropShape(CropImageView.CropShape.RECTANGLE);
                                            cropBuilder.setFixAspectRatio(false);
                                            cropBuilder.setMaxZoom(2);
                                            cropBuilder.setAutoZoomEnabled(true);
                                            cropBuilder.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);
                                            cropBuilder.setAllowRotation(true);
                                            cropBuilder.setActivityMenuIconColor(getResources().getColor(res.ColorRes.cropMenuIconColor));
                                            cropBuilder.setBorderCornerColor(Color.WHITE);
                                            cropBuilder.start(activity, 0);
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast = Toast.makeText(activity, res.StringRes.errorGeneric, Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                            );
                        }
                        dismissProgressDialog();
                    }
                }
        ).start();
    }

    /**
     * fileName has no extension, and the extension is added here from usePng. The copy runs on a
     * worker thread. On success the file is passed to MediaScanHelper and a toast shows the
     * directory path. Any exception instead shows the save-failed message.
     */
    private void saveToFile(final String fileName) {
        showProgress();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String savePath = StoragePaths.getSaveDirectory(activity);
                            final File dir = new File(savePath);
                            dir.mkdirs();
                            String fileExtension = usePng ? ".png" : ".jpg";
                            final File file = new File(savePath, fileName + fileExtension);
                            FileUtils.copyUriToFile(imageUri, file, activity);
                            dismissProgressDialog();
                            CombineItem.savedOrShared = true;
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            new MediaScanHelper(activity, file);
                                            String toastMessage = getString(res.StringRes.savedTo) + " ";
                                            toastMessage += dir.getAbsolutePath();
                                            Toast toast = Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            String errorMessage = getString(res.StringRes.saveFailed);
                                            DialogHelper.showMessage(errorMessage, activity);
                                        }
                                    }
                            );
                        }
                    }
                }
        ).start();
    }

    //-------------------------------------------------------------------------------------------
    // DIALOGS
    //-------------------------------------------------------------------------------------------

    protected void showOverwriteDialog(final String name) {
        // Reached only below Android Q. Yes saves under the same name, Cancel (the neutral button)
        // does nothing, and No reopens the name dialog prefilled with this name so it can be
        // edited.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(res.StringRes.overwriteTitle));
        builder.setMessage(getString(res.StringRes.overwriteMessagePrefix) + name + getString(res.StringRes.overwriteMessageSuffix));
        AlertDialog dialog = builder.create();
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(res.StringRes.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveToFile(name);
                    }
                }
        );
        dialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                getString(res.StringRes.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(res.StringRes.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFileNameDialog(name);
                    }
                }
        );
        dialog.show();
    }

    /**
     * Each entry of FileNameUtils.INVALID_CHARS is appended to the message after a space. OK
     * reopens the name dialog with the rejected text so the user can correct it.
     */
    protected void showFilenameWarningDialog(final String originalName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String dialogText = getString(res.StringRes.invalidCharsMessage);
        for (int i = 0; i < FileNameUtils.INVALID_CHARS.length; i++) {
            dialogText += " " + FileNameUtils.INVALID_CHARS[i];
        }
        builder.setMessage(dialogText);
        AlertDialog dialog = builder.create();
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(res.StringRes.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFileNameDialog(originalName);
                    }
                }
        );
        dialog.show();
    }

    /**
     * A null nameCopy makes the dialog suggest a new output name from the save directory. Any
     * other value is shown unchanged, as when it comes back from the overwrite or
     * invalid-character dialogs. OK hands the field to onSaveNameConfirmed, and Cancel only hides
     * the keyboard.
     */
    protected void showFileNameDialog(String nameCopy) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(getString(res.StringRes.saveAsTitle));
        alertDialog.setMessage(getString(res.StringRes.enterFileName));

        final LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(res.LayoutIds.dialogFileName, null);
        final EditText input = dialogView.findViewById(ViewIds.fileNameInput);

        if (nameCopy == null) {
            String currentPath = StoragePaths.getSaveDirectory(activity);
            File dir = new File(currentPath);
            dir.mkdirs();
            String outputFileName = FileUtils.createOutputName(activity, dir, Constants.SaveMode.SAVE, usePng);
            // The extension is removed because saveToFile and fileExists append it themselves, so
            // a suggested "img.jpg" would otherwise become "img.jpg.jpg".
            String nakedFileName = FileNameUtils.stripExtension(outputFileName);
            input.setText(nakedFileName);
        } else {
            input.setText(nameCopy);
        }
        alertDialog.setView(dialogView);
        alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(res.StringRes.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSaveNameConfirmed(input);
                    }
                }
        );
        alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(res.StringRes.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.hideKeyboard(activity, input);
                    }
                }
        );
        alertDialog.show();
    }

    //-------------------------------------------------------------------------------------------
    // ANDROID OVERRIDES
    //-------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful crop results are used, and a null crop result leaves the current image
        // in place. A new URI replaces the image for later saves and shares and refreshes the
        // preview.
        if (resultCode == RESULT_OK) {
            if (requestCode == CROP_RESULT_CODE_SHAREACTIVITY) {
                CropImageView.CropResult imageResult = CropImage.getActivityResult(data);
                if (imageResult == null) {
                    return;
                }
                setImageUri(imageResult.getUri());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // saveMode is set before the check because the permission callback may run the action
        // later and reads the mode then.
        if (v.equals(saveOptionLayout)) {
            saveMode = 0;
            checkStoragePermissionThenRun();
        } else if (v.equals(shareOptionLayout)) {
            saveMode = 1;
            checkStoragePermissionThenRun();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // activity is assigned before any helper uses it, and the layout is set before setupViews
        // looks up views. Loading the preview waits for onStart through pendingLoad.
        super.onCreate(savedInstanceState);
        AnalyticsLogger.getFirebaseAnalytics(this);
        activity = this;
        initWindow();
        setContentView(LayoutIds.activityShareSave);

        readIntentExtras(savedInstanceState);
        setupViews();
        initBannerAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.shareSaveMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns true at once. Crop and exit fall through to the superclass call after
        // starting their action.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == ViewIds.actionCrop) {
            startCrop();
        } else if (itemId == ViewIds.actionExit) {
            showExitConfirmDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty grantResults counts as a denial. A grant reruns the recorded save or share action,
     * and a denial shows either the rationale or a settings prompt. Both paths wait 200 ms on a
     * worker thread and then continue on the UI thread.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(200);
                                        runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        runSelectedSaveAction();
                                                    }
                                                }
                                        );
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    ).start();
                } else {
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(200);
                                        runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (PermissionHelper.shouldShowRationale(activity)) {
                                                            PermissionHelper.showPermissionDenied(activity, getString(res.StringRes.storagePermissionRationale), false);
                                                        } else {
                                                            PermissionHelper.showSettingsPrompt(activity, getString(res.StringRes.storagePermissionRationale), null);
                                                        }
                                                    }
                                                }
                                        );
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    ).start();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before loading, so later onStart calls skip the decode. The dismiss
        // also closes any progress dialog left open.
        if (pendingLoad) {
            pendingLoad = false;
            loadPreview();
            dismissProgressDialog();
        }
    }

    //-------------------------------------------------------------------------------------------
    // HELPER
    //-------------------------------------------------------------------------------------------

    protected boolean fileExists(String newFileName) {
        // Checks only the save directory, using the current extension, so "pic" counts as existing
        // only if "pic.png" exists when usePng is true, or "pic.jpg" exists otherwise. It also
        // creates the directory as a side effect. uniqueFileName calls it once per candidate.
        String currentPath = StoragePaths.getSaveDirectory(activity);
        File dir = new File(currentPath);
        dir.mkdirs();
        String fileExtension = usePng ? ".png" : ".jpg";
        File savedFile = new File(currentPath, newFileName + fileExtension);
        if (savedFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    //-------------------------------------------------------------------------------------------
    // ACTIVITY HELPER
    //-------------------------------------------------------------------------------------------

    private void openConfirmedAction() {
        // Reached only from the Yes button of the exit confirm dialog.
        ActivityHelper.restartSmart(this);
    }

    /**
     * The dialog is posted to the UI thread, so it can be called from any thread. Its only button
     * closes the activity.
     */
    private void showErrorDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setMessage(getString(res.StringRes.errorGeneric));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(res.StringRes.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * At most one dialog is kept, so a call while one is showing does nothing. Cancelling with
     * back clears the field, so the next call builds a new dialog, but cancelling does not stop
     * the worker thread that is still running.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(getString(res.StringRes.pleaseWait));
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            progressDialog = null;
                        }
                    });
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * The work is posted to the UI thread, so worker threads can call it. It is skipped once the
     * activity is destroyed, and it clears the field so that showProgress can show a new dialog
     * later.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        });
    }
}
