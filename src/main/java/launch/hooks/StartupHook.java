package launch.hooks;

import android.app.Activity;

/**
 * The point where the launcher screen starts; nothing is attached to it in this build.
 */
public abstract class StartupHook {
    public static void up(Activity activity) {
    }
}
