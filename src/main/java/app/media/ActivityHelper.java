/*
 * Restarts or reopens screens by starting a target activity and then finishing the calling one.
 * restartSmart goes to the main screen when CacheManager reports it is loaded and to the splash
 * screen otherwise. The NEW_TASK plus CLEAR_TASK variants empty the whole back stack, while the
 * CLEAR_TOP variant only removes activities above an existing splash instance.
 */
package app.media;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obletix.imagecombinersource.MainActivity;
import com.obletix.imagecombinersource.SplashActivity;

import storage.CacheManager;

public abstract class ActivityHelper {
	public static void restartToMain(Activity activity) {
		Log.i("ActivityHelper", "restartApp");
		Intent restartApp = new Intent(activity, MainActivity.class);
		// CLEAR_TASK only takes effect together with NEW_TASK, so both flags are needed to start
		// the main screen on an emptied task.
		restartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		restartApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(restartApp);
		activity.finish();
	}
	
	public static void restartSmart(Activity activity) {
		if (CacheManager.isLoaded()) {
			ActivityHelper.restartToMain(activity);
		} else {
			ActivityHelper.restartToSplash(activity);
		}
	}

	public static void recreateActivity(Activity activity) {
		// The same intent is started again, so the new instance gets the same action and extras as
		// the one being finished.
		final Intent intent = activity.getIntent();
		activity.finish();
		activity.startActivity(intent);
	}
	
	public static void restartToSplashClearTop(Activity activity) {
		Log.i("ActivityHelper", "restartApp");
		Intent restartApp = new Intent(activity, SplashActivity.class);
		restartApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(restartApp);
		activity.finish();
	}

	public static void restartToSplash(Activity activity) {
		Log.i("ActivityHelper", "restartApp");
		Intent restartApp = new Intent(activity, SplashActivity.class);
		restartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		restartApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(restartApp);
		activity.finish();
	}
	
}
