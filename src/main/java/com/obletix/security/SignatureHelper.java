/*
 * Checks the installed package's signing certificate against a fixed list of SHA-1 fingerprints
 * and shows a blocking dialog when the check fails. isValidSignature reads the fingerprint through
 * readAppSignature, caches it in a static field and compares it case-insensitively against the
 * list. showFailedDialog offers only an exit, and every way of leaving the dialog finishes the
 * activity.
 */
package com.obletix.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.obletix.help.TextHelper;
import com.obletix.imagecombiner.R;
import com.obletix.imagecombinersource.AppVersion;

import java.security.MessageDigest;

public class SignatureHelper {
    private static final String TAG = "SignatureHelper";
    /**
     * A match requires the lowercased output of TextHelper.doFingerprint to equal one of these
     * entries exactly, colons included.
     */
    private static String[] validSignatures = new String[]{
            "89:A7:77:39:65:0D:89:A1:87:FC:AC:4D:CA:53:68:36:46:52:D8:F0",
            "BA:5B:79:9D:E5:DB:05:97:62:FC:D4:0B:37:BF:5D:2E:29:A3:8C:D0",
            "72:D5:86:CB:B6:55:46:5D:64:07:87:68:AF:77:5D:A5:E6:0B:91:C9",
            "73:F2:28:B7:E6:C0:86:F6:45:F4:88:65:A6:B2:96:2A:3C:88:0C:99"
    };

    private static String readSha1 = null;

    public static boolean isValidSignature(Activity activity) {
        // If the read fails, readSha1 stays null: the check returns false, and the next call tries
        // the read again.
        if (readSha1 ==null) {
            readAppSignature(activity);
        }

        for (int i = 0; i < validSignatures.length; i++) {
            String validSign = validSignatures[i].toLowerCase();
            if (readSha1 !=null) {
                if (readSha1.equals(validSign)) {
                    return true;
                }
            }
        }
        return false;
    }


    private static void readAppSignature(Activity activity){
        //get package info
        String shaSignature = "";
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // With several signers, each pass overwrites readSha1, so only the last signer's
            // fingerprint is compared.
            for (Signature signature : packageInfo.signatures) {
                String sha1 = TextHelper.doFingerprint(signature.toByteArray(), "SHA-1");
                shaSignature += "SHA-1:" + sha1 + "\n";

                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                byte[] digestBytes = md.digest();

                String hash = android.util.Base64.encodeToString(digestBytes, Base64.DEFAULT);

                shaSignature += "hash:" + hash + "\n";

                readSha1 = sha1.toLowerCase();
            }
        }catch (Exception e) {
            // Any failure, such as the package lookup throwing, is printed and leaves readSha1 as
            // it was.
            e.printStackTrace();
        }

    }

    public static void showFailedDialog(final Activity activity) {
        // The free-build message is chosen through AppVersion, not AdAvailability.
        boolean isFree = AppVersion.isFreeVersion(activity);

        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getResources().getString(R.string.signatureErrorTitle));
        alertDialog.setIcon(R.drawable.ic_launcher);
        String message = activity.getResources().getString(R.string.signatureErrorMsg);
        if (isFree) {
            message = activity.getResources().getString(R.string.signatureErrorMsgFree);
        }

        alertDialog.setMessage(message);
        alertDialog.setButton(activity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        // Together with the cancel listener, this makes the back key and the exit button the only
        // ways out, and both finish the activity.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        alertDialog.show();
    }

}
