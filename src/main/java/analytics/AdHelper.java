/*
 * Reads feature flags, the ad interval and notification text from Firebase Remote Config, and
 * decides when to refresh that config. Each getter returns a local fallback unless ServiceGate
 * reports the service enabled; if it is enabled, the getter returns whatever Remote Config
 * currently holds. checkRemoteConfig gates checkAndRefresh, which either starts a fetch through
 * refreshConfig or only re-applies the bundled defaults. lastFetchTime is state shared across the
 * whole process, while the time of the last successful read is persisted through Preferences.
 */
package analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.media.Preferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import res.PreferenceRes;
import res.StringRes;

public abstract class AdHelper {
    /**
     * Start time of the most recent fetch attempt in this process; it starts at 0, so the first
     * check after launch always passes the 30-second guard.
     */
    private static long lastFetchTime = 0;
    /**
     * When true, shortens both the refresh window and the fetch cache expiration.
     */
    private static boolean isDebug;

    public static void checkRemoteConfig(Activity activity) {
        if (ServiceGate.isEnabled(activity)) {
            checkAndRefresh(activity);
        }
    }

    public static boolean isSubsScreenEnabled(Context context) {
        boolean enabled = false;

        if (ServiceGate.isEnabled(context)) {
            enabled = FirebaseRemoteConfig.getInstance().getBoolean("enableSubsScreen");
        }
        return enabled;
    }

    public static long getInterstitialAdInterval(Context context) {
        long interval = 5;

        if (ServiceGate.isEnabled(context)) {
            interval = FirebaseRemoteConfig.getInstance().getLong("interstitialAdInterval");
        }
        return interval;
    }

    public static long getConfigLongValue(Context context) {
        long value = 0;

        if (ServiceGate.isEnabled(context)) {
            value = FirebaseRemoteConfig.getInstance().getLong("YzcPC7h384FA");
        }
        return value;
    }

    public static String getNotifyText(Context context) {
        // The localized string is only the fallback; when enabled, the remote value replaces it
        // entirely.
        String notifyText = context.getString(StringRes.subs_title_appears_problem);
        if (ServiceGate.isEnabled(context)) {
            notifyText = FirebaseRemoteConfig.getInstance().getString("notifyText");
        }
        Log.i("FireRemoteConfigL", "getNotifyText " + notifyText);
        return notifyText;
    }

    public static String getNotifyTitle(Context context) {
        String notifyTitle = context.getString(StringRes.notification);
        if (ServiceGate.isEnabled(context)) {
            notifyTitle = FirebaseRemoteConfig.getInstance().getString("notifyTitle");
        }
        Log.i("FireRemoteConfigL", "getNotifyTitle " + notifyTitle);
        return notifyTitle;
    }

    public static long getNotifyUpdateCode(Context context) {
        long code = 0;
        if (ServiceGate.isEnabled(context)) {
            code = FirebaseRemoteConfig.getInstance().getLong("notifyUpdateCode");
        }
        Log.i("FireRemoteConfigL", "getNotifyUpdateCode " + code);
        return code;
    }

    public static boolean isLvlTimerEnabled(Context context) {
        boolean b = false;

        if (ServiceGate.isEnabled(context)) {
            b = FirebaseRemoteConfig.getInstance().getBoolean("LvlTimer");
        }
        Log.i("FireRemoteConfigL", "isLvlTimerEnabled " + b);
        return b;
    }

    public static boolean isProDesignLocked(Context context) {
        boolean b = false;
        if (ServiceGate.isEnabled(context)) {
            b = FirebaseRemoteConfig.getInstance().getBoolean("isProDesignLocked");
        }
        return b;
    }

    public static boolean isYearlySavingsEnabled(Context context) {
        boolean enabled = false;
        if (ServiceGate.isEnabled(context)) {
            enabled = FirebaseRemoteConfig.getInstance().getBoolean("showYearlySavingsSubs");
        }
        return enabled;
    }

    public static void checkAndRefresh(Activity activity) {
        Log.i("FireRemoteConfigL", "checkReadTime");

        boolean stillHaveTime = true;

        long time = System.currentTimeMillis();

        long lastReadTime = Preferences.getLastConfigReadTime(activity);

        // Minimum age of the last successful read before a refresh: 10,800,000 ms (three hours),
        // or 60,000 ms when isDebug.
        long okTime = isDebug ? 60 * 1000 : 3 * 60 * 60 * 1000;

        long deltaTime = time - lastReadTime;

        // A refresh needs both a stale read and no attempt in the last 30 s; e.g. a read four
        // hours old with a fetch started 10 s ago skips the fetch and only applies defaults.
        if (deltaTime > okTime && (time - lastFetchTime) > (30 * 1000)) {
            stillHaveTime = false;
            refreshConfig(activity);
        }

        if (stillHaveTime) {
            setDefaultValues(activity);
        }
    }

    private static void refreshConfig(Activity activity) {
        Log.i("FireRemoteConfigL", "refreshConfig");

        // Set before the fetch runs, so even a failed attempt counts toward the 30-second guard.
        lastFetchTime = System.currentTimeMillis();

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();

        config.setConfigSettingsAsync(configSettings);

        // Applies the bundled defaults before fetching, so the getters have values until a fetch
        // is activated.
        config.setDefaultsAsync(PreferenceRes.remote_config_defaults);

        // Passed to fetch, this overrides the 3600 s minimum interval from the settings for this
        // call; it is 60 s when isDebug.
        long cacheExpiration = isDebug ? 60L : 3 * 3600L; // 3 hour in seconds.

        // The listener is scoped to the activity, so the Tasks library drops it if the activity
        // stops first; then nothing is activated and no read time is saved.
        config.fetch(cacheExpiration).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.i("FireRemoteConfigL", "fetch isSuccessful");

                    // Fetched values reach the getters only after activate; the read time is
                    // stored only on success, so a failure permits another attempt once 30 s have
                    // passed.
                    config.activate();
                    Preferences.setLastConfigReadTime(activity, System.currentTimeMillis());
                } else {
                    Log.i("FireRemoteConfigL", "fetch fail");
                }
            }
        });
    }

    private static void setDefaultValues(Activity activity) {
        Log.i("FireRemoteConfigL", "setDefaultValues()");

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(PreferenceRes.remote_config_defaults)
            .addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.i("FireRemoteConfigL", "setDefaultValues onComplete");
                    }
                });
    }
}
