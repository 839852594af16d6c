package ads.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.media.Preferences;

import analytics.AdHelper;
import res.LayoutIds;
import res.ViewIds;

import com.obletix.ads.ui.IcPromoActivity;
import com.obletix.ads.ui.IcSubPromoActivity;

/**
 * Handles logic for showing promotion screens or dialogs to the user.
 * Prevents promotion spamming using a time interval check.
 */
public abstract class PromoHelper {

    public interface PromoDialogListener {
        void onPromoSkipped();

        void onPromoAccepted(boolean moreInfo);
    }

    public static boolean promoEnabled;

    /**
     * Counts promo opportunities once the promo interval has passed and shows
     * the promo dialog on every fourth one.
     *
     * @param activity The calling Activity.
     * @param listener Callback for the user's choice in the dialog.
     * @return True if the promo dialog was shown, false otherwise.
     */
    public static boolean maybeShowPromo(Activity activity, PromoDialogListener listener) {
        boolean wasPromoShown = false;

        // Counts only calls made after the hour has passed since the last promo time; the dialog
        // shows on every fourth one.
        if (isPromoDue(activity)) {
            int promptCount = Preferences.getPromoCount(activity) + 1;
            Preferences.setPromoCount(activity, promptCount);

            if (promptCount % 4 == 0) {
                showPromoDialog(activity, listener);
                // The count is reset after showing, so the next dialog needs four more due calls.
                // The last promo time is not updated here.
                Preferences.setPromoCount(activity, 0);
                wasPromoShown = true;
            }
        }
        return wasPromoShown;
    }

    /**
     * Launches the subscription promo or the regular promo Activity.
     *
     * @param activity The current Activity.
     * @param isAd     If true, passes the "isAd" extra to the regular promo screen.
     */
    public static void openPromoScreen(Activity activity, boolean isAd) {
        // The subscription promo never gets the isAd extra.
        boolean subsScreenEnabled = AdHelper.isSubsScreenEnabled(activity);
        if (subsScreenEnabled) {
            Intent intent = new Intent(activity, IcSubPromoActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, IcPromoActivity.class);
            if (isAd) {
                intent.putExtra("isAd", true);
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Checks if it's time to show another promo.
     *
     * @param context Context for accessing preferences.
     * @return True if it's allowed to show a promo.
     */
    private static boolean isPromoDue(Context context) {
        long currentTime = System.currentTimeMillis();
        long lastPromoTime = Preferences.getLastPromoTime(context);
        // Strictly greater, so a call exactly one hour after the last promo is not yet due.
        long promoInterval = 3_600_000L; // 1 hour in milliseconds
        return currentTime - lastPromoTime > promoInterval;
    }

    /**
     * Displays a dialog to the user prompting them to check out promotional content.
     *
     * @param activity         The Activity showing the dialog.
     * @param promoDialogListener The callback for what to do after the user interacts.
     */
    public static void showPromoDialog(Activity activity, PromoDialogListener promoDialogListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(null);

        View promoView = activity.getLayoutInflater().inflate(LayoutIds.promoDialog, null);
        alertDialogBuilder.setView(promoView);

        AlertDialog createdDialog = alertDialogBuilder.create();
        // Not cancelable, so the dialog closes only through its three buttons.
        createdDialog.setCancelable(false);

        promoView.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close only dismisses; neither listener method is called.
                createdDialog.dismiss();
            }
        });

        promoView.findViewById(ViewIds.acceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoDialogListener.onPromoAccepted(true);
                createdDialog.dismiss();
            }
        });



        promoView.findViewById(ViewIds.skipButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoDialogListener.onPromoSkipped();
                createdDialog.dismiss();
            }
        });

        createdDialog.show();
    }

}
