/*
 * Static helpers behind the app's menus and pickers: they build and start intents to share, open
 * or return images, send e-mail, and open store, Facebook and web pages, and they show the help
 * and about dialogs. They also read file names from content Uris and choose bitmap sample sizes.
 * getBitmapPreviewFromUri and getQualityOptions3 both read the image bounds first and hand them to
 * calculateBitmapScale. The free-or-paid and store choices are asked of AdAvailability on each
 * call, while the store and profile links are constants kept here.
 */
package media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.obletix.imagecombiner.R;
import ads.AdAvailability;
import app.media.FileNameUtils;

import java.io.File;
import java.io.InputStream;

public class HelpNavigator {

    private static final String LOG_TAG = "HelpNavigator";

    /**
     * Support address shown by openAbout; it is a public, mutable static.
     */
    public static String string_ZombodDroidEmail = "support@mail.example";

    private static int currentapiVersion = android.os.Build.VERSION.SDK_INT;


    /**
     * Profile link for the Facebook app; launchFacebook falls back to fbWebIntent.
     */
    public final static String fbAppIntent = "fb://profile/100000000000001";
    public final static String fbWebIntent = "http://www.facebook.com/100000000000001";
    /**
     * Web store links; shareApp puts one of them into the shared text.
     */
    private final static String gPlayPaidHttpLink = "https://play.google.com/store/apps/details?id=com.obletix.imagecombinerpaid";
    private final static String gPlayFreeHttpLink = "https://play.google.com/store/apps/details?id=com.obletix.imagecombinerfree";
    /**
     * market: links open the store app; openRateApp and openPaidApp use them.
     */
    public final static String gPlayPaidLink = "market://details?id=com.obletix.imagecombinerpaid";
    public final static String gPlayFreeLink = "market://details?id=com.obletix.imagecombinerfree";
    /**
     * Amazon links, chosen by openRateApp for Amazon builds.
     */
    public final static String amazonStoreLink = "http://www.amazon.com/gp/mas/dl/android?asin=B00FAP86DS";
    public final static String amazonStoreFreeLink = "http://www.amazon.com/gp/mas/dl/android?asin=B00FAP86DS";

    public static void returnAttachement(Activity activity, File file) {
        returnAttachement(activity, Uri.fromFile(file));

    }

    /**
     * Sets RESULT_OK with the Uri as data and an isAttachement extra, then finishes the activity,
     * so it fits an activity that was started for a result.
     */
    public static void returnAttachement(Activity activity, Uri uriRes) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("isAttachement", true);
        resultIntent.setData(uriRes);

        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    /**
     * ACTION_SENDTO with a bare mailto: Uri limits the chooser to e-mail apps; the subject names
     * the free or the paid app.
     */
    public static void sendEmail(Context context, String valueEmail) {
        String mailto = "mailto:";
        String subject = "";
        if (AdAvailability.isFreeVersion(context)) {
            subject = "Image Combiner Free for Android";
        } else {
            subject = "Image Combiner for Android";
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailto));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{valueEmail});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, null));

    }

    public static void sharePicture(Context context, File picture) {
        Uri fileUri = Uri.fromFile(picture);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Intent msgShareIntent = new Intent("android.intent.action.SEND_MSG");
        Intent htcMmsIntent = new Intent("com.htc.intent.action.SEND_MSG");

        shareIntent.setType("image/jpeg");
        msgShareIntent.setType("image/jpeg");
        htcMmsIntent.setType("image/jpeg");

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        msgShareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        htcMmsIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        Intent chooserIntent = Intent.createChooser(shareIntent,
                "Send your picture using:");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                msgShareIntent, htcMmsIntent});

        context.startActivity(chooserIntent);
    }

    /**
     * Same as sharePicture without the extra messaging entries.
     */
    private static void sharePictureSimple(Context context, File picture) {
        Uri fileUri = Uri.fromFile(picture);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        Intent chooserIntent = Intent.createChooser(shareIntent,
                "Send your picture using:");

        context.startActivity(chooserIntent);
    }

    public static void sharePicture2(Context context, File picture) {
        Uri fileUri = Uri.fromFile(picture);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Intent msgShareIntent = new Intent("android.intent.action.SEND_MSG");
        Intent htcMmsIntent = new Intent("com.htc.intent.action.SEND_MSG");

        shareIntent.setType("image/*");
        msgShareIntent.setType("image/*");
        htcMmsIntent.setType("image/*");

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        msgShareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        htcMmsIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        Intent chooserIntent = Intent.createChooser(shareIntent, null);

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                msgShareIntent, htcMmsIntent});

        context.startActivity(chooserIntent);
    }

    public static void openPicture(Context context, File picture) {
        Uri fileUri = Uri.fromFile(picture);

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(Uri.parse("file://" + fileUri.getPath()),
                "image/*");

        context.startActivity(openIntent);
    }

    /**
     * Decodes a downscaled preview in two passes. The first reads only the size,
     * calculateBitmapScale turns it into a power-of-two sample size, and the second decodes at
     * that size. For example, 4000×3000 with maxLength 1024 halves to 2000×1500 and then to
     * 1000×750, so the sample size is 4. The Uri is opened a second time because the first pass
     * has read the stream.
     */
    public static Bitmap getBitmapPreviewFromUri(Uri originUri, int maxLength,
                                                 Context context) throws Exception {
        InputStream is = null;
        int sampleSize = 1;

        // first pass only reads the image bounds
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        is = context.getContentResolver().openInputStream(originUri);
        Bitmap tmpBitmap = BitmapFactory.decodeStream(is, null, options);

        sampleSize = calculateBitmapScale(options, maxLength);

        BitmapFactory.Options options2 = new BitmapFactory.Options();

        if (tmpBitmap != null) {
            tmpBitmap.recycle();
        }

        is.close();

        // -1 means ten halvings were not enough, so no bitmap is decoded.
        if (sampleSize < 1) {
            return null;
        }

        options2.inJustDecodeBounds = false;
        options2.inSampleSize = sampleSize;

        is = context.getContentResolver().openInputStream(originUri);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, options2);

        is.close();

        return bmp;
    }

    /**
     * Returns what follows the first slash: "image/png" gives "png". With no slash, indexOf is -1
     * and the whole string comes back.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType != null) {
            try {
                return mimeType.substring(mimeType.indexOf("/") + 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads the _data column of the first row and returns the last segment of that path:
     * "/sdcard/DCIM/a.jpg" gives "a.jpg". getColumnIndexOrThrow throws if the provider has no such
     * column.
     */
    public static String getFileName(Uri uri, Activity activity) {
        String[] projection = new String[]{"_data"};
        // managedQuery leaves the cursor to the activity, so it is not closed here.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);

        if (cursor != null) {
            int dataColumnIndex = cursor.getColumnIndexOrThrow("_data");
            // Only the first row is used; no row or no path gives null.
            String path = cursor.moveToFirst() ? cursor.getString(dataColumnIndex) : null;
            if (path != null) {
                return Uri.parse(path).getLastPathSegment().toString();
            }
        }

        return null;
    }


    /**
     * Returns the provider's display name from the first row. A null cursor, an empty result or a
     * missing column ends in an exception, which is printed and gives null; try-with-resources
     * closes the cursor.
     */
    public static String getFilenameFromUri(Context c, Uri uri) {
        String filename = null;

        // Query all columns of the single document.
        try (Cursor cursor = c.getContentResolver().query(uri, null, null, null, null)) {

            // Note it's called "Display Name". This is
            // provider-specific, and might not necessarily be the file name.
            int displayNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

            cursor.moveToFirst();
            filename = cursor.getString(displayNameColumnIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * The same display-name lookup, but a null cursor or a missing row is checked first and gives
     * null, and the name found is logged.
     */
    public static String getRealNameFromDocumentIntent(Activity activity, Uri uri) {
        String name = null;
        try {

            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int displayColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = cursor.getString(displayColumn);

                Log.i("getRealName", "realName: " + name);
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Returns the sample sizes for limits of 1024, 2048 and 8192. The array length is the number
     * of changes between neighbouring sizes plus one, and the first of each run of equal sizes is
     * kept. Example: {4,2,1} stays three entries; {2,2,1} becomes {2,1}; {1,1,1} becomes {1}.
     */
    public static int[] getQualityOptions3(Uri originUri, Context context) throws Exception {
        InputStream is = null;

        int sampleSizeLow = 0;
        int sampleSizeMed = 0;
        int sampleSizeHigh = 0;

        int count = 0;

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inJustDecodeBounds = true;
        is = context.getContentResolver().openInputStream(originUri);
        // Reads bounds only: outWidth and outHeight are set once and used by all three scale
        // calculations below.
        BitmapFactory.decodeStream(is, null, options2);


        if (is != null) {
            try {
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // For example, a 6000×4000 image gives 8 for 1024 (3000, 1500, 750), 4 for 2048 and 1 for
        // 8192, so the result is {8, 4, 1}. An image too large for the scale search yields -1 in
        // that slot.
        sampleSizeLow = calculateBitmapScale(options2, 1024);

        sampleSizeMed = calculateBitmapScale(options2, 2048);

        sampleSizeHigh = calculateBitmapScale(options2, 8192);


        int[] quality = new int[3];
        quality[0] = sampleSizeLow;
        quality[1] = sampleSizeMed;
        quality[2] = sampleSizeHigh;

        int len = quality.length - 1;

        // count the distinct neighbouring sample sizes
        for (int i = 0; i < len; i++) {
            if (quality[i] != quality[i + 1]) {
                count++;
            }
        }

        // The first entry starts a run, so the length is one more than the number of changes.
        count = count + 1;

        int[] newQuality = new int[count];

        // the first of each run of equal sizes is kept
        newQuality[0] = quality[0];
        // n is the next free slot; it advances once per change and so ends equal to count.
        for (int i = 1, n = 1; i <= len; i++) {
            if (quality[i] != quality[i - 1]) {
                newQuality[n++] = quality[i];
            }
        }

        return newQuality;
    }

    /**
     * Halves width and height with integer division, doubling the scale each time, until both fit
     * within limitPixles, and returns that scale: a power of two from 1 to 512. If ten passes all
     * halve, it returns -1. For example, with limit 1024 a side of 600,000 halves nine times to
     * 1171, which is still over, so the tenth pass halves once more and the loop ends with -1.
     */
    private static int calculateBitmapScale(BitmapFactory.Options options, int limitPixles) {
        int scale = -1;
        int limit = 10;
        int newScale = 1;

        int width = options.outWidth;
        int height = options.outHeight;

        for (int i = 1; i <= limit; i++) {
            if (width > limitPixles || height > limitPixles) {
                width = width / 2;
                height = height / 2;

                newScale = newScale * 2;

            } else {

                scale = newScale;
                // Setting i past the limit ends the loop right after the scale is taken.
                i = limit + 1;
            }
        }

        return scale;

    }

    /**
     * Free and Amazon gives amazonStoreFreeLink, free otherwise gives gPlayFreeLink, paid and
     * Amazon gives amazonStoreLink, and paid otherwise gives gPlayPaidLink. When no app handles
     * the link, a centred, long toast shows the noGooglePlay message instead of letting the
     * exception escape.
     */
    public static void openRateApp(Context context) {
        String path = null;

        boolean isFree = AdAvailability.isFreeVersion(context);
        boolean isAmazon = AdAvailability.isAmazonversion(context);

        if (isFree) {
            path = amazonStoreFreeLink;
            if (!isAmazon) {
                path = HelpNavigator.gPlayFreeLink;

            }

        } else {
            path = amazonStoreLink;
            if (!isAmazon) {
                path = HelpNavigator.gPlayPaidLink;

            }
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(path));
        try {
            context.startActivity(i);

        } catch (ActivityNotFoundException ex) {
            Toast toast = Toast.makeText(context, context.getString(R.string.noGooglePlay), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens the paid app's Play store page whatever the build, with the same toast when nothing
     * handles it.
     */
    public static void openPaidApp(Context context) {
        String path = null;
        path = HelpNavigator.gPlayPaidLink;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(path));
        try {
            context.startActivity(i);

        } catch (ActivityNotFoundException ex) {
            Toast toast = Toast.makeText(context, context.getString(R.string.noGooglePlay), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * getPackageInfo throws when the Facebook app isn't installed; that, or a failed start of the
     * app link, sends control to the web profile.
     */
    public static void launchFacebook(Context context) {
        try {
            context.getPackageManager().getPackageInfo(
                    "com.facebook.katana", 0);

            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fbAppIntent)));

        } catch (Exception e) {

            Intent intentFB = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fbWebIntent));

            try {
                context.startActivity(intentFB);

            } catch (Exception ex) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(fbWebIntent)));

            }
        }
    }

    /**
     * Shares a message followed by a web store link: the free build sends shareAppText with the
     * free link, and the paid build sends shareAppTextPro with the paid link. The app name goes in
     * the subject.
     */
    public static void shareApp(Context context) {
        Intent share = new Intent();

        String info0 = context.getString(R.string.shareAppTextPro);
        String info1 = info0;
        String info2 = "";

        if (AdAvailability.isFreeVersion(context)) {
            info1 = context.getString(R.string.shareAppText);
            info2 = gPlayFreeHttpLink;
        } else {
            info2 = gPlayPaidHttpLink;
        }
        String shortName = context.getString(R.string.app_name);

        String description = info1 + " " + info2;

        share.setAction(Intent.ACTION_SEND);

        share.putExtra(Intent.EXTRA_SUBJECT, shortName);
        share.putExtra(Intent.EXTRA_TEXT, description);
        share.setType("text/plain");

        context.startActivity(Intent.createChooser(share, null));
    }

    /**
     * Opens the site after popraviUrl has given it a scheme; startActivity throws
     * ActivityNotFoundException if nothing handles the Uri.
     */
    public static void launchBrowser(Context context, String site) {
        String newSite = popraviUrl(site);

        Intent intentWEb = new Intent(Intent.ACTION_VIEW);
        intentWEb.setData(Uri.parse(newSite));

        context.startActivity(intentWEb);
    }

    private static String popraviUrl(String stariUrl) {
        String newUrl = "http://";
        boolean http = stariUrl.startsWith("http://");
        boolean https = stariUrl.startsWith("https://");

        if (http == true) {
            return stariUrl;
        }

        if (https) {
            return stariUrl;
        }

        return newUrl + stariUrl;
    }

    /**
     * Shows how the app's tools are used.
     */
    public static void showHelp(Activity activity) {
        // The OK button has no listener, so it only closes the dialog.
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.help_title)
                .setMessage(R.string.help_text)
                .setPositiveButton(R.string.Ok, null)
                .show();
    }

    /**
     * Shows the app's name, version and support address.
     */
    public static void openAbout(Activity activity) {
        // The version is the version name followed by the code in parentheses; about_text takes it
        // and the support address as format arguments.
        String version = FileNameUtils.getVersionName(activity) + " (" + FileNameUtils.getVersionCode(activity) + ")";
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_text, version, string_ZombodDroidEmail))
                .setPositiveButton(R.string.Ok, null)
                .show();
    }
}
