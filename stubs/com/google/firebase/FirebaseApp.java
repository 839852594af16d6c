// Stand-in for the Firebase core SDK (not served here; no Firebase backend): holds the
// application context for the other Firebase stand-ins (remote config reads its XML defaults
// through it). As the library does, it is started by a manifest provider (FirebaseInitProvider);
// initializeApp(context) may also be called directly.
// A later call keeps the same instance and takes the newer context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private volatile Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FirebaseApp result;
        synchronized (FirebaseApp.class) {
            if (instance == null) {
                instance = new FirebaseApp(app);
            } else {
                instance.applicationContext = app;
            }
            result = instance;
        }
        return result;
    }

    /** @throws IllegalStateException if initializeApp was never called */
    public static FirebaseApp getInstance() {
        synchronized (FirebaseApp.class) {
            if (instance == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            return instance;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
