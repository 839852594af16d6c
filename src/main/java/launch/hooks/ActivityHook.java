package launch.hooks;

import android.app.Activity;

/**
 * The point where the launcher screen is created; nothing is attached to it in this build.
 */
public abstract class ActivityHook {
    public static void attach(Activity activity) {
    }
}
