/*
 * Holds the connection choices that the wizard pages fill in, and carries them between pages as a
 * Parcelable stored in a Bundle. The Context constructor sets defaults, some of them read from app
 * resources. create adds an Office add-in preset, which also takes host and port from the shared
 * AppConfig session and changes that session. writeToParcel and the Parcel constructor must handle
 * the fields in the same order and with the same widths. saveTo and fromBundle share one Bundle
 * key.
 */
package app.wizard.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.config.AppConfig;
import c.d.a.f.editor.ScanActionEditor;
import app.common.AppUtils;

import com.milerio.android.bluescanner.full.R;

/**
 * Connection settings collected by the wizard pages; parcelable so they can be kept in a Bundle.
 */
public class ConnectionSettings implements Parcelable {

    /**
     * Bundle key used by both saveTo and fromBundle. Settings saved under an older key are not
     * found after a rename.
     */
    private static final String FIELD_STATE = "FIELD_STATE";

    public enum Origin {
        NOT_INIT, LOCAL, PC
    }

    public enum ConnectionType {
        NONE, BLUETOOTH, TCP, WEB_SOCKETS, OFFICE_ADDIN
    }

    public enum ConnectionState {
        NOT_INIT, NOT_AVAILABLE, CLOSED, PREPARE_CONNECTION, CONNECTING, CONNECTED, DATA_SENT, DATA_RECEIVED, CLOSING, DISPOSED, ERROR
    }

    //region fields
    public Origin origin;
    public ConnectionType connectionType;
    public boolean serverMode;
    public String hostName;
    public int port;
    public boolean scanEnabled;
    public boolean useSsl;
    public boolean useCustomKeystore;
    public String keystoreLocation;
    public String address;
    public ConnectionState state;
    public String message;
    public boolean autoConnect;
    public String statusText;
    //endregion fields

    public ConnectionSettings(Context context) {
        // Defaults: no origin or type is chosen, server mode is on and SSL is off. Host name, port
        // and keystore path come from app resources, so the Context must be non-null.
        origin = Origin.NOT_INIT;
        connectionType = ConnectionType.NONE;
        serverMode = true;
        hostName = context.getString(R.string.bluescanner_preferences_HOST_NAME);
        port = context.getResources().getInteger(R.integer.bluescanner_preferences_TCP_PORT);
        scanEnabled = false;
        useSsl = false;
        useCustomKeystore = false;
        keystoreLocation = context.getString(R.string.bluescanner_preferences_CUSTOM_KEYSTORE_LOCATION);
        address = "";
        state = ConnectionState.NOT_INIT;
        message = "";
        autoConnect = false;
        statusText = "";
    }

    /**
     * Builds the defaults for every mode. For OFFICE it then switches to a client-side Office
     * add-in connection over SSL with the default keystore, taking host name and port from the
     * current session. It also sets that session active and not silent, so in OFFICE mode the call
     * changes shared state and not only the returned object.
     */
    public static ConnectionSettings create(Context context, AppConfig.AppMode mode) {
        ConnectionSettings result;

        // the office mode presets an Office add-in connection
        if (mode != AppConfig.AppMode.OFFICE) {
            result = new ConnectionSettings(context);
        } else {
            result = new ConnectionSettings(context);
            result.connectionType = ConnectionType.OFFICE_ADDIN;
            result.origin = Origin.PC;
            result.setUseSsl(true);
            result.setUseCustomKeystore(false);
            result.setServerMode(false);
            ScanActionEditor session = AppConfig.getInstance().getSession();
            result.setHostName(session.getText());
            result.setPort(session.getValue());
            session.setActive(true);
            session.setSilent(false);
        }
        return result;
    }

    public Origin getOrigin() {
        return origin;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public void setUseCustomKeystore(boolean useCustomKeystore) {
        this.useCustomKeystore = useCustomKeystore;
    }

    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Accepts 1 to 65535 inclusive. For example 8080 gives true, while 0, negatives and 70000 give
     * false.
     */
    public static boolean isValidPort(int port) {
        return port >= 1 && port <= 65535;
    }

    //region parcelization
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor. serverMode and
        // scanEnabled go as bytes, while useSsl, useCustomKeystore and autoConnect go as ints.
        // Each read must use the matching width, or every later field is misread.
        AppUtils.writeEnum(dest, origin);
        AppUtils.writeEnum(dest, connectionType);
        dest.writeByte((byte) (serverMode ? 1 : 0));
        dest.writeString(hostName);
        dest.writeInt(port);
        dest.writeByte((byte) (scanEnabled ? 1 : 0));
        dest.writeInt(useSsl ? 1 : 0);
        dest.writeInt(useCustomKeystore ? 1 : 0);
        dest.writeString(keystoreLocation);
        dest.writeString(address);
        AppUtils.writeEnum(dest, state);
        dest.writeString(message);
        dest.writeInt(autoConnect ? 1 : 0);
        dest.writeString(statusText);
    }

    /**
     * Parcelable requires this static field. Bundle.getParcelable uses it to rebuild instances
     * through the Parcel constructor.
     */
    public static final Creator<ConnectionSettings> CREATOR = new Creator() {
        @Override
        public ConnectionSettings createFromParcel(Parcel in) {
            return new ConnectionSettings(in);
        }

        @Override
        public ConnectionSettings[] newArray(int size) {
            return new ConnectionSettings[size];
        }
    };

    /**
     * Reads the fields strictly in writeToParcel's order. A stored 0 becomes false and any other
     * value becomes true.
     */
    public ConnectionSettings(Parcel in) {
        this.origin = AppUtils.readEnum(in, Origin.class);
        this.connectionType = AppUtils.readEnum(in, ConnectionType.class);
        this.serverMode = in.readByte() != 0;
        this.hostName = in.readString();
        this.port = in.readInt();
        this.scanEnabled = in.readByte() != 0;
        this.useSsl = in.readInt() != 0;
        this.useCustomKeystore = in.readInt() != 0;
        this.keystoreLocation = in.readString();
        this.address = in.readString();
        this.state = AppUtils.readEnum(in, ConnectionState.class);
        this.message = in.readString();
        this.autoConnect = in.readInt() != 0;
        this.statusText = in.readString();
    }
    //endregion parcelization

    public void saveTo(Bundle arguments) {
        // Pairs with fromBundle. A second call replaces the earlier entry under the same key.
        arguments.putParcelable(FIELD_STATE, this);
    }

    public static ConnectionSettings fromBundle(Bundle arguments) {
        // Returns null when saveTo was never called on this Bundle, because getParcelable gives
        // null for a missing key.
        return arguments.getParcelable(FIELD_STATE);
    }
}
