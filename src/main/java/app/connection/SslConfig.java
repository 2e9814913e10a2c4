/*
 * SSL options for a connection: an on/off switch plus keystore type, file, password and alias.
 * loadSettings and saveSettings handle only the SSL_ENABLED flag unless isClient is true, in which
 * case the keystore switch and file are included too. The keystore type, password and alias are
 * not persisted here. buildKeyStoreSettings packs the four keystore fields into a DeviceInfo.
 */
package app.connection;

import app.stdio.PreferenceStore;
import com.obmeren.device.model.DeviceInfo;

public class SslConfig {
    public boolean sslEnabled;

    public boolean keystoreEnabled;

    public String keystoreType;
    public String keystoreFile;
    public String keystorePassword;
    public String keyAlias;

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public DeviceInfo buildKeyStoreSettings() {
        return new DeviceInfo(keystoreType, keystoreFile, keystorePassword, keyAlias);
    }

    public void setKeystoreFile(String keystoreFile) {
        // Null becomes an empty string, so the field stays non-null.
        this.keystoreFile = keystoreFile != null ? keystoreFile : "";
    }

    public void loadSettings(final PreferenceStore from, boolean isClient) {
        sslEnabled = from.getBoolean("SSL_ENABLED", false);
        if (isClient) {
            keystoreEnabled = from.getBoolean("SSL_KEYSTORE_ENABLED", false);
            // A missing file key falls back to the same path the no-argument constructor uses.
            keystoreFile = from.getString("SSL_KEYSTORE_FILE", "/sdcard/download/keystore.bks");
        }
    }

    public void saveSettings(final PreferenceStore to, boolean isClient) {
        to.putBoolean("SSL_ENABLED", sslEnabled);
        if (isClient) {
            to.putBoolean("SSL_KEYSTORE_ENABLED", keystoreEnabled);
            to.putString("SSL_KEYSTORE_FILE", keystoreFile);
        }
    }

    /**
     * Copies field by field; null strings in other become empty, while the two flags are copied as
     * they are.
     */
    public SslConfig(SslConfig other) {
        this.sslEnabled = other.sslEnabled;
        this.keystoreEnabled = other.keystoreEnabled;
        this.keystoreType = other.keystoreType != null ? other.keystoreType : "";
        setKeystoreFile(other.keystoreFile);
        this.keystorePassword = other.keystorePassword != null ? other.keystorePassword : "";
        this.keyAlias = other.keyAlias != null ? other.keyAlias : "";
    }

    public SslConfig() {
        sslEnabled = false;

        keystoreEnabled = false;
        keystoreType = "BKS";
        keystoreFile = "/sdcard/download/keystore.bks";
        keystorePassword = "mysecret";
        keyAlias = "";
    }
}
