/*
 * Keeps a fixed off switch and records only whether init has run.
 */
package com.obletix.ads;

import android.content.Context;

public class FbAudienceHelper {

    public final static boolean runFbAds = false;
    private static boolean isInitated = false;

    public static void init(Context context) {
        if (!isInitated) {
            isInitated = true;
        }
    }
}
