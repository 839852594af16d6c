// Stand-in for the Google Play Licensing library (LVL; not served here, and no licence server): thrown
// when a stored (obfuscated) value cannot be read back.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }
}
