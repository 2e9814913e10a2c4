/*
 * Password lock over three areas of the configuration, kept as one instance that create makes once
 * and getInstance returns afterwards. Hashing and storage come from PasswordConfig with SHA-256,
 * under the lock password key. An area counts as locked only when a password hash is stored and
 * the area's own flag is true. That flag is read from preferences, with a resource value as the
 * default.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import com.milerio.android.bluescanner.full.R;

import app.PasswordConfig;
import app.scanner.settings.BluescannerPreferences;

/**
 * Password protected lock of the configuration.
 * A setting counts as locked only while a password is set.
 */
public class LockConfig extends PasswordConfig {

  public static LockConfig instance;

  public static LockConfig create(Context pContext) {
    if (pContext != null) { pContext = pContext.getApplicationContext(); }
    // The context is normalized before the check; a second create throws, so code that calls
    // create must run only once per process.
    if (instance != null) { throw new IllegalStateException("Internal Error: LockConfig instance created more than once!"); }

    instance = new LockConfig(pContext);
    return instance;
  }

  public static LockConfig getInstance() {
    if (instance == null) { throw new NullPointerException("Internal Error: LockConfig instance must be created before use!"); }
    return instance;
  }

  public LockConfig(Context pContext) {
    super(pContext, PasswordConfig.HashAlgorithm.SHA256);
    // Points the inherited password storage at the lock password preference key.
    this.passwordKey = BluescannerPreferences.LOCK_CONFIG_PASSWORD_KEY;
  }

  public boolean isSettingsLocked() {
    final boolean defaultValue =
            this.preferences.context.getResources().getBoolean(R.bool.bluescanner_preferences_LOCK_CONFIG_SETTINGS);
    // With no password set this is false, even when the settings flag is true.
    return this.isLocked() && this.preferences.getBoolean(BluescannerPreferences.LOCK_CONFIG_SETTINGS_KEY, defaultValue);
  }

  public boolean isFormSelectionLocked() {
    final boolean defaultValue =
            this.preferences.context.getResources().getBoolean(R.bool.bluescanner_preferences_LOCK_CONFIG_FORM_SELECTION);
    return this.isLocked() && this.preferences.getBoolean(BluescannerPreferences.LOCK_CONFIG_FORM_SELECTION_KEY, defaultValue);
  }

  public boolean isConnectionLocked() {
    final boolean defaultValue =
            this.preferences.context.getResources().getBoolean(R.bool.bluescanner_preferences_LOCK_CONFIG_CONNECTIONS);
    return this.isLocked() && this.preferences.getBoolean(BluescannerPreferences.LOCK_CONFIG_CONNECTIONS_KEY, defaultValue);
  }

  /**
   * Any non-empty stored hash counts as a password, so clearing the hash unlocks every area at
   * once.
   */
  public boolean isLocked() {
    return !TextUtils.isEmpty(this.getPasswordHash());
  }
}
