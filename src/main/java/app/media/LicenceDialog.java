/*
 * Handles a failed licence check. show puts up a dialog that only closes through its buttons or
 * back, routing exit and retry to a LicenceDialogListener and sending the third button to the
 * store page. hasLicence decides validity by comparing the clock with a long value from AdHelper.
 * failedCallBack hands a result code to a Handler so another thread can report the outcome.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.obletix.imagecombiner.R;

import analytics.AdHelper;
import media.HelpNavigator;

public class LicenceDialog {
    public interface LicenceDialogListener {
        void closeApp();
        void tryAgain();
    }


    /**
     * The code travels in arg1 of a message from the handler's own pool. Any exception, for
     * example from a null handler, is dropped and nothing is sent.
     */
    public static void failedCallBack(int result, Handler handler) {
        try {
            Message mess =handler.obtainMessage();
            mess.arg1 = result;
            handler.sendMessage(mess);
        } catch (Exception e) {
        }
    }

    public static void show(final Activity activityTemp, final LicenceDialogListener licenceHelperListener, String showText) {

        final Activity activity = activityTemp;
        AlertDialog dial = new AlertDialog.Builder(activity).create();
        dial.setTitle(activity.getResources().getString(R.string.licenceProblem01));
        dial.setIcon(R.drawable.ic_launcher);
        dial.setMessage(activity.getResources().getString(R.string.licenceFailed) + showText);

        dial.setButton(activity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                licenceHelperListener.closeApp();
            }
        });

        dial.setButton2(activity.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                licenceHelperListener.tryAgain();
            }
        });

        // setButton, setButton2 and setButton3 are the older positive, negative and neutral slots.
        // This one ends the activity after opening the store page, without asking the listener.
        dial.setButton3(activity.getResources().getString(R.string.openGooglePlay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HelpNavigator.openRateApp(activity);
                activity.finish();
            }
        });
        // Touching outside is ignored, but back still cancels. The cancel listener then finishes
        // the activity so it is not left running without a licence decision.
        dial.setCanceledOnTouchOutside(false);
        dial.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });

        dial.show();
    }


    public static boolean hasLicence(Context context) {
        long now = System.currentTimeMillis();
        // Valid only while the current wall-clock time is strictly earlier than the configured
        // value. Once the clock reaches or passes it, the result is false.
        if (now < AdHelper.getConfigLongValue(context)) {
            return true;
        }
        return false;
    }

}
