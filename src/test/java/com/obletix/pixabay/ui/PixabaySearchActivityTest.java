/*
 * Tests the image search screen against a PixabayStubServer that is started before each test and
 * stopped after it. The stub's base URL is written into the default shared preferences so searches
 * go to it. Each screen test starts PixabaySearchActivity with MainActivity set as the caller,
 * drives it through its views and waits on the grid adapter's item count. Expected counts come
 * from the stub's own static search, so they follow its catalogue rather than fixed numbers. One
 * test drives SearchTask directly to check that repeated execute calls are ignored.
 */
package com.obletix.pixabay.ui;

import static com.obletix.TestUi.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.obletix.imagecombinersource.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.media.Preferences;
import id.SearchTask;
import pixabay.stub.PixabayStubServer;
import res.StringRes;
import res.ViewIds;

/**
 * The image search screen against the local search server: searching, a category, the next page,
 * picking an image for the caller, the two error toasts, and the search task's paging rule.
 */
@RunWith(RobolectricTestRunner.class)
public class PixabaySearchActivityTest {

    private PixabayStubServer server;
    private PixabaySearchActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, so the real address is read back through getBaseUrl instead of being
        // fixed here.
        server = new PixabayStubServer(0);
        server.start();
        // commit is synchronous, so the URL is stored before any screen is started and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Preferences.searchBaseUrl, server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the screen for a result, as MainActivity does with request 715. */
    private void startScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixabaySearchActivity.class);
        ActivityController<PixabaySearchActivity> controller = Robolectric.buildActivity(PixabaySearchActivity.class, intent);
        activity = controller.get();
        // The calling activity is set before setup so it is already in place when the lifecycle
        // runs; the pick test reads the result code and intent that are meant for it.
        shadowOf(activity).setCallingActivity(new ComponentName(activity, MainActivity.class));
        controller.setup();
    }

    private RecyclerView grid() {
        return activity.findViewById(ViewIds.recyclerView);
    }

    private int shown() {
        return grid().getAdapter().getItemCount();
    }

    private int matches(String q, String category) {
        return PixabayStubServer.search(q, category, "photo").size();
    }

    @Test
    public void searchListsMatchingItems() throws Exception {
        startScreen();
        // The first load is expected to show exactly 30 items, and each test waits for it so its
        // own action does not race that load.
        waitFor(() -> shown() == 30);
        ((EditText) activity.findViewById(ViewIds.searchEditText)).setText("cat");
        activity.findViewById(ViewIds.searchButton).performClick();
        // First waits until the count equals the stub's matches for "cat", then pins it to 12 so a
        // change in the stub catalogue is noticed.
        waitFor(() -> shown() == matches("cat", ""));
        assertEquals(12, shown());
    }

    @Test
    public void categoryNarrowsResults() throws Exception {
        startScreen();
        waitFor(() -> shown() == 30);
        activity.findViewById(ViewIds.categoryButton).performClick();
        // The category button opens a PopupMenu, and Robolectric keeps the latest one so its
        // listener can be called directly.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Entry 0 is all categories, 11 is Animals.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(11));
        waitFor(() -> shown() == matches("", "animals"));
        // Strictly fewer than the unfiltered matches, so the category really narrowed the query.
        assertTrue(shown() < matches("", ""));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        startScreen();
        waitFor(() -> shown() == 30);
        // Position 29 is the last item of the 30-item first page; bringing it into view should
        // make the grid append more until it reaches the full unfiltered match count.
        grid().scrollToPosition(29);
        waitFor(() -> shown() == matches("", ""));
    }

    @Test
    public void pickReturnsTheDownloadedFile() throws Exception {
        startScreen();
        waitFor(() -> shown() == 30);
        // Clicks the image of the first cell, which corresponds to catalogue entry 0 read below.
        grid().findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.imageView).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        int id = PixabayStubServer.catalogue().get(0).id;
        byte[] served;
        // Builds the served image URL by replacing the "/api/" part of the base URL with the
        // stub's image path for that id, then compares its bytes with the file behind the returned
        // Uri.
        try (InputStream in = new URL(server.getBaseUrl().replace("/api/", "/images/" + id + "_640.png")).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(new File(uri.getPath()).toPath()));
    }

    @Test
    public void executeWhileLoadingOrAfterTotalHitsIsIgnored() throws Exception {
        AtomicInteger reports = new AtomicInteger();
        Thread main = Thread.currentThread();
        // Reports come from the worker thread; one on the UI thread would not be counted.
        SearchTask task = new SearchTask("cat", 0, Robolectric.buildActivity(Activity.class).create().get(),
                status -> reports.addAndGet(Thread.currentThread() != main ? 1 : 100));
        // The second call comes while the first is still loading and must not start another
        // request.
        task.execute();
        task.execute();
        // A report on the UI thread would add 100, so reaching exactly 1 means a single report,
        // made from a worker thread.
        waitFor(() -> reports.get() == 1);
        // All matches are loaded by now, so this call is past the total hits and must not report
        // again; the sleep gives a stray report time to arrive.
        task.execute();
        Thread.sleep(300);
        assertEquals(1, reports.get());
        // Every "cat" match ends up in the task's list, so one page held them all.
        assertEquals(matches("cat", ""), task.getImages().size());
    }

    @Test
    public void serverDownShowsIoError() throws Exception {
        // Stopping before the screen starts makes its very first load fail to connect.
        server.stop();
        startScreen();
        waitFor(() -> activity.getString(StringRes.ioErrorMessage).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void malformedAnswerShowsDataError() throws Exception {
        server.setBrokenJson(true);
        startScreen();
        waitFor(() -> activity.getString(StringRes.errorMessage).equals(ShadowToast.getTextOfLatestToast()));
        // A broken answer leaves the grid empty rather than half filled.
        assertEquals(0, shown());
    }
}
