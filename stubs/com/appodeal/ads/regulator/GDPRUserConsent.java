// Stand-in for the Appodeal ads SDK (not served here): the user's GDPR choice.
package com.appodeal.ads.regulator;

public enum GDPRUserConsent {
    Unknown,
    Personalized,
    NonPersonalized
}
