package app.stdio.platform;

import android.os.Parcel;
import android.os.Parcelable;

import device.connection.ConnectionState;
import device.error.ApiException;
import device.error.InvalidHandleException;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Stdio Processing Response data carrier.
 */
public class Response implements Parcelable
{
    /**
     * Indicate type of response contained in result.
     */
    public enum ResponseType
    {
        /** response contains an Error code */
        ERROR,

        /** response contains void result */
        VOID,

        /** response contains an integer result */
        INT,

        /** response contains an boolean result */
        BOOLEAN,

        /** response contains a string */
        STRING,

        /** response contains a list of strings */
        STRINGLIST,

        /** response contains an adapter state */
        ADAPTERSTATE,

        /** response contains a device  state */
        DEVICESTATE,

        /** response contains a device settings */
        DEVICESETTINGS,

        /** response contains a byte array */
        BYTES    
    }

    /**
     * @see android.os.Parcelable#CREATOR
     */
    public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>()
    {
        public Response createFromParcel(Parcel in)
        {
            return new Response(in);
        }

        public Response[] newArray(int size)
        {
            return new Response[size];
        }
    };

    // Response Type Indicator
    public ResponseType type;

    // Conditional Fields

    /** integer generic result As state enumration base-0 ordinal */
    public int value;

    /** String a result */
    public String text;

    /** The list of string result */
    public List<String> list;
    
    /** Byte array for binary transfer */
    public byte[] bytes;

    /**
     * @return the result value if it is an Integer, or throws otherwise.
     */
    public int getInt()
    {
        // Type is checked rather than converted, so a DEVICESTATE or BOOLEAN value is refused
        // here.
        if (this.type != ResponseType.INT)
            throw new NoSuchElementException(String.format("result type is %s", this.type));
        return this.value;
    }

    /**
     * @return the result value if it is a byte array, or throws otherwise.
     */
    public byte[] getBytes()
    {
        if (this.type != ResponseType.BYTES)
            throw new NoSuchElementException(String.format("result type is %s", this.type));
        return this.bytes;
    }

    /**
     * @return the returned Error type, if the result is an Error, otherwise <tt>OK</tt>.
     */
    public ApiException.ApiStatus getError()
    {
        ApiException.ApiStatus status;
        if (this.type == ResponseType.ERROR)
        {
            // The value is trusted as an ApiStatus ordinal; an out-of-range value throws.
            status = ApiException.ApiStatus.values()[this.value];
        }
        else
        {
            status = ApiException.ApiStatus.OK;
        }
        return status;
    }

    /**
     * Constructor for void results
     */
    public Response()
    {
        super();
        // make sure fields are well formed
        this.type = ResponseType.VOID;
    }

    /**
     * Constructor for integer results
     * 
     * @param value integer value
     */
    public Response(int value)
    {
        super();
        // make sure fields are well formed
        this.type = ResponseType.INT;
        this.value = value;
    }

    /**
     * Constructor for bytes results
     * 
     * @param bytes byte array
     */
    public Response(byte[] bytes)
    {
        super();
        // make sure fields are well formed
        this.type = ResponseType.BYTES;
        // A null array is recorded with length 0 while bytes stays null.
        this.value = (bytes != null) ? bytes.length : 0;
        this.bytes = bytes;
    }

    /**
     * Constructor for State results
     * 
     * @param state the device state
     */
    public Response(ConnectionState state)
    {
        super();
        // make sure fields are well formed
        this.type = ResponseType.DEVICESTATE;
        // Only the ordinal travels; a null state throws here.
        this.value = state.ordinal();
    }

    /**
     * Constructor for Error results from API Errors
     * 
     * @param error the API error
     */
    public Response(ApiException error)
    {
        super();
        this.type = ResponseType.ERROR;
        this.value = error.status.ordinal();
    }

    /**
     * Constructor for invalid ID Errors
     * 
     * @param iie the source invalid Id Exception error
     */
    public Response(InvalidHandleException iie)
    {
        super();
        this.type = ResponseType.ERROR;
        // The handle exception's own details are dropped; only the status reaches the receiver.
        this.value = ApiException.ApiStatus.INVALID_HANDLE.ordinal();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The type ordinal goes first, because the reader needs it to know which fields follow.
        dest.writeInt(this.type.ordinal());
        switch (this.type)
        {
            case ERROR:
                dest.writeInt(this.value);
                break;

            case INT:
            case BOOLEAN:
            case DEVICESTATE:
            case ADAPTERSTATE:
                dest.writeInt(this.value);
                break;

            case STRING:
            case DEVICESETTINGS:
                dest.writeString(this.text);
                break;

            case STRINGLIST:
                dest.writeStringList(this.list);
                break;
                
            case BYTES:
                dest.writeInt(this.value);
                dest.writeByteArray(this.bytes);
                break;

            case VOID:
            default:
                break;
        }

    }

    /**
     * Private constructor using Parcel.
     * 
     * @param from parcel origin.
     */
    private Response(Parcel from)
    {
        super();
        // Retrieve type
        ResponseType[] types = ResponseType.values();
        int ordinal = from.readInt();
        // An unknown ordinal is read as VOID and nothing more is consumed.
        this.type = (ordinal >= 0 && ordinal < types.length) ? types[ordinal] : ResponseType.VOID;
        // Conditional field retrieval.
        switch (this.type)
        {
            case ERROR:
                this.value = from.readInt();
                break;

            case INT:
            case BOOLEAN:
            case DEVICESTATE:
            case ADAPTERSTATE:
                this.value = from.readInt();
                break;

            case STRING:
            case DEVICESETTINGS:
                this.text = from.readString();
                break;

            case STRINGLIST:
                // The list field is still null at this point, so a new list is created from the
                // parcel contents.
                this.list = from.createStringArrayList();
                break;

            case BYTES:
                this.value = from.readInt();
                // The length is read separately from the array, which carries its own length, so
                // both must be written in this order.
                this.bytes = from.createByteArray();
                break;
                
            case VOID:
            default:
                break;
        }
    }
}
