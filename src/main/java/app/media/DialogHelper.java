/*
 * Static helpers for simple alert dialogs and for closing the soft keyboard; the color dialogs
 * call hideKeyboard when their hex field loses focus or finishes editing.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import res.StringRes;

public abstract class DialogHelper {

    public static void showConfirmDialog(final Activity activity) {
        final androidx.appcompat.app.AlertDialog infoDialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
        infoDialog.setMessage(activity.getString(StringRes.confirmMessage));
        // The OK listener is empty, so that button only closes the dialog; the other button also
        // opens settings through MediaUtils.
        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringRes.ok), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int buttonId) { } });
        infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(StringRes.openSettings), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int buttonId) { MediaUtils.openWifiSettings(activity); } });
        infoDialog.show();
    }

    public static void showMessage(String msg, Activity activity) {
        AlertDialog mAlertDialog = new AlertDialog.Builder(activity).create();
        mAlertDialog.setMessage(msg);
        mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringRes.ok), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
        mAlertDialog.show();
    }

    /**
     * Hides the soft keyboard that view brought up.
     */
    public static void hideKeyboard(Activity activity, View view) {
        // Does nothing when the service or the view is missing; otherwise asks the input manager
        // to hide the keyboard for the view's window, with no flags.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
