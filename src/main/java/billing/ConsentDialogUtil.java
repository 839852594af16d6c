package billing;

import android.app.Activity;
import android.app.AlertDialog;

import res.StringRes;

/**
 * Tells the user that purchases need Google Play services, which this device lacks.
 */
public abstract class ConsentDialogUtil {

    public static void showConsentDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(StringRes.billing_unavailable)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }
}
