package app.media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obletix.imagecombiner.R;

public class PermissionHelper {

    /**
     * The result arrives in onRequestPermissionsResult with this request code, and callers must
     * match on it.
     */
    public final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;


    public interface PermissionFragmentListener {
        void processPermission(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, not read access.
     */
    public static boolean hasStoragePermission(Context context) {
        int permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            //all is good, continue flow
            return true;
        } else {
            return false;
        }
    }

    /**
     * The rationale dialog appears only when the system reports that the user was already asked.
     * Otherwise the permission is requested immediately.
     */
    public static void requestStoragePermission(Activity activity, String textToShow, boolean finishOnCancel) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //Show an explanation to the user *asynchronously* -- don't block
            //this thread waiting for the user's response! After the user
            //sees the explanation, try again to request the permission.

            showPermissionDenied(activity, textToShow, finishOnCancel);

        } else {
            //No explanation needed, we can request the permission.
            requestStoragePermissionDirectly(activity);
        }
    }

    private static void requestStoragePermissionDirectly(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * OK issues the request. Cancel finishes the activity only when finishOnCancel is set;
     * otherwise the dialog closes without a request.
     */
    public static void showPermissionDenied(final Activity activity, final String textToShow, final boolean finishOnCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.ZomboIcTheme));
        builder.setPositiveButton(activity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                requestStoragePermissionDirectly(activity);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (finishOnCancel) {
                    activity.finish();
                }
            }
        });

        builder.setMessage(textToShow);
        builder.create().show();
    }

    /**
     * True when the user has already refused the storage permission once.
     */
    public static boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * For a permission refused for good: the positive button opens the app's system settings page,
     * where the user can grant it; the negative button runs onCancel, when given.
     */
    public static void showSettingsPrompt(final Activity activity, String textToShow, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.ZomboIcTheme));
        builder.setPositiveButton(activity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), onCancel);
        builder.setMessage(textToShow);
        builder.create().show();
    }
}
