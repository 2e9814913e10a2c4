/*
 * Carries a data source failure across a Parcel: the result code, the exception message, the
 * cause's message and the failed operation. An instance is built from a DataSourceException and
 * written with writeToParcel. CREATOR rebuilds it through the private Parcel constructor, which
 * must read the fields in the same order they were written. getStatus reads the result code back
 * as an adapter state when its category marks a status result.
 */
package app.stdio.platform;

import android.os.Parcel;
import android.os.Parcelable;

import device.error.DataSourceException;
import device.error.StatusException;
import app.stdio.provider.AdapterState;

/**
 * Data Source Status & Exception data carrier.
 */
public class ResultStatus implements Parcelable
{
    /**
     * @see android.os.Parcelable#CREATOR
     */
    public static final Parcelable.Creator<ResultStatus> CREATOR = new Parcelable.Creator<ResultStatus>()
    {
        public ResultStatus createFromParcel(Parcel in)
        {
            return new ResultStatus(in);
        }
        
        public ResultStatus[] newArray(int size)
        {
            return new ResultStatus[size];
        }
    };
    
    // Main Data
    public int resultCode;
    public String message;
    public String causeMessage;
    public DataSourceException.DataSourceOperation failure;
    
    /**
     * Constructor
     * 
     * @param exception the Datasource Exception
     */
    public ResultStatus(DataSourceException exception)
    {
        // The exception's flags are copied as they are, so both the category and the low byte stay
        // available to getStatus.
        this.resultCode = exception.flags;
        this.message = exception.getMessage();
        // Only the cause's message is kept, not the cause itself; it is null when there is no
        // cause.
        this.causeMessage = (exception.getCause() != null) ? exception.getCause().getMessage() : null;
        this.failure = exception.operation;
    }

    /**
     * @return the Adapter Status informations or <tt>null</tt> if the result category is not the status one.
     */
    public AdapterState getStatus()
    {
        // The result stays null unless the category matches. When it matches, the low eight bits
        // select the AdapterState by ordinal; for example, a code whose low byte is 2 gives the
        // third constant.
        AdapterState state = null;
        // 512 is the category of status results
        if (StatusException.extractCategory(this.resultCode) == 512)
            state = AdapterState.values()[this.resultCode & 0xff];
        
        return state;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.resultCode);
        dest.writeString(this.message);
        dest.writeString(this.causeMessage);
        // A null failure is written as -1 so that the reader can restore it as null.
        dest.writeInt((this.failure != null) ? this.failure.ordinal() : -1);
    }
    
    /**
     * Private constructor using Parcel.
     * 
     * @param from parcel origin.
     */
    private ResultStatus(Parcel from)
    {
        // The reads follow writeToParcel exactly: int, string, string, int.
        this.resultCode = from.readInt();
        this.message = from.readString();
        this.causeMessage = from.readString();
        int index = from.readInt();
        DataSourceException.DataSourceOperation[] operations = DataSourceException.DataSourceOperation.values();
        // Any index outside the enum range, including the -1 marker, comes back as null instead of
        // throwing.
        this.failure = (index >= 0 && index < operations.length) ? operations[index] : null;
    }
}
