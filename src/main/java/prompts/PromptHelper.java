package prompts;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import analytics.AdHelper;
import app.media.FileNameUtils;
import res.StringRes;

/**
 * The notice that the remote configuration can send: shown when its update code is newer than
 * this version of the app.
 */
public abstract class PromptHelper {

    public static void show(Activity activity) {
        long updateCode = AdHelper.getNotifyUpdateCode(activity);
        String versionCode = FileNameUtils.getVersionCode(activity);
        if (versionCode == null || updateCode <= Long.parseLong(versionCode) || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(AdHelper.getNotifyTitle(activity))
                .setMessage(AdHelper.getNotifyText(activity))
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * Shows the notice after the screen has settled.
     */
    public static void showLater(final Activity activity) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show(activity);
            }
        }, 1000);
    }
}
