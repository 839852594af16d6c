/*
 * Keeps an ordered list of images to be combined. Images come from the gallery (one or many), the
 * camera or a Pixabay search, and each is copied into the app's image directory. The user can drag
 * to reorder, sort by name, crop or clear the list, then hand it to CombineImageActivity. File
 * work runs on short-lived threads that post list changes to the UI thread, where they are made
 * under listLock; the adapter is then refreshed and a delayed save of the whole list to
 * CombineCache starts. On the first start the saved list is reloaded; activity results that arrive
 * during that reload are parked in PendingResult and replayed after it. One shared progress dialog
 * and the loading flag cover each background job, and cancelling the dialog stops a multi-image
 * batch.
 */
package com.obletix.combiner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import ads.helper.BannerAdHelper;
import analytics.AnalyticsLogger;
import app.combine.CombineCache;
import app.combine.CombineItem;
import app.combine.CombineListStore;
import app.combine.NameAscComparator;
import app.combine.NameDescComparator;
import ads.AdAvailability;
import billing.EntitlementStore;
import storage.CacheManager;
import storage.StoragePaths;
import app.consent.ConsentUtils;
import com.obletix.addons.DataExchangeCropper;
import com.obletix.imagecombinersource.FileSharer;
import app.dialogs.PickerDialog;
import app.image.BitmapUtils;
import sticker.CombineLineStore;
import app.media.AppInit;
import app.media.ActivityHelper;
import app.media.Constants;
import app.media.FileNameUtils;
import app.media.FileUtils;
import app.media.MediaUtils;
import app.media.PendingResult;
import app.media.PermissionHelper;
import app.media.Preferences;
import app.media.RatingPrompt;
import res.ColorRes;
import res.LayoutIds;
import res.MenuIds;
import res.StringRes;
import res.ViewIds;
import ui.AdManager;
import ui.ImageListAdapter;
import checks.ActivityChecks;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wonshinhyo.dragrecyclerview.DragRecyclerView;
import com.obletix.pixabay.ui.PixabaySearchActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements View.OnClickListener so the add, clear and combine buttons share onClick, which tells
 * them apart by comparing the clicked view with each button field.
 */
public class CombineEditorActivity extends AppCompatActivity implements View.OnClickListener 
{

	/**
	 * Set to this in onCreate; anonymous Runnables and dialog listeners use it as the Context and
	 * Activity.
	 */
	private Activity hostActivity;
    private FirebaseAnalytics analytics;
    /**
     * Read once when the class loads; handleActivityResult compares it against JELLY_BEAN_MR2 to
     * decide whether a gallery result may carry a ClipData.
     */
    private static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Bundle key under which onSaveInstanceState stores the camera output path.
     */
    private final String CAMERA_FILE = "CameraFile";
    /**
     * Where the camera app writes its photo. takePhoto sets it before launching the camera and
     * onCameraResult reads it; it survives activity recreation through the saved instance state.
     */
    private File cameraFile;
    private int secondaryColor;
    private int accentColor;
    /**
     * Raw list of CombineItem objects. The same instance is handed to ImageListAdapter, so every
     * change must be followed by notifyDataSetChanged on the UI thread.
     */
    private ArrayList images;
    public final Object listLock = new Object();

    /**
     * At most one dialog is kept here; null means none is showing, and showLoading and
     * showProgress create a new one only when it is null.
     */
    private ProgressDialog progressDialog;
    /**
     * Volatile because the addImagesAsync worker reads it on each loop pass, while showLoading and
     * the cancel listener write it on the UI thread.
     */
    private volatile boolean loading;
    /**
     * Set in handleActivityResult to whether the last gallery result arrived as a ClipData.
     */
    private boolean multiSelect = false;
    private ImageListAdapter adapter;

    private BannerAdHelper bannerAdHelper;

    private LinearLayout emptyLayout;
    private LinearLayout addButton;
    private LinearLayout clearButton;
    private LinearLayout combineButton;
    /**
     * Records which fullscreen state the window currently has, so updateFullscreen changes window
     * flags only when the preference differs from it.
     */
    private boolean fullscreenActive;
    private Boolean adsEnabled = Boolean.TRUE;
    private boolean isPremium;
    /**
     * True from setVariables and cleared by the first onStart, so the saved list is reloaded once
     * per activity instance.
     */
    private boolean needsRestore;
    private boolean firstResume;
    /**
     * Consent value last seen by checkConsentChanged; it is compared against ConsentUtils on each
     * resume once consentChecked is true.
     */
    private boolean lastConsentState;
    private boolean consentChecked;
    /**
     * Cleared by startClickCooldown and set again 500 ms later; combine and crop requests are
     * ignored while it is false.
     */
    private boolean clickReady;
    /**
     * True while the restore thread runs; onActivityResult parks incoming results in PendingResult
     * instead of handling them.
     */
    private boolean restoringImages;
    /**
     * Creation time in milliseconds, used as this instance's key in CombineListStore and passed to
     * the combine screen as "arrayKey".
     */
    private Long sessionId;
    private ActionBar actionBar;

    private boolean isPicker;
    /**
     * Re-read from Preferences on every resume, so a change made elsewhere applies to images added
     * afterwards.
     */
    private boolean useOriginalName;
    private boolean hasPro;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.i("CombineEditorL", "onCreate");

        analytics = AnalyticsLogger.getFirebaseAnalytics(this);

        AppInit.init(this);

        hostActivity = this;

        // The fullscreen flag is applied before setContentView, and fullscreenActive records it so
        // updateFullscreen does not reapply it on the first resume.
        if (Preferences.isFullscreen(this)) {
            fullscreenActive = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(LayoutIds.activityCombineEditor);

        // setVariables must run before setViews, because setViews hands the images list it creates
        // to the adapter; the reverse order would give the adapter a null list.
        setVariables();
        setViews();
        setBannerAd();
    }

    private void setVariables() 
    {
        sessionId = System.currentTimeMillis();
        images = new ArrayList();

        // Reset so the first sort toggle sorts ascending.
        CombineCache.sortedAscending = false;
        loading = false;
        needsRestore = true;
        firstResume = true;

        // Another app that asks for an image (ACTION_GET_CONTENT) gets the combined image back.
        isPicker = getIntent().getBooleanExtra("isPicker", Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()));

        adsEnabled = AdAvailability.isAdAvailable(this);
        isPremium = EntitlementStore.isEntitled(this);
        consentChecked = false;
        lastConsentState = true;
        clickReady = true;
        restoringImages = false;
        useOriginalName = Preferences.useOriginalName(hostActivity);

        hasPro = EntitlementStore.isEntitled(this);
        RatingPrompt.promptShown = false;
    }

    private void setViews() 
    {

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(StringRes.editorTitle));
            actionBar.setHomeButtonEnabled(true);
        }

        addButton = findViewById(ViewIds.addImageButton);
        addButton.setOnClickListener(this);

        clearButton = findViewById(ViewIds.clearImagesButton);
        clearButton.setOnClickListener(this);

        combineButton= findViewById(ViewIds.combineImagesButton);
        combineButton.setOnClickListener(this);

    	accentColor = getResources().getColor(ColorRes.accent);
        secondaryColor = getResources().getColor(ColorRes.secondary);

        // Vertical list whose rows the user can reorder by dragging; swipe and multi-select stay
        // off.
        DragRecyclerView dragList = findViewById(ViewIds.imageList);
    	LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    	layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    	dragList.setLayoutManager(layoutManager);

    	// The adapter shares the images list itself, so mutations made elsewhere in this class
    	// show only after notifyDataSetChanged.
    	adapter = new ImageListAdapter(this, images);
        dragList.setAdapter(adapter);
        adapter.setDragEnabled(true);
        adapter.setSwipeEnabled(false);
        adapter.setMultiSelectEnabled(false);

        emptyLayout = findViewById(ViewIds.emptyLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(MenuIds.editorMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int optionId = item.getItemId();
        // The sort item flips the name order each time it is chosen; the home arrow behaves like
        // the back button.
        if (optionId == ViewIds.menuSortByName) {
            reverseOrder();
            return true;
        } else if (optionId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    private void setBannerAd() {
        bannerAdHelper = new BannerAdHelper(hostActivity);
    }

    // Toggles the list between descending and ascending name order
    private void reverseOrder() 
    {
        // Sorting happens under listLock because a pending saveImageList thread reads the list
        // under the same lock. Trace: flag false gives NameAscComparator and sets true; the next
        // call uses NameDescComparator and sets false.
        synchronized (listLock) {
            if (CombineCache.sortedAscending == true) {
                Collections.sort(images, new NameDescComparator());
                CombineCache.sortedAscending = false;
            } else {
                Collections.sort(images, new NameAscComparator());
                CombineCache.sortedAscending = true;
            }
        }
        // Called from the menu on the UI thread, so the adapter refresh happens directly and the
        // new order is then saved.
        notifyDataSetChanged();
        saveImageList();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("CombineEditorL", "onActivityResult isRestoringImages " + restoringImages);
        // While restoreImages is running, handling now would race with the reload; only one parked
        // result is kept, and a later one overwrites it.
        if (restoringImages == false) {
            handleActivityResult(requestCode, resultCode, data);

        } else {
            // Kept until the saved images are restored, then replayed
            PendingResult.data = data;
            PendingResult.requestCode = requestCode;
            PendingResult.resultCode = resultCode;
        }

    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first so handlePendingResult, which tests data for null, does not replay the
        // same result a second time.
        PendingResult.data = null;

        // Any result other than RESULT_OK, including a cancel, leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            // Request code 2 is the one takePhoto passes to startCameraCapture; the photo is read
            // from cameraFile, so the result intent is not used.
            if (requestCode == 2) {
                onCameraResult();
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // A null crop result leaves the list unchanged.
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (result == null) {
                    return;
                }
                onCropResult(result.getUri());
            } else if (requestCode == FileSharer.CODE_PICKER) {
                try {
                    Boolean isAttachment = data.getBooleanExtra("isAttachement", false);
                    if (isAttachment == true) {
                        Log.i("CombineEditorL", "setResult()");

                        setResult(RESULT_OK, data);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 714) {
                if (data == null) {
                    showLoadErrorDialog();
                } else {
                    multiSelect = false;
                    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ClipData clipData = data.getClipData();
                        if (clipData == null) {
                            addImageAsync(data.getData());
                        } else {
                            multiSelect = true;
                            addImagesAsync(clipData);
                        }
                    } else {
                        addImageAsync(data.getData());
                    }
                }
            } else if (requestCode == 715) {
                // 715 comes from openPixabaySearch. A missing intent or URI is ignored without the
                // error dialog the gallery branch shows.
                Uri searchResultUri = data == null ? null : data.getData();
                if (searchResultUri != null) {
                    addImageAsync(searchResultUri);
                }
            }

        }
    }

    private void onCameraResult() {
        // The dialog is not cancellable because a single add never checks the loading flag.
        showLoading(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The camera output is treated like any other source: addImage copies it into the
                // image directory and reads its EXIF rotation.
                Uri imageUri = Uri.fromFile(cameraFile);
                addImage(imageUri);
                hideLoading();
            }
        }).start();
    }

    private void onCropResult(final Uri cropResultUri) {
        showLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                CombineItem selectedItem = null;
                // pendingId was set by cropImage to the row being cropped. The bounds check means
                // a stale or reset id (-1 after a replacement) skips the replacement and only
                // hides the dialog.
                int pendingId = CombineListStore.pendingId;
                if (pendingId >=0 && pendingId < images.size()) {
                    selectedItem = (CombineItem) images.get(CombineListStore.pendingId);
                }

                if (selectedItem != null) {
                    final CombineItem newItem = new CombineItem();
                    ContentResolver contentResolver = getContentResolver();
                    String mimeType = contentResolver.getType(cropResultUri);
                    String subtype = MediaUtils.getMimeSubtype(mimeType);



                    // The file name is a timestamp plus the source's display name; the item's name
                    // is then replaced below by the selected row's name.
                    String name = FileNameUtils.makeTimeStampPlus();
                    String extractedName = MediaUtils.getDisplayName(hostActivity, cropResultUri);
                    if (extractedName != null) {
                        name = name + extractedName;
                    }
                    String newFileName = FileNameUtils.buildFileName(name, subtype);
                    newItem.name = FileNameUtils.sanitizeName(newFileName);
                    
                    // Example: an unselected row named "cat.jpg" becomes "Cropped_cat.jpg"; a
                    // selected row keeps its name. Either way the new item is marked selected.
                    if (selectedItem.selected == true) {
                        newItem.name = selectedItem.name;
                        newItem.selected = true;
                    } else {
                        newItem.name = "Cropped_" + selectedItem.name;
                        newItem.selected = true;
                    }

                    String directory = StoragePaths.getImageDir(hostActivity);

                    
                    File imageDirectory = new File(directory);
                    imageDirectory.mkdirs();


                    File file = new File(directory, newFileName);
                    Uri newUri = Uri.fromFile(file);
                    newItem.uri = newUri;


                    // The list changes only when the copy succeeds and a preview loads; otherwise
                    // the original row stays as it was.
                    boolean copied = CombineCache.copyImageToFile(hostActivity, cropResultUri, file);

                    if (copied == true) {
                        boolean loaded = newItem.loadPreview(hostActivity);
                        if (loaded == true) {
                            // Passing the old row's sizeLevel carries its quality setting over to
                            // the cropped image.
                            newItem.readDimensions(hostActivity, selectedItem.sizeLevel);
                            replaceSelectedImage(newItem);
                        }
                    }

                }
                hideLoading();
            }
        }).start();
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        Log.i("CombineEditorL", "onStart");
        // Returning from the camera, gallery or crop screen calls onStart again but does not
        // reload. A recreated activity is a new instance with needsRestore true, so it reloads
        // from CombineCache.
        if (needsRestore) {
            needsRestore = false;
            restoreImages();
        }
    }

    @Override
    public void onClick(View v) 
    {
        // Adding is not throttled; combining passes through the click cooldown, and clearing asks
        // for confirmation first.
        if (v.equals(addButton)) {
            onAddClicked();
        } else if (v.equals(combineButton)) {
            if (clickReady == true) {
                startClickCooldown();
                openCombineScreen();
            }
        } else if (v.equals(clearButton)) {
            confirmClearImages();
        }
    }

    private void onAddClicked() {
        // When the gallery is the preferred source, the source dialog is skipped.
        if (Preferences.isGalleryPreferred(hostActivity)) {
            pickFromGallery();
        } else {
            showAddImageDialog();
        }
    }

    private void pickFromGallery() 
    {
        // On Android 12 (S) and later the picker opens without checking storage permission.
        // Earlier versions request it first, and the outcome arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            launchImagePicker();
        } else {
            if (PermissionHelper.hasStoragePermission(hostActivity)) {
                launchImagePicker();
            } else {
                PermissionHelper.requestStoragePermission(hostActivity, getString(StringRes.storagePermissionRationale), false);
            }
        }
    }

    private void showAddImageDialog()
    {
        // The chosen index is routed by onImageSourceSelected: 0 opens the gallery, 1 the camera
        // and 2 the image search; any other value does nothing.
        PickerDialog picker = PickerDialog.newInstance(null, which -> onImageSourceSelected(which));
        picker.show(getSupportFragmentManager(), picker.getTag());
    }

    private void onImageSourceSelected(int source) {
        if (source == 1) {
            takePhoto();
        } else if (source == 0 ) {
            pickFromGallery();
        } else if (source == 2 ) {
            openPixabaySearch();
        }
    }

    private void takePhoto() {
        try {
            // The target file is created and kept in the field before the camera starts, because
            // the result intent does not say where the photo went.
            cameraFile = FileUtils.createCameraFile(hostActivity);

            MediaUtils.startCameraCapture(hostActivity, cameraFile, 2);
        } catch (Exception e) {
            // If creating the file or launching the camera throws, a generic error dialog appears
            // whose OK button only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setMessage(getString(StringRes.genericError));
            builder.create().show();
        }

    }

    private void openPixabaySearch() {
        Intent searchIntent = new Intent(hostActivity, PixabaySearchActivity.class);
        // Request code 715 sends the chosen image to the search branch of handleActivityResult.
        hostActivity.startActivityForResult(searchIntent, 715);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage permission request is handled here; other codes were passed to super.
        if (requestCode != PermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE) {
            return;
        }

        // An empty grantResults array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // A worker waits 200 ms and then posts the picker launch to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(200);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                launchImagePicker();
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
                        Thread.sleep(200);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If PermissionHelper reports that a rationale should be shown,
                                // the denial message appears; otherwise the user gets the settings
                                // prompt.
                                if (PermissionHelper.shouldShowRationale(hostActivity)) {
                                    PermissionHelper.showPermissionDenied(hostActivity, getString(StringRes.storagePermissionRationale), false);
                                } else {
                                    PermissionHelper.showSettingsPrompt(hostActivity, getString(StringRes.storagePermissionRationale), null);
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void launchImagePicker() {
        // Request code 714 routes the result to the gallery branch of handleActivityResult.
        Constants.openGallery(hostActivity, 714, true);
    }


    public void saveImageList() {
        // Each call starts its own thread that waits 200 ms and then writes the whole current
        // list. Callers often invoke this inside a synchronized block on the UI thread; the worker
        // simply blocks until that block releases listLock, so it never reads a half-changed list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (listLock) {
                    CombineCache.setCombineList(hostActivity, images);
                }
            }
        }).start();
    }

    /**
     * Shares the click cooldown with the combine button, so a double tap starts only one crop.
     */
    public void requestCrop(int position) {
        if (clickReady == true) {
            startClickCooldown();
            cropImage(position);
        }
    }

    private void restoreImages() 
    {
        // Set before anything else so results that arrive during the reload are parked.
        restoringImages = true;
        CombineCache.sortedAscending = false;
        // The in-memory list is emptied before the reload so saved entries are not added twice.
        images.clear();
        notifyDataSetChanged();
        showLoading(true);

        new Thread(new Runnable() {

            @Override
            public void run() {
                CacheManager.clearCache(hostActivity);

                // loadSavedImages and handlePendingResult both post to the UI thread from this
                // worker, and posts run in order, so a parked result is replayed only after the
                // restored items are added.
                loadSavedImages();
                handlePendingResult();

                restoringImages = false;
                hideLoading();
            }
            
        }).start();
    }

    // Replays a result that arrived while the saved images were being restored
    private void handlePendingResult() {
        // Runs on the UI thread, waits 200 ms and then dispatches the parked result as if it had
        // just arrived.
        if (PendingResult.data != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handleActivityResult(PendingResult.requestCode, PendingResult.resultCode, PendingResult.data);
                }
            });
        }
    }


    public void applyQualityLevel(final int qualityLevel) 
    {
        // Uses the plain progress dialog, which has no cancel listener; hideLoading dismisses it.
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every item is clamped to the given quality level on the worker; the refresh and
                // save run afterwards on the UI thread unless the activity is gone.
                for (int i = 0; i < images.size(); i++) {
                    CombineItem ci = (CombineItem) images.get(i);
                    ci.clampSizeLevel(hostActivity, qualityLevel);
                }
                if (!isDestroyed()) {
                    hideLoading();
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                            saveImageList();
                        }
                    });
                }
            }
        }).start();

    }

    private void addImagesAsync(final ClipData clipData) 
    {
        // Cancellable: cancelling sets loading to false, which the loop below checks.
        showLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int itemCount = clipData.getItemCount();
                boolean success = true;

                // The batch stops before the next item once loading is false; items already added
                // stay in the list.
                for (int i = 0; i < itemCount && loading; i++) {
                    Uri imageUri = clipData.getItemAt(i).getUri();

                    // A failed item does not stop the batch. Example: with three items where the
                    // second fails, the first and third are added and one error dialog follows.
                    boolean iterationSuccess = addImage(imageUri);
                    if (iterationSuccess == false) {
                        success = false;
                    }
                }

                hideLoading();
                if (success == false) {
                    showLoadErrorDialog();
                }
            }
        }).start();
    }

    private void addImageAsync(final Uri imageUri) 
    {
        showLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean added = addImage(imageUri);
                hideLoading();
                if (added == false) {
                    showLoadErrorDialog();
                }
            }
        }).start();
    }

    /**
     * Runs on a worker thread for every source. It returns true only when the copy succeeded and a
     * preview loaded; the list update itself is posted to the UI thread, so it may not be visible
     * yet when this returns.
     */
    private boolean addImage(Uri imageUri) 
    {
        final CombineItem newItem = new CombineItem();
        boolean loaded = false;
        try {

            ContentResolver contentResolver = getContentResolver();
            // The resolver's MIME type supplies the subtype used as the file extension.
            String mimeType = contentResolver.getType(imageUri);
            String subtype = MediaUtils.getMimeSubtype(mimeType);
            String nameAppend = FileNameUtils.makeTimeStampPlus();

            String extractedName = MediaUtils.getDisplayName(this, imageUri);
            // With a valid display name the item name becomes that name, a space, then the base
            // name. Otherwise only the base name is used. The custom name is set only when
            // useOriginalName is true.
            if (FileNameUtils.isEmpty(extractedName) == false) {
                extractedName = FileNameUtils.sanitizeName(extractedName);
                if (useOriginalName == false) {
                    nameAppend = extractedName + " " + nameAppend;
                } else {
                    nameAppend = extractedName + " " + nameAppend;
                    newItem.setCustomName(extractedName);
                }
            }

            newItem.name = nameAppend;

            String directory = StoragePaths.getImageDir(hostActivity);
            // The file in the image directory is named from the same string as the item; mkdirs
            // has no effect when the directory already exists.
            String newFileName = FileNameUtils.buildFileName(nameAppend, subtype);

            File imageDirectory = new File(directory);
            imageDirectory.mkdirs();
            File file = new File(directory, newFileName);
            Uri newUri = Uri.fromFile(file);
            newItem.uri = newUri;

            boolean copied = CombineCache.copyImageToFile(hostActivity, imageUri, file);

            if (copied == true) {
                // EXIF rotation is read from the local copy and later used as the crop screen's
                // initial rotation.
                newItem.rotation = BitmapUtils.getExifRotation(hostActivity, newItem.uri);

                loaded = newItem.loadPreview(hostActivity);
                if (loaded == true) {
                    // No size level is carried over here, unlike a cropped image, which keeps its
                    // old row's level.
                    newItem.readDimensions(hostActivity, null);
                }
            }

        } catch (Exception e) {
        }
        
        if (loaded == true) {
            addImageToList(newItem);
        }

        return loaded;

    }

    private void cropImage(final int position) 
    {
        // Recorded before the crop screen opens so onCropResult and replaceSelectedImage know
        // which row to replace.
        CombineListStore.pendingId = position;

        showLoading(true);


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A position outside the list throws here and ends in the generic error toast
                    // instead of opening the crop screen.
                    final CombineItem combineItem = (CombineItem) images.get(position);
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataExchangeCropper.customStickerListener = null;

                            CombineLineStore.loadStrings(hostActivity);

                            // The crop screen works on the item's local copy, starting from its
                            // EXIF rotation, and writes PNG output.
                            CropImage.ActivityBuilder cropImageBuilder = CropImage.activity(combineItem.uri);
                            cropImageBuilder.setGuidelines(CropImageView.Guidelines.ON);
                            cropImageBuilder.setCropShape(CropImageView.CropShape.RECTANGLE);
                            cropImageBuilder.setFixAspectRatio(false);
                            cropImageBuilder.setMaxZoom(2);
                            cropImageBuilder.setAutoZoomEnabled(true);
                            cropImageBuilder.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);
                            cropImageBuilder.setInitialRotation(combineItem.rotation);
                            cropImageBuilder.setAllowRotation(true);
                            cropImageBuilder.setOutputCompressFormat(Bitmap.CompressFormat.PNG);
                            cropImageBuilder.setActivityMenuIconColor(getResources().getColor(ColorRes.accent));
                            cropImageBuilder.setBorderCornerColor(Color.WHITE);
                            cropImageBuilder.start(hostActivity, 0);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(hostActivity, StringRes.genericError, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
                hideLoading();
            }
        }).start();
        
        
    }

    public void addImages(final ArrayList newElements) 
    {
        // Null or empty input does nothing; otherwise the elements are appended on the UI thread.
        if (newElements != null && newElements.size() > 0) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // listLock guards images together with its adapter refresh and save. Worker
                    // threads other than the save that read images directly do not take it.
                    synchronized (listLock) {
                        images.addAll(newElements);
                        // Appending breaks any sorted order, so the flag is reset and the next
                        // toggle sorts ascending.
                        CombineCache.sortedAscending = false;
                        notifyDataSetChanged();
                        saveImageList();
                    }
                }
            });
        }
    }

    public void notifyDataSetChanged() 
    {
        // Must run on the UI thread. The empty-state layout shows exactly when the list has no
        // items.
        adapter.notifyDataSetChanged();
        emptyLayout.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void replaceSelectedImage(final CombineItem combineItem) 
    {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listLock) {
                    // With no pending row (-1) the cropped item is appended instead of replacing
                    // one.
                    if (CombineListStore.pendingId >= 0) {
                        images.remove(CombineListStore.pendingId);
                        images.add(CombineListStore.pendingId, combineItem);
                    } else {
                        images.add(combineItem);
                    }
                    CombineCache.sortedAscending = false;
                    // After the reset, a later crop result without a new cropImage call finds no
                    // selected row in onCropResult and is dropped.
                    CombineListStore.pendingId = -1;
                    notifyDataSetChanged();
                    saveImageList();
                }
            }
        });
    }

    public void addImageToList(final CombineItem combineItem)
    {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listLock) {
                    images.add(combineItem);
                    CombineCache.sortedAscending = false;
                    notifyDataSetChanged();
                    saveImageList();
                }
            }
        });
    }


    private void loadSavedImages() {
        // Only a non-empty cached list is handed to addImages, which does the UI-thread append and
        // save.
        ArrayList cachedList = CombineCache.getCombineList(hostActivity);
        if (cachedList != null && cachedList.size() > 0) {
            addImages(cachedList);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        // Only the camera path is kept in the bundle; the list itself comes back from CombineCache
        // in onStart.
        if (cameraFile != null) {
            outState.putString(CAMERA_FILE, cameraFile.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);

        String cameraFileString = savedInstanceState.getString(CAMERA_FILE);
        if (cameraFileString != null) cameraFile = new File(cameraFileString);

    }

    @Override
    protected void onDestroy()
    {
        Log.i("CombineEditorL", "onDestroy");
        // Drops the list stored for this session by openCombineScreen.
        CombineListStore.removeList(sessionId);

        if (bannerAdHelper != null) {
            bannerAdHelper.cleanUpBannerAd();
        }
        // The dialog is dismissed here so it is not left attached to a destroyed window;
        // hideLoading skips work after destruction.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    private void showProgress() 
    {
        // Does nothing if any dialog is already showing; unlike showLoading it neither sets
        // loading nor adds listeners.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(hostActivity);
            progressDialog.setMessage(getString(StringRes.loading));
            progressDialog.show();
        }
    }

    private void showLoading(final boolean cancellable) 
    {
        // Posts to the UI thread so workers may call it. If a dialog already exists nothing
        // changes, including the loading flag.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(hostActivity);
                    progressDialog.setMessage(getString(StringRes.loading));
                    progressDialog.setCancelable(cancellable);
                    if (cancellable == true) {
                        // Cancelling or dismissing a cancellable dialog clears the field, so the
                        // next showLoading can create a new one; cancelling also stops a running
                        // batch. A non-cancellable dialog is cleared only by hideLoading.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                progressDialog = null;
                                loading = false;
                            }
                        });
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                progressDialog = null;
                            }
                        });
                    }
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    // loading becomes true only when a new dialog is created and shown.
                    loading = true;
                }
            }
        });
    }

    private void hideLoading() 
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After onDestroy the dialog has already been dismissed and cleared there.
                if (!isDestroyed()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        });
    }



    private void openCombineScreen() {
        // The list goes into CombineListStore under sessionId, and only that key travels in the
        // intent.
        if (images.size() > 0) {
            CombineListStore.putList(sessionId, images);
            Intent intent = new Intent(hostActivity, CombineImageActivity.class);
            intent.putExtra("arrayKey", sessionId);
            // In picker mode the combine screen is started for a result so its output can be
            // passed back to the caller through the CODE_PICKER branch; otherwise the launch goes
            // through AdManager with hasPro.
            if (isPicker == true) {
                intent.putExtra("isPicker", true);
                hostActivity.startActivityForResult(intent, FileSharer.CODE_PICKER);
            } else {
                AdManager.startActivityWithAd(hostActivity, intent, hasPro);
            }
        } else {
            // An empty list shows a message instead of opening the combine screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setMessage(getString(StringRes.noImagesMessage));
            builder.create().show();
        }
    }


    private void confirmClearImages() {

        // With an empty list nothing happens and no dialog appears.
        if (images.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setPositiveButton(StringRes.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    synchronized (listLock) {
                        // Only the clear is locked; the refresh and the save of the now empty list
                        // follow, so a later restore finds nothing.
                        images.clear();
                    }
                    CombineCache.sortedAscending = false;
                    notifyDataSetChanged();
                    saveImageList();
                }
            });
            builder.setNegativeButton(StringRes.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.setTitle(StringRes.clearTitle);
            builder.setMessage(getString(StringRes.clearConfirmMessage));
            builder.create().show();
        }
    }

    private void showLoadErrorDialog() 
    {
        // Callable from worker threads; the dialog is built and shown on the UI thread.
        if (!isDestroyed()) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setMessage(getString(StringRes.imageLoadError));
                    builder.create().show();
                }
            });
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        RatingPrompt.promptDismissed = true;
        // Pairs with bannerAdHelper.onResume in onResume.
        bannerAdHelper.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i("CombineEditorL", "onResume");
        bannerAdHelper.onResume();

        AnalyticsLogger.getFirebaseAnalytics(hostActivity);

        // The return value is not used; any needed recreation happens inside the call.
        checkConsentChanged();

        if (firstResume == true) {
            firstResume = false;
        }

        // An interstitial is kept loaded on every resume unless hasPro is set. adsEnabled holds the
        // ads-enabled setting read in setVariables.
        if (adsEnabled && hasPro == false) {
            AdManager.loadInterstitial(hostActivity);
            ActivityChecks.isAvailable(hostActivity);
        }
        // Re-reading the preference here makes a change made on another screen apply to the next
        // images added.
        refreshNamePreference();
        updateFullscreen();

    }

    private void refreshNamePreference() {
        useOriginalName = Preferences.useOriginalName(hostActivity);
    }

    /**
     * Returns true when consent was first confirmed on this resume, or when it changed since it
     * was recorded. Only a change recreates the activity.
     */
    private boolean checkConsentChanged() 
    {
        boolean currentConsentState = false;
        // Trace: on the first resume startConsent runs; if it returns true, lastConsentState
        // becomes false. On a later resume where isConsentGiven returns true, the two differ, so
        // the state flips to true and the activity is recreated.
        if (consentChecked == true) {
            if (lastConsentState != ConsentUtils.isConsentGiven(hostActivity)) {
                lastConsentState = !lastConsentState;
                ActivityHelper.recreateActivity(hostActivity);
                currentConsentState =  true;
            }
        } else {
            consentChecked = ConsentUtils.startConsent(hostActivity, false);
            if (consentChecked == true) {
                lastConsentState = false;
                currentConsentState =  true;
            }
        }
        return currentConsentState;
    }

    private void updateFullscreen() {
        // Each branch sets one flag and clears the opposite one so both are never applied
        // together, and it acts only when the preference differs from fullscreenActive.
        if (Preferences.isFullscreen(this)) {
            if (fullscreenActive == false) {
                fullscreenActive = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        } else {
            if (fullscreenActive == true) {
                fullscreenActive = false;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    // Ignores further clicks for half a second
    private void startClickCooldown() 
    {
        // Cleared on the calling thread and set again by a worker after the 500 ms sleep, even if
        // the sleep is interrupted.
        clickReady = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clickReady = true;
            }
        }).start();
    }


}
