package licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.ValidationException;

/**
 * Allows access only after the licensing server answered LICENSED. The last answer is kept,
 * obfuscated, in the app's own preference file.
 */
public class ServerPolicy implements Policy {
    private static final String PREFS_FILE = "licensing.ServerPolicy";
    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences preferences;
    private final ValueObfuscator obfuscator;
    private int lastResponse;

    public ServerPolicy(Context context, ValueObfuscator obfuscator) {
        this.preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        this.lastResponse = readLastResponse();
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        lastResponse = response;
        preferences.edit().putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(String.valueOf(response), KEY_LAST_RESPONSE)).apply();
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    private int readLastResponse() {
        String stored = preferences.getString(KEY_LAST_RESPONSE, null);
        if (stored == null) {
            return RETRY;
        }
        try {
            return Integer.parseInt(obfuscator.unobfuscate(stored, KEY_LAST_RESPONSE));
        } catch (ValidationException | NumberFormatException e) {
            return RETRY;
        }
    }
}
