// Stand-in for the Appodeal ads SDK (not served here): the user's CCPA choice.
package com.appodeal.ads.regulator;

public enum CCPAUserConsent {
    Unknown,
    OptIn,
    OptOut
}
