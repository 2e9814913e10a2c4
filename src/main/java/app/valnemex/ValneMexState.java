/*
 * Parcelable holder for the waiting dialog's timing: total duration and elapsed progress in
 * milliseconds, stored in a Bundle under one key. Only total and progress travel through the
 * parcel; startProgress records where a restored state resumed, so the dialog's timer runs only
 * for the remaining time.
 */
package app.valnemex;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.config.AppConfig;
import app.log.Logger;

import com.milerio.android.bluescanner.valnemex.ValneMexActivity;

public class ValneMexState implements Parcelable
{
    public static final Parcelable.Creator<ValneMexState> CREATOR = new Parcelable.Creator<ValneMexState>()
    {
        @Override
        public ValneMexState createFromParcel(Parcel src)
        {
            return new ValneMexState(src);
        }
        @Override
        public ValneMexState[] newArray(int size)
        {
            return new ValneMexState[size];
        }
    };


    private static final Logger log = ValneMexActivity.log;

    /**
     * The related model.
     */
    public AppConfig model = AppConfig.getInstance();

    // Total duration waiting for.
    public int total = 0;

    // Progress in milliseconds.
    public int progress = 0;

    // Progress restored from the parcel.
    public int startProgress;

    public ValneMexState()
    {
        // Empty
    }

    public static ValneMexState fromBundle(Bundle args)
    {
        return args.getParcelable("FIELD_STATE");
    }

    public void saveTo(Bundle args)
    {
        args.putParcelable("FIELD_STATE", this);
    }

    public AppConfig getModel()
    { return model; }

    /*
     * Interface 'Parcelable'
     */

    ValneMexState(Parcel src)
    {
        this();

        this.total = src.readInt();
        this.progress = src.readInt();

        // Example: a parcel with total 10000 and progress 4000 yields startProgress 4000, so the
        // dialog's timer covers the last 6000 ms; a state built with the no-argument constructor
        // keeps startProgress 0.
        this.startProgress = progress;
    }

    @Override
    public int describeContents()
    { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.total);
        dest.writeInt(this.progress);
    }

    public int getTickInterval()
    {
        // The dialog adds this step to progress on each timer tick and uses it as the tick period.
        return 100 ;
    }
}
