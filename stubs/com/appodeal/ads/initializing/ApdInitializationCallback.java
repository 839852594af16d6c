// Stand-in for the Appodeal ads SDK (not served here): callback of Appodeal.initialize.
package com.appodeal.ads.initializing;

import java.util.List;

public interface ApdInitializationCallback {
    /** @param errors null (or empty) when initialization succeeded */
    void onInitializationFinished(List<ApdInitializationError> errors);
}
