package licensing;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * The licence check's answers under the app's names.
 */
public interface LicenceResultListener extends LicenseCheckerCallback {
    void onAllowed(int reason);

    void onDenied(int reason);

    void onLicenceError(int errorCode);

    @Override
    default void allow(int reason) {
        onAllowed(reason);
    }

    @Override
    default void dontAllow(int reason) {
        onDenied(reason);
    }

    @Override
    default void applicationError(int errorCode) {
        onLicenceError(errorCode);
    }
}
