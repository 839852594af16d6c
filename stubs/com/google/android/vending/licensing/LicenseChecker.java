// Stand-in for the Google Play Licensing library (LVL; not served here, and no licence server): the
// checker. There is no licence server here, so the stand-in always refuses: checkAccess hands the
// policy a NOT_LICENSED response (processServerResponse(NOT_LICENSED, data) with a small
// ResponseData: responseCode NOT_LICENSED, the package name, version code and the time) and then
// calls callback.dontAllow(Policy.NOT_LICENSED), both on the main thread. The public key is only
// kept (never decoded), so a placeholder key does not throw. onDestroy drops pending answers.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String encodedPublicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object token = new Object();

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        final ResponseData data = new ResponseData();
        data.responseCode = Policy.NOT_LICENSED;
        data.packageName = context.getPackageName();
        data.versionCode = versionCode();
        data.timestamp = System.currentTimeMillis();
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(Policy.NOT_LICENSED, data);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        }, token, android.os.SystemClock.uptimeMillis());
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(token);
    }

    @SuppressWarnings("deprecation")
    private String versionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "0";
        }
    }
}
