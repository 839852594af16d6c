// Stand-in for the Google Play Licensing library (LVL; not served here, and no licence server): turns
// stored policy values into obfuscated strings and back.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
