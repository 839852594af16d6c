/*
 * Shows Pixabay search results in a two-column grid and, when started for a result, returns the
 * chosen image as a file Uri. Typing, the keyboard's done action, the search button and the
 * category menu all lead to performSearch, which starts a new SearchTask only when the trimmed
 * text or the category differs from the last search. The task's listener copies its images into
 * pixabayImages, the same list the adapter draws from. Each bound item reports its position back
 * so the task can fetch more near the end. Tapping an image starts a DownloadTask whose listener
 * can finish the screen with the file's Uri.
 */
package com.obletix.pixabay.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obletix.ui.BaseActivity;

import analytics.AnalyticsLogger;
import app.media.DialogHelper;
import res.LayoutIds;
import res.StringRes;
import res.ViewIds;
import id.SearchHelper;
import id.SearchTask;
import jd.PixabayImage;
import app.colorpicker.DownloadTask;
import nd.CategoryMenu;
import sticker.SelectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PixabaySearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True only when a caller waits for a result; otherwise a finished download hands nothing back
     * and the screen stays open.
     */
    private boolean pickMode;
    private EditText searchEdit;
    private ImageView searchButton;
    private PixabaySearchAdapter adapter;

    private boolean firstLaunch;
    private boolean needsRefresh;
    /**
     * Same list instance the adapter was built with, so clearing or refilling it here changes what
     * the grid shows; each change must be followed by a notify call on the adapter.
     */
    private ArrayList<PixabayImage> pixabayImages;

    private SearchTask searchTask;
    private Timer debounceTimer;
    private DownloadTask downloadTask;
    private Activity activity;
    /**
     * Query and category of the last search started, which performSearch compares against to skip
     * repeats. lastQuery is set in startSearch but lastCategory only in performSearch, so the
     * first-resume search with category 0 relies on the initial value 0.
     */
    private String lastQuery;
    private int lastCategory;
    private CategoryMenu categoryMenu;

    private FirebaseAnalytics analytics;

    /**
     * A tap starts a download of that image, and every bind feeds loadMoreIfNeeded for paging.
     */
    PixabaySearchAdapter.ItemListener adapterListener = new PixabaySearchAdapter.ItemListener() {
        @Override
        public void onImageClick(PixabayImage image) {
            showProgressDialog();
            // Clears any earlier download's callback first, so only the latest tap's task reports
            // to downloadListener.
            cancelDownload();
            downloadTask = SearchHelper.createDownloadTask(activity, image, downloadListener);
            downloadTask.start();
        }

        @Override
        public void onImageBound(int position) {
            loadMoreIfNeeded(position);
        }
    };


    /**
     * Set in onResume; a download that completes before the screen has resumed is dropped without
     * a toast or a result.
     */
    private boolean resumed = false;
    SelectionListener downloadListener = new SelectionListener() {

        @Override
        public void onSelectionChanged(final String path, final boolean circle, final boolean isError) {

            // The dialog is hidden and the task reference cleared on every outcome, error or not.
            hideProgressDialog();
            Log.i("PixabaySearchActivity", "downloadFinished isError: " + isError);
            cancelDownload();
            runIfAlive(new Runnable() {
                @Override
                public void run() {
                    if (resumed == false) return;
                    if (isError) {
                        Toast.makeText(activity, StringRes.ioErrorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        File resultFile = new File(path);
                        Uri uri = Uri.fromFile(resultFile);
                        finishWithResult(uri, circle);
                    }
                }

            });

        }
    };

    /**
     * Clears the task's callback before dropping the reference; the task itself is not stopped
     * here.
     */
    private void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.setCallback(null);
        }
        downloadTask = null;

    }

    /**
     * Only in pick mode is the Uri returned with RESULT_OK and the screen closed; outside pick
     * mode a finished download leaves the screen as it is.
     */
    private void finishWithResult(Uri uri, boolean circle) {
        if (pickMode) {
            Intent intent = new Intent();
            intent.setData(uri);
            activity.setResult(RESULT_OK, intent);
            activity.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = AnalyticsLogger.getFirebaseAnalytics(this);
        initWindow();
        activity = this;
        this.setContentView(LayoutIds.activityPixabaySearch);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        initState();
        initViews();


        AnalyticsLogger.logEvent(analytics, "ScreenPixabay");
    }

    /**
     * Pick mode follows getCallingActivity, which is non-null only for screens launched with
     * startActivityForResult.
     */
    private void initState() {
        this.pickMode = false;
        if (this.getCallingActivity() != null) {
            pickMode = true;
        }
        this.pixabayImages = new ArrayList<>();
        this.firstLaunch = true;
        this.needsRefresh = false;
        this.lastQuery = "";
        this.lastCategory = 0;

    }

    private void initViews() {
        searchEdit = (EditText) findViewById(ViewIds.searchEditText);


        // Enter or the IME done action runs the search at once and hides the keyboard, and a
        // failure to hide is only logged. Returning false leaves the editor's default handling of
        // the action in place.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("PixabaySearchActivity", "onEditorAction");
                boolean isDone = false;

                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Log.i("PixabaySearchActivity", "KEYCODE_ENTER");
                    isDone = true;
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.i("PixabaySearchActivity", "IME_ACTION_DONE");
                    isDone = true;
                }
                if (isDone) {
                    performSearch();

                    try {
                        DialogHelper.hideKeyboard(activity, v);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                return false;
            }
        });

        // Every edit restarts the one-second debounce instead of searching at once.
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // unused
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // unused
            }

            public void afterTextChanged(Editable s) {
                scheduleSearch();
            }
        });

        searchButton = (ImageView) findViewById(ViewIds.searchButton);
        searchButton.setOnClickListener(this);

        // The adapter receives pixabayImages itself, not a copy, and the GridLayoutManager with
        // span count 2 lays the items out in two columns.
        RecyclerView recyclerView = (RecyclerView) findViewById(ViewIds.recyclerView);
        adapter = new PixabaySearchAdapter(adapterListener, activity, pixabayImages);
        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);

        initCategories();
        initBannerAd();

    }

    /**
     * Clears the grid and the old task's listener first, then records the query and runs a new
     * task whose results arrive through searchListener.
     */
    private void startSearch(String query, int category) {
        clearSearch();

        this.lastQuery = query;
        this.searchTask = new SearchTask(query, category, activity, searchListener);
        searchTask.execute();
    }

    /**
     * Each call cancels the pending Timer and schedules a new one for 1000 ms. So typing "cat" in
     * quick keystrokes searches once, a second after the last key. The timer thread only hands
     * performSearch to runIfAlive.
     */
    private synchronized void scheduleSearch() {
        if (debounceTimer != null) debounceTimer.cancel();

        debounceTimer = new Timer();
        debounceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        performSearch();
                    }
                });

            }
        }, 1000);
    }


    /**
     * Toasts on I/O or data errors. On OK it replaces pixabayImages with the task's whole image
     * list and announces only the new tail as inserted.
     */
    private SearchTask.SearchListener searchListener = new SearchTask.SearchListener() {
        @Override
        public void onStatusChanged(final SearchTask.SearchStatus status) {
            runIfAlive(new Runnable() {
                @Override
                public void run() {
                    if (status == SearchTask.SearchStatus.ERROR_IO) {
                        Log.i("PixabaySearchActivity", "SearchStatus.ERROR");
                        Toast.makeText(activity, StringRes.ioErrorMessage, Toast.LENGTH_LONG).show();

                    } else if (status == SearchTask.SearchStatus.ERROR_DATA) {
                        Toast.makeText(activity, StringRes.errorMessage, Toast.LENGTH_LONG).show();

                    } else if (status == SearchTask.SearchStatus.OK) {
                        Log.i("PixabaySearchActivity", "SearchStatus.OK");
                        if (adapter != null) {
                            // The task's list holds every page fetched so far. With 40 images
                            // shown and 60 returned, the list is refilled with all 60, and items
                            // 40 to 59 are reported as inserted.
                            int originalImageCount = pixabayImages.size();
                            ArrayList<PixabayImage> imageList = searchTask.getImages();
                            int totalImageCount = imageList.size();
                            int newImageCount = totalImageCount - originalImageCount;

                            pixabayImages.clear();
                            pixabayImages.addAll(imageList);

                            adapter.notifyItemRangeInserted(originalImageCount, newImageCount);
                        }
                    }
                }
            });
        }
    };

    /**
     * The category button hides the keyboard before showing the menu. Picking a category runs
     * performSearch, which reads the new index from the menu.
     */
    private void initCategories() {
        String[] categories = SearchHelper.getCategories(activity);
        View categoryButton = findViewById(ViewIds.categoryButton);
        categoryMenu = new CategoryMenu(categories, categoryButton, activity);
        categoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogHelper.hideKeyboard(activity, searchEdit);
                categoryMenu.show();

            }

        });
        categoryMenu.setOnCategoryChangeListener(new CategoryMenu.OnCategoryChangeListener() {
            @Override
            public void onCategoryChanged(int index) {
                performSearch();
            }
        });
    }

    private void clearSearch() {
        if (searchTask != null) {
            searchTask.setListener(null);
        }

        // Every item is removed, so the whole grid is redrawn with notifyDataSetChanged.
        pixabayImages.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the next page when a bound position falls within the last 20 items and the task
     * reports more hits than are loaded. With 40 images, binding position 20 or later triggers it
     * as long as totalHits exceeds 40. The list is filled only from searchTask results, so
     * searchTask is set whenever count is positive.
     */
    private void loadMoreIfNeeded(int position) {
        if (pixabayImages != null) {
            int count = pixabayImages.size();
            if (count <= 0) return;

            if (position >= count - 20) {
                int totalHits = searchTask.getTotalHits();
                if (totalHits > count) {
                    searchTask.execute();
                }

            }
        }
    }

    /**
     * If neither the trimmed text nor the selected category differs from the last search, nothing
     * happens, so the repeated triggers from resume, button, timer and menu start no extra task.
     */
    private void performSearch() {

        String editText = searchEdit.getText().toString().trim();
        boolean textChanged = !editText.equals(lastQuery);

        int selectedCategory = categoryMenu.getSelectedIndex();
        boolean categoryChanged = selectedCategory == lastCategory ? false : true;

        if (categoryChanged || textChanged) {
            startSearch(editText, selectedCategory);
            lastCategory = selectedCategory;

        }
    }


    @Override
    public void onClick(View v) {
        if (v.equals(searchButton)) {
            performSearch();
        }

    }


    @Override
    protected void onDestroy() {
        // A pending search timer would keep its thread and this screen alive.
        if (debounceTimer != null) debounceTimer.cancel();
        super.onDestroy();
    }

    /**
     * The first resume starts an empty-query search in category 0. The performSearch right after
     * it matches that state unless the field already holds text. Later resumes rerun performSearch
     * to pick up changes made while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (firstLaunch) {
            firstLaunch = false;
            startSearch("", 0);
        }
        performSearch();

    }
}
