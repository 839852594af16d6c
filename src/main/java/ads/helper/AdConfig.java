/*
 * Supplies fixed ad settings: both type getters return 99 whatever the context or attempt, and the
 * app key is one constant string.
 */
package ads.helper;

import android.content.Context;

/**
 * Ad type 99 selects Appodeal.
 */
public abstract class AdConfig {

    public static int getBannerType(Context context, int attempt) {
            return 99;
    }


    public static int getFsType(Context context, int attempt) {
            return 99;
    }

    public static String getAppKey(Context context) {
        return "YOUR_APPODEAL_APP_KEY";
    }
}
