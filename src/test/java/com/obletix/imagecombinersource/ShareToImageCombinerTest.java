/*
 * Shares images into ShareToImageCombiner with an ACTION_SEND_MULTIPLE intent and follows the two
 * paths its startup takes. When a package named com.google.android.gms is installed, the receiver
 * stores the images, starts CombineEditorActivity and finishes, and the editor then lists them.
 * Without that package, a licence dialog appears, exit closes the screen, and nothing is saved.
 * The picture, saved and started helpers and the process reset come from CombineEditorTest.
 */
package com.obletix.imagecombinersource;

import static com.obletix.combiner.CombineEditorTest.picture;
import static com.obletix.combiner.CombineEditorTest.saved;
import static com.obletix.TestUi.waitFor;
import static com.obletix.combiner.CombineEditorTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.obletix.combiner.CombineEditorActivity;
import com.obletix.combiner.CombineEditorTest;
import com.obletix.imagecombiner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Images shared into the app from another one land in the combine list; where the app's own logic
 * runs the licence check, the licensing stand-in refuses and the licence dialog is all there is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareToImageCombinerTest {

    /**
     * The application context, used to create pictures, install packages and read back what was
     * saved.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    @After
    public void freshProcess() throws Exception {
        CombineEditorTest.freshProcess();
    }

    private Intent share(Uri... images) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(images)));
        return intent;
    }

    @Test
    public void sharedImagesLandInTheEditorsList() throws Exception {
        // With Play services installed, the app's own logic skips the licence check.
        PackageInfo services = new PackageInfo();
        // Only the package name is set. Installing that package info through the package manager
        // shadow is enough for the receiver to find it.
        services.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(services);
        Intent shared = share(picture(context, "red.png", 30, 20, 0xFFFF0000), picture(context, "blue.png", 20, 30, 0xFF0000FF));
        ShareToImageCombiner receiver = Robolectric.buildActivity(ShareToImageCombiner.class, shared).setup().get();

        // started returns the intent the receiver launched for the editor. The saved list read
        // back afterwards holds one entry per shared image, here two.
        Intent editorIntent = started(receiver, CombineEditorActivity.class);
        assertTrue(receiver.isFinishing());
        assertEquals(2, saved(context, "savedImageData3.data").size());
        // The editor is built from that same intent and fills its list asynchronously, so waitFor
        // polls until the adapter reports both items.
        CombineEditorActivity editor = Robolectric.buildActivity(CombineEditorActivity.class, editorIntent).setup().get();
        RecyclerView list = editor.findViewById(R.id.imageList);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void withoutPlayServicesTheLicenceCheckRefuses() throws Exception {
        // No package is installed in this test, so the receiver takes the licence path.
        ShareToImageCombiner receiver = Robolectric.buildActivity(ShareToImageCombiner.class,
                share(picture(context, "red.png", 30, 20, 0xFFFF0000))).setup().get();
        // Idling lets the licence dialog, posted during startup, appear before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.licenceProblem01), shadowOf(licence).getTitle().toString());

        // Retry checks again and is refused again; exit closes the screen.
        licence.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog object shows that retry ran the check again and built a new dialog.
        assertNotSame(licence, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(receiver.isFinishing());
        // Exit starts no other screen, and the refused check leaves the saved list empty.
        assertNull(shadowOf(receiver).getNextStartedActivity());
        assertTrue(saved(context, "savedImageData3.data").isEmpty());
    }
}
