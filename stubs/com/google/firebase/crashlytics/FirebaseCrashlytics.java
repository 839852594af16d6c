// Stand-in for the Firebase Crashlytics SDK (not served here; no Firebase backend): takes
// exceptions and log lines and records nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        // Nothing is recorded or sent.
    }

    public void log(String message) {
        // Nothing is recorded or sent.
    }
}
