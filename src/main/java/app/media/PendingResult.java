package app.media;

import android.content.Intent;

/**
 * An activity result parked while the screen is still restoring its list, to be handled after.
 */
public abstract class PendingResult {
    public static Intent data;
    public static int requestCode;
    public static int resultCode;
}
