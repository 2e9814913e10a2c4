/*
 * Keeps a password only as a Base64-encoded digest in the preferences under passwordKey.
 * setPassword hashes and stores it, clearPassword stores an empty string, and checkPassword hashes
 * the candidate and compares it with the stored text. The subclass must assign passwordKey before
 * any of these calls, because every method reads and writes under it.
 */
package app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.preferences.ResourcePreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A password kept in the preferences as a hash under {@link #passwordKey}; a password is checked
 * by comparing hashes.
 */
public class PasswordConfig {

    public enum HashAlgorithm {
        SHA256("SHA-256");

        public final String algorithm;

        HashAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    public final ResourcePreferences preferences;
    public final HashAlgorithm hashAlgorithm;
    /** The preference key of the password hash; subclasses set it. */
    public String passwordKey;

    public PasswordConfig(Context context, HashAlgorithm hashAlgorithm) {
        this.preferences = new ResourcePreferences(context, true);
        this.hashAlgorithm = hashAlgorithm;
    }

    /** The stored hash, empty when no password is set. */
    public String getPasswordHash() {
        return preferences.getString(passwordKey, "");
    }

    public void setPassword(String password) {
        preferences.putString(passwordKey, hash(password));
    }

    public void clearPassword() {
        preferences.putString(passwordKey, "");
    }

    /** True when a password is set and the given one matches it. */
    public boolean checkPassword(String password) {
        String stored = getPasswordHash();
        // An empty stored hash fails every check. A null candidate is rejected before hash is
        // called, since hash would throw NullPointerException on getBytes.
        return !TextUtils.isEmpty(stored) && password != null && stored.equals(hash(password));
    }

    public String hash(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm.algorithm);
            // With SHA-256 the digest is 32 bytes, which NO_WRAP encodes as 44 characters with no
            // trailing line break.
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
