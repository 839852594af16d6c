// Stand-in for Google Play services availability (play-services-base; not in the build, and no
// Play services on this machine): always answers ConnectionResult.SUCCESS, so that the services
// are taken as present and billing flows run against the billing stand-in. ConnectionResult itself
// is the real class from play-services-basement.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
