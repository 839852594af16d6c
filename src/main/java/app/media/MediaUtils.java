/*
 * Decodes images from content URIs at reduced size, reads names and MIME subtypes, and builds
 * intents to pick images, take a photo or open Wi-Fi settings. Downscaling takes two passes: a
 * bounds-only decode fills in the image size, calculateSampleSize turns that into a power-of-two
 * factor, and a second decode uses that factor. getSampleSizes applies the same measurement for
 * three target sizes and drops repeated factors.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import res.StringRes;
import com.obletix.imagecombinersource.FileSharer;

public abstract class MediaUtils {
	public static String supportEmail = "support@mail.example";
	private static int sdkVersion = Build.VERSION.SDK_INT;

	// Returns the power-of-two sample size that fits the image into targetSize, or -1 if none within 10 halvings
	public static int calculateSampleSize(BitmapFactory.Options options, int targetSize) {
	    int width = options.outWidth;
	    int height = options.outHeight;
	    int sampleSize = 1;
	    int i = 0;
	    // Each pass halves both sides until the image fits. For 3000x2000 with target 1024, the
	    // passes give 1500x1000 with factor 2, then 750x500 with factor 4, which fits, so 4 is
	    // returned. The largest factor this can return is 512.
	    while(i < 10) {
	        i++;
	        if (width > targetSize || height > targetSize) {
		        width /= 2;
		        height /= 2;
		        sampleSize *= 2;
	        } else {
	        	return sampleSize;
	        } 
	    } 
	    return -1;
	}

	/**
	 * Opens the URI twice, once to measure and once to decode, and returns null when no factor up
	 * to 512 brings the image within targetSize.
	 */
	public static Bitmap decodeSampled(Uri fileURI, int targetSize, Context ctx) throws IOException {
	        // Decode image size only
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
		    InputStream input = null;
		    Bitmap result = null;
			input = ctx.getContentResolver().openInputStream(fileURI);
			// With inJustDecodeBounds set, this call only fills in outWidth and outHeight, and any
			// bitmap it does return is recycled below.
			Bitmap bm = BitmapFactory.decodeStream(input, null, options);

		    int sampleSize = calculateSampleSize(options, targetSize);
		    
	        // Decode with inSampleSize
	        BitmapFactory.Options options2 = new BitmapFactory.Options();
		    if (bm != null) {
		    	bm.recycle();
		    }
			input.close();
			
	        if (sampleSize < 1) {
	        	return null;
	        } else {
		        options2.inJustDecodeBounds = false;
		        options2.inSampleSize = sampleSize;
				// The first stream has already been read, so a new one is opened for the real
				// decode.
				input = ctx.getContentResolver().openInputStream(fileURI);
				result = BitmapFactory.decodeStream(input, null, options2);
		    	input.close();
			return result;
	        }
	}

	public static String getMimeSubtype(String contentType) {
		if (contentType != null) {
			try {
				// "image/png" gives "png"; without a slash, indexOf is -1, so the whole string is
				// returned.
				return contentType.substring(contentType.indexOf("/") + 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;

	}

	public static String getDisplayName(Context context, Uri uri) {
	    String nameText = null;
		// A null cursor or empty result is caught and returns null.
		try (Cursor cursor = context.getContentResolver().query(uri, null,
					null, null, null)) {
			// Only the DISPLAY_NAME column of the first row is read.
			int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
			cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
			cursor.moveToFirst();
			nameText = cursor.getString(nameIndex);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nameText;
	}
	

	public static Intent createPickIntent(Activity activity, int minSdkVersion, boolean multiSelect) {
		Intent result = new Intent();
		result.setAction(Intent.ACTION_GET_CONTENT);
        result.setType("image/*");      
        if (multiSelect == true) {
            result.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        }
		
		return result;
	}

	/**
	 * Throws FileNotFoundException when the URI cannot be opened. The factors are computed for
	 * targets 1024, 2048 and 8192, so a 3000x2000 image gives {4,2,1}.
	 */
	public static int[] getSampleSizes(Uri uri, Context context) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
	    InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
	    if (in != null) {
		    try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    int[] samples = new int[3];
	    samples[0] = MediaUtils.calculateSampleSize(options, 1024);
	    samples[1] = MediaUtils.calculateSampleSize(options, 2048);
	    samples[2] = MediaUtils.calculateSampleSize(options, 8192);
	    
	    int diff = 1;
	    // diff counts the changes between neighbouring sizes, and result keeps the first of each
	    // run of equal sizes, e.g. {4,2,1} gives all three and {2,2,1} gives {2,1}.
	    for (int i=0; i<2; i++) {
	    	if (samples[i] != samples[i+1]) {
	    		diff++;
	    	}
	    }
	    
	    int[] result = new int[diff];
	    result[0] = samples[0];
	    // n is the next free slot in result, and it ends equal to diff because both loops count
	    // the same changes.
	    for (int i=1, n=1; i<3; i++) {
	    	if (samples[i] != samples[i-1]) {
	    		result[n++] = samples[i];
	    	}
	    }

	    return result;
	}
	
	public static void openWifiSettings(Activity activity) {
    	// Errors while starting the activity, such as no screen handling the action, are only
    	// logged so that the caller keeps running.
    	try {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			activity.startActivity(intent);
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the camera app a file-provider URI for imageFile, with read and write grants, so the
	 * app can write the photo there. The outcome arrives through onActivityResult with reqCode,
	 * and when no camera app exists a short centred toast is shown instead.
	 */
	public static void startCameraCapture(Activity activity, File imageFile, int reqCode) {
		Uri imageUri = FileSharer.getFileProviderUri(activity, imageFile);
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		// Checking resolveActivity first avoids starting an intent that no installed app can
		// handle.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		    activity.startActivityForResult(intent, reqCode);
		} else {
			Toast toast = Toast.makeText(activity, activity.getString(StringRes.no_camera_app), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
}
