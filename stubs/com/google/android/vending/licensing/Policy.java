// Stand-in for the Google Play Licensing library (LVL; not served here, and no licence server): the
// app's policy, which turns server responses into an allow / don't-allow decision.
package com.google.android.vending.licensing;

public interface Policy {
    /** The server says the user is licensed. */
    int LICENSED = 0x0100;
    /** The server says the user is not licensed. */
    int NOT_LICENSED = 0x0231;
    /** No answer could be had (network, server or service error). */
    int RETRY = 0x0123;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
