// Stand-in for the Google Play Licensing library (LVL; not served here, and no licence server): the
// parsed licence server response handed to Policy.processServerResponse. Minimal: plain fields.
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
    /** Optional extra fields sent by the server; none here. */
    public String extra;

    @Override
    public String toString() {
        return responseCode + "|" + nonce + "|" + packageName + "|" + versionCode + "|" + userId + "|" + timestamp
                + (extra == null ? "" : ":" + extra);
    }
}
