package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import app.media.MediaUtils;
import app.media.MenuActions;
import res.LayoutIds;
import res.StringRes;
import res.ViewIds;

/**
 * Holds only static dialog helpers. Being abstract, it cannot be instantiated directly.
 */
public abstract class DialogUtils {

    /**
     * The menu actions run without dismissing the dialog. Only the close button closes it.
     */
    public static void showMenuDialog(final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();

        final View view = inflater.inflate(LayoutIds.menuDialog, null);

        View btnNew = view.findViewById(ViewIds.menuNew);
        btnNew.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { MenuActions.startNew(activity); } });

        View btnRestore = view.findViewById(ViewIds.menuRestore);
        btnRestore.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { MenuActions.restore(activity); } });

        View btnSave = view.findViewById(ViewIds.menuSave);
        btnSave.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { MenuActions.save(activity); } });

        View btnShare = view.findViewById(ViewIds.menuShare);
        btnShare.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { MenuActions.share(activity); } });

        View btnSaveApp = view.findViewById(ViewIds.menuSaveApp);
        btnSaveApp.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { MenuActions.saveToApp(activity); } });

        view.findViewById(ViewIds.menuClose).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Uses the appcompat AlertDialog. Both buttons close the dialog: OK does nothing else, and the
     * negative button first calls MediaUtils.openWifiSettings.
     */
    public static void showConfirmDialog(final Activity activity) {
        final androidx.appcompat.app.AlertDialog infoDialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
        infoDialog.setMessage(activity.getString(StringRes.confirmMessage));
        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringRes.ok), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int buttonId) { } });
        infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(StringRes.openSettings), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int buttonId) { MediaUtils.openWifiSettings(activity); } });
        infoDialog.show();
    }

    /**
     * Shows msg with a single OK button that only closes the dialog.
     */
    public static void showMessage(String msg, Activity activity) {
        AlertDialog mAlertDialog = new AlertDialog.Builder(activity).create();
        mAlertDialog.setMessage(msg);
        mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringRes.ok), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
        mAlertDialog.show();
    }
}
