// Stand-in for the Firebase Remote Config SDK (not served here; no Firebase backend). There are
// never any remote values: fetch() completes successfully with nothing, activate() completes with
// false (nothing new), and every getter answers the in-app default set by setDefaultsAsync, or the
// library's static default (false, 0, "") for an unknown key.
// setDefaultsAsync(int) reads an XML resource of the form
//   <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>
// through the context given to FirebaseApp.initializeApp. If that was not called yet, the resource
// id is kept and read on the first getter call after it; until then the defaults are empty.
// Tasks are real com.google.android.gms.tasks Tasks, already complete; listeners run on the main
// thread.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    /** Defaults resource not read yet (0 = none). */
    private int pendingDefaultsResId;
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            this.settings = settings;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        synchronized (this) {
            pendingDefaultsResId = resourceId;
            readPendingDefaults();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        if (value == null) {
            return false;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    public long getLong(String key) {
        String value = value(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    /** Forgets the defaults and settings (for tests placed in this package). */
    static synchronized void reset() {
        instance = null;
    }

    private synchronized String value(String key) {
        readPendingDefaults();
        return defaults.get(key);
    }

    /** Reads the pending defaults resource once a context is known. Holds the lock. */
    private void readPendingDefaults() {
        if (pendingDefaultsResId == 0) {
            return;
        }
        Context context;
        try {
            context = FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException e) {
            return; // read later, once FirebaseApp.initializeApp has been called
        }
        int resId = pendingDefaultsResId;
        pendingDefaultsResId = 0;
        defaults.clear();
        try {
            defaults.putAll(parseDefaults(context, resId));
        } catch (Exception e) {
            Log.e(TAG, "Encountered an error while parsing the defaults XML file.", e);
        }
    }

    private static Map<String, String> parseDefaults(Context context, int resId) throws Exception {
        Map<String, String> result = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            result.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                event = parser.next();
            }
        } finally {
            parser.close();
        }
        return result;
    }
}
