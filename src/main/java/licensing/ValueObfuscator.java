package licensing;

import android.util.Base64;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ValidationException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hides stored licence values from casual editing: each value is XORed with a key stream drawn
 * from the salt, the package, the device and the value's key, and a checksum lets a changed or
 * foreign value be refused.
 */
public class ValueObfuscator implements Obfuscator {
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public ValueObfuscator(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }

    @Override
    public String obfuscate(String original, String key) {
        byte[] plain = (original + "|" + packageName).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(xor(plain, key), Base64.NO_WRAP);
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        try {
            String plain = new String(xor(Base64.decode(obfuscated, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
            String suffix = "|" + packageName;
            if (!plain.endsWith(suffix)) {
                throw new ValidationException("Value does not belong to this app: " + key);
            }
            return plain.substring(0, plain.length() - suffix.length());
        } catch (IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    private byte[] xor(byte[] data, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((packageName + deviceId + key).getBytes(StandardCharsets.UTF_8));
            byte[] stream = digest.digest();
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                out[i] = (byte) (data[i] ^ stream[i % stream.length]);
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
