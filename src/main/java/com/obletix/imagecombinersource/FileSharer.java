/*
 * Turns an image file into a content URI served by the app's FileProvider and hands it to other
 * apps, either as a share through a chooser or as the result of a pick request. A source path is
 * first copied by copyImage into the StoragePaths share directory under a time-stamped name, and
 * each caller builds its File from that directory plus the returned name. getAuthority picks the
 * provider authority from the build flavour. The isDeviceKindle check decides whether the URI is
 * also granted to every installed package before the intent goes out. Two further helpers share a
 * plain file URI with a chosen package instead.
 */
package com.obletix.imagecombinersource;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.obletix.help.FileHelper;
import app.media.FileNameUtils;
import ads.AdAvailability;
import storage.StoragePaths;

import java.io.File;

public class FileSharer {
    public static final String EXTRA_IS_PICKER="isPicker";
    public static final int CODE_PICKER = 811;
    private static final String CLASS_NAME = "FileSharer";


    /**
     * The returned authority must equal one declared for a FileProvider in the running build, or
     * FileProvider.getUriForFile throws IllegalArgumentException. Free builds choose between two
     * authorities by the amazon marker, and every other build gets the paid one.
     */
    private static String getAuthority(Activity activity) {
        Boolean isAmazon = AdAvailability.isAmazonversion(activity);
        boolean isFree = AdAvailability.isFreeVersion(activity);

        if (isFree) {
            if(isAmazon) {
                return "com.example.imagecombinerfreeamazon.fileprovider";
            } else {
                return "com.obletix.imagecombinerfree.fileprovider";
            }
        }
        return "com.obletix.imagecombinerpaid.fileprovider";
    }

    public static Uri getFileProviderUri(Activity activity, File file) {
        return FileProvider.getUriForFile(activity,
                getAuthority(activity),
                file);
    }

    /**
     * A non-null fileFullPath is first copied into the provider folder under a fresh name, and
     * existingFile is then ignored; null is returned when that copy fails. Otherwise existingFile
     * must already be a file name in that folder.
     */
    public static Uri getFileProviderUri(Activity activity, String fileFullPath, String existingFile, boolean extraIsMeme) {
        // This is the same folder copyImage writes into, so a returned copy name resolves to the
        // new copy.
        String path = StoragePaths.getShareDirectory(activity);
        File filePath = null;
        if (fileFullPath!=null) {
            String copiedName = copyImage(activity, fileFullPath, extraIsMeme);
            if (copiedName == null) {
                return null;
            }
            filePath = new File(path, copiedName);
        } else {
            // existingFile is used as given, as a name inside the share directory; it is neither
            // copied nor checked for existence here.
            filePath = new File(path, existingFile);
        }
        return FileProvider.getUriForFile(activity,
                getAuthority(activity),
                filePath);


    }

    /**
     * Returns a file to the calling app and finishes the activity. When the copy fails, nothing is
     * returned and the activity stays open.
     */
    public static void returnAttachement(Activity activity,
                                         String fileFullPath,
                                         String existingFile,
                                         boolean extraIsMeme) {

        // The result format depends on the device, not the build flavour. On devices flagged by
        // isDeviceKindle the URI goes into EXTRA_STREAM and ClipData with explicit grants;
        // elsewhere it goes into the intent data.
        Boolean isAmazon = AdAvailability.isDeviceKindle();

        String path = StoragePaths.getShareDirectory(activity);
        File filePath = null;
        if (fileFullPath!=null) {
            String copiedName = copyImage(activity, fileFullPath, extraIsMeme);
            if (copiedName == null) {
                return;
            }
            filePath = new File(path, copiedName);
        } else {
            filePath = new File(path, existingFile);
        }
        Uri uri = FileProvider.getUriForFile(activity, getAuthority(activity), filePath);
        Log.i(CLASS_NAME, "uri: " + uri.toString());
        Intent intent = new Intent();
        if (isAmazon) {

            // grant access to the uri to every installed app
            for (ApplicationInfo info : activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA))
            {
                activity.grantUriPermission(info.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // FileProvider derives this type from the file's extension.
            intent.setType(activity.getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read flag covers URIs in the intent's data and ClipData, so putting the URI in
            // ClipData extends the grant to the EXTRA_STREAM copy.
            intent.setClipData(ClipData.newRawUri(null, uri));
        } else {
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra("isAttachement", true);
        // The result has to be set before finish() to reach the calling activity.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();

    }


    public static void sharePictureViaProvider(Activity activity, String fileFullPath, String existingFile, boolean extraIsMeme) {
        Boolean isAmazon = AdAvailability.isDeviceKindle();

        String path = StoragePaths.getShareDirectory(activity);
        File filePath = null;
        if (fileFullPath!=null) {
            String copiedName = copyImage(activity, fileFullPath, extraIsMeme);
            if (copiedName == null) {
                return;
            }
            filePath = new File(path, copiedName);
        } else {
            filePath = new File(path, existingFile);
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/*");


        Uri uri = FileProvider.getUriForFile(activity,
                getAuthority(activity),
                filePath);

        // Same device-dependent branch as in returnAttachement, but here the intent is ACTION_SEND
        // and both branches carry the URI in EXTRA_STREAM.
        if (isAmazon) {

            // grant access to the uri to every installed app
            for (ApplicationInfo info : activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA))
            {
                activity.grantUriPermission(info.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            intent.setType(activity.getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri(null, uri));
        } else {
            intent.setType("image/*");
            Log.i(CLASS_NAME, "uri: " + uri.toString());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A null title leaves the chooser with its default title.
        Intent chooser = Intent.createChooser(intent, null);
        activity.startActivity(chooser);

    }

    public static void sharePictureExternalToPackage(final Context context, final File imageFile, String packageApp) {
        Uri uri = Uri.fromFile(imageFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The two message-action intents appear as extra chooser entries through
        // EXTRA_INITIAL_INTENTS, while only shareIntent is restricted to packageApp.
        Intent shareIntentMsg = new Intent("android.intent.action.SEND_MSG");
        Intent shareIntentHtcMsg = new Intent("com.htc.intent.action.SEND_MSG");
        shareIntent.setType("image/*");
        shareIntentMsg.setType("image/*");
        shareIntentHtcMsg.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage(packageApp);
        shareIntentMsg.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        shareIntentHtcMsg.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        final Intent chooserIntent = Intent.createChooser(shareIntent, null);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ shareIntentMsg, shareIntentHtcMsg});
        context.startActivity(chooserIntent);

    }


    public static void sharePictureExternalCustom(final Context context, final File imageFile) {
        // Item order must match the package array in the click handler, because the same which
        // index selects from both.
        final String[] socialNetworks = new String[]{ "facebook", "instagram", "twitter"};

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Select social network");
        dialog.setItems(socialNetworks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String[] packages = new String[]{
                        "com.facebook.katana",
                        "com.instagram.android",
                        "com.twitter.android"};
                sharePictureExternalToPackage(context, imageFile, packages[which]);

            }
        });
        dialog.create().show();
    }


    public static String copyImage(Activity activity, String fullPath, boolean useMemePicker) {
        boolean fileCopied = false;
        String path = StoragePaths.getShareDirectory(activity);
        File folderPath = new File(path);

        // Creates the share directory when needed; the boolean result is not checked.
        folderPath.mkdirs();

        File existingFile = new File(fullPath);
        // Meme copies keep the bare name from makeTimeStampFileName. Other copies get
        // makeTimeStampPlus, a dot and the source extension: "photo.png" gives stamp + ".png",
        // while a source without an extension gives a name ending in the dot.
        String fileName = FileNameUtils.makeTimeStampFileName();
        if (!useMemePicker) {
            String extension = FileNameUtils.getFileExtentsion(existingFile.getName());
            if (extension==null) {
                extension = "";
            }

            fileName = FileNameUtils.makeTimeStampPlus() + "." +extension;
        }

        try {
            File newFile = new File(folderPath, fileName);
            FileHelper.deleteOldFilesInDir(folderPath);

            fileCopied = FileHelper.copyFile(existingFile, newFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a successful copy yields the name. A false result or any exception, including one
        // from the folder cleanup, gives null, which each caller here treats as a reason to stop.
        if (fileCopied)return fileName;
        else return null;


    }
}
