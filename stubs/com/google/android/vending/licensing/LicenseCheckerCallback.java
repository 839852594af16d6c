// Stand-in for the Google Play Licensing library (LVL; not served here, and no licence server): the
// result of LicenseChecker.checkAccess.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    int ERROR_INVALID_PACKAGE_NAME = 1;
    int ERROR_NON_MATCHING_UID = 2;
    int ERROR_NOT_MARKET_MANAGED = 3;
    int ERROR_CHECK_IN_PROGRESS = 4;
    int ERROR_INVALID_PUBLIC_KEY = 5;
    int ERROR_MISSING_PERMISSION = 6;

    /** @param reason Policy.LICENSED or Policy.RETRY */
    void allow(int reason);

    /** @param reason Policy.NOT_LICENSED or Policy.RETRY */
    void dontAllow(int reason);

    /** @param errorCode one of the ERROR_* constants */
    void applicationError(int errorCode);
}
