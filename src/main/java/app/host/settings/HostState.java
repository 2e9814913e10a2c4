package app.host.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.AppUtils;
import app.config.AppConfig;
import app.host.settings.ServerOptionList.ServerType;
import app.log.Logger;

import com.milerio.android.bluescanner.preference.host.HostActivity;

/**
 * Internal class state holder class.
 *
 * @see HostActivity
 */
public class HostState implements Parcelable
{
    // FIELDS

    /** Field name used to serialize this state into a {@link Bundle Bundle}. */
    private static final String FIELD_STATE = "FIELD_STATE";

    /** Available server options */
    public ServerOptionList options;

    /** Application settings holder */
    public final AppConfig settings;

    // reads the host activity's logger; the value is not used
    static
    {
        // The class load makes sure HostActivity is initialized first; the logger itself is not
        // kept.
        final Logger log = HostActivity.LOG;
    }

    /** Context used to load messages. */
    public Context context;

    /** Selected server type. */
    public ServerType type;

    /** Host name (entered by the user if type is {@code CUSTOM}). */
    public String host;

    /** Host port (entered by the user if type is {@code CUSTOM}). */
    public int port;

    /** The associated error message, or {@code null} if no error occurred */
    public String error;

    // CREATE OPERATION

    public HostState() {
        // Each state builds its own option list from the current settings, and it is not written
        // to the parcel.
        options = new ServerOptionList();

        settings = AppConfig.getInstance();

        type = ServerType.INVALID;
        host = null;
        // -1 marks no port, which the validity checks reject.
        port = -1;
        error = null;
    }

    private HostState(Parcel in)
    {
        // Fields that are not parcelled, options, settings and context, come from the default
        // constructor; context stays null.
        this();

        // Must read in the same order writeToParcel writes: type, host, port, error.
        type = AppUtils.readEnum(in, ServerType.class);
        host = in.readString();
        port = in.readInt();
        error = in.readString();
    }

    // CREATOR

    public static final Parcelable.Creator<HostState> CREATOR
            = new Parcelable.Creator<HostState>() {
        @Override
        public HostState createFromParcel(Parcel in) {
            return new HostState(in);
        }

        @Override
        public HostState[] newArray(int size) {
            return new HostState[size];
        }
    };

    // SERIALIZATION
    public static HostState fromBundle(Bundle bundle) {
        // The result is null if the bundle has no state saved under FIELD_STATE.
        Parcelable parcelable = bundle.getParcelable(FIELD_STATE);
        return (HostState)parcelable;
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putParcelable(FIELD_STATE, this);
    }

    // Internals

    public final AppConfig getSettings() { return this.settings; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Applies the option's preset host and port only when the option has a host, so CUSTOM keeps
     * what the user entered.
     */
    public void setType(ServerType type) {
        this.type = type;

        final ServerOption option = options.findOption(this.type);
        if (option != null && option.host != null)
        {
            host = option.host;
            port = option.port;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        AppUtils.writeEnum(dest, type);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeString(error);
    }
}
