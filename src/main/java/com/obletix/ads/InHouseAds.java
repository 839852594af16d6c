/*
 * Offers the paid version in a dialog on every sixth return to the main screen, unless the user
 * chose "don't show again" within the last ten days. checkAndDisplayDialog bumps a stored counter.
 * On each multiple of paidPopUpFrequency it asks showGetProDialog and shows alertPaidVersion if
 * allowed. The neutral button stores the current time that showGetProDialog measures from.
 */
package com.obletix.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.obletix.help.DpiHelper;
import com.obletix.help.IntentHelper;
import com.obletix.help.SettingsHelper;
import com.obletix.imagecombiner.R;

public class InHouseAds {
    private final static int paidPopUpFrequency = 6;
    private final static long devOptionsShowInterval = 1000*60*60*24*10; //10 days
    public static void alertPaidVersion(final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_promo_paid, null);

        ImageButton premiumButton = (ImageButton) dialogLayout.findViewById(R.id.imageButtonGPlay);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IntentHelper.openPaidApp(activity);
                dialog.dismiss();
            }
        });

        dialog.setTitle(activity.getString(R.string.adFreeVer));
        dialog.setIcon(R.drawable.ic_launcher);

        // Adds 10dp of top spacing between the title and the custom layout.
        dialog.setView(dialogLayout, 0, DpiHelper.dpToPx(activity, 10), 0, 0);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                IntentHelper.openPaidApp(activity);
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            // Empty handler: an AlertDialog button closes the dialog by itself.
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.dontAgain), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long restTime = System.currentTimeMillis();
                SettingsHelper.setProDialogDontShow(restTime, activity);
            }
        });
        // The dialog can't be cancelled, so the user must pick a button or the store image.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }


    /**
     * Returns true only when the dialog was actually shown. Example: a stored count of 5 becomes
     * 6, and 6 % 6 is 0. The dialog is then considered, and the count goes back to 0 whether or
     * not it showed.
     */
    public static boolean checkAndDisplayDialog(Activity activity) {
        boolean fireEvent = false;
        int backToMainCount = SettingsHelper.getBackToMainCount(activity);
        backToMainCount++;
        SettingsHelper.setBackToMainCount(activity, backToMainCount);

        if ((backToMainCount % paidPopUpFrequency) == 0) {
            fireEvent = true;
            if (showGetProDialog(activity)) {
                InHouseAds.alertPaidVersion(activity);
            } else {
                fireEvent = false;
            }
            SettingsHelper.setBackToMainCount(activity, 0);
        }

        return fireEvent;
    }

    /**
     * True once more than ten days have passed since the stored "don't show again" time.
     */
    public static boolean showGetProDialog(Context context) {
        boolean getProDialog = false;
        long proDialogDontShow = SettingsHelper.getProDialogDontShow(context);
        long restTime = System.currentTimeMillis() - proDialogDontShow;
        if (restTime > devOptionsShowInterval) {
            getProDialog = true;
        }
        return getProDialog;
    }


}
