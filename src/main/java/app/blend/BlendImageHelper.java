/*
 * Static helpers for the blend editor: they copy content URIs into a temp folder under generated
 * file names, empty that folder on a background thread, and start BlendImageActivity with up to
 * three image URIs.
 */
package app.blend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.media.FileNameUtils;
import app.media.FileUtils;

import com.obletix.blend.ui.BlendImageActivity;

import storage.StoragePaths;

import java.io.File;

public abstract class BlendImageHelper {

    /**
     * Returns immediately and gives no signal when the deletion has finished.
     */
    public static void clearCacheAsync(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteContents(StoragePaths.getTempDir(context));
            }
        }).start();
    }

    public static void openBlendEditor(final Activity activity, Uri pathUri, Uri originalUri, Uri backgroundUri) {
        Intent intent = new Intent(activity, BlendImageActivity.class);
        // With a null pathUri the editor starts without any extras or the read-permission flag.
        if (pathUri != null) {
            intent.putExtra("EXTRA_URI", pathUri);
            intent.putExtra("ORIGINAL_URI", originalUri);
            intent.putExtra("EXTRA_URI_02", backgroundUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(intent);
    }

    /**
     * Copies the URI's content into the temp folder that clearCacheAsync empties; any exception is
     * printed and turned into a null return. copyUriToTemp behaves the same way.
     */
    public static String saveUriToTemp(Context context, Uri imageUri) {
        File cacheDir = StoragePaths.getTempDir(context);
        String tmpfile = FileNameUtils.createFileName();
        File output = new File(cacheDir, tmpfile);
        try {
            FileUtils.copyUriToFile(imageUri, output, context);
            return output.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String copyUriToTemp(Context context, Uri imageUri) {
        File tmpSaveDir = StoragePaths.getTempDir(context);
        String tmpfile = FileNameUtils.createFileName();
        File output = new File(tmpSaveDir, tmpfile);
        try {
            FileUtils.copyUriToFile(imageUri, output, context);
            return output.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
