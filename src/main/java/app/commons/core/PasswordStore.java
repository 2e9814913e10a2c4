/*
 * Binds PasswordConfig to the fixed key COMMONS_SETTINGS_PASSWORD with SHA-256; of returns a new
 * store on every call.
 */
package app.commons.core;

import android.content.Context;

import app.PasswordConfig;

/**
 * The settings password: kept like the lock password, as a Base64 encoded hash in the preferences.
 */
public class PasswordStore extends PasswordConfig {

    public static final String PASSWORD_KEY = "COMMONS_SETTINGS_PASSWORD";

    public enum Encoding {
        BASE64
    }

    public PasswordStore(Context context) {
        super(context, HashAlgorithm.SHA256);
        // The base constructor leaves passwordKey unset, so it is assigned here before any use.
        this.passwordKey = PASSWORD_KEY;
    }

    public static PasswordStore of(Context context, Encoding encoding) {
        return new PasswordStore(context);
    }
}
