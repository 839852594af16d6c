/*
 * The first call after the pending flag is set returns true and clears the flag, so later calls
 * return false.
 */
package app.media;

import android.app.Activity;

public abstract class RatingPrompt {
	public static boolean promptShown = false;
	public static boolean promptDismissed = false;

	public static boolean showPromptIfNeeded(Activity activity) {
		if ( Preferences.isPromptPending(activity) ) {
			Preferences.setPromptPending(false, activity);
			return true;
		}
		return false;
	}
	
}
