package media;

import android.content.Context;

import app.media.Preferences;

/**
 * Whether the remote configuration has been read on this device yet.
 */
public abstract class ConfigStore {
    public static boolean isReady(Context context) {
        return Preferences.getLastConfigReadTime(context) > 0;
    }
}
