/*
 * Holds one event-log row (timestamp, action, linked scan id, scanner identity, data with its
 * charset and summary, response and info) and passes it between components as a Parcelable. All
 * fields are public and the setters are synchronized. toString gives a multi-line dump of every
 * field.
 */
package app.history.store;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class LogRecord implements Parcelable {
    /**
     * Creator used for parcelable
     */
    public static final Creator<LogRecord> CREATOR = new Parcelable.Creator<LogRecord>() {
        @Override
        public LogRecord createFromParcel(Parcel source) {
            // CREATOR builds an empty record and fills it through readFromParcel, so the read
            // order there defines what the parcel must contain.
            final LogRecord result = new LogRecord();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public LogRecord[] newArray(int size) {
            return new LogRecord[size];
        }
    };

    //==========================================================================

    public long rowId = -1;
    /**
     * Unset values have these defaults: -1 for the row and scan ids, 0 for the timestamp, and null
     * for the strings. The constructor that takes a row id only sets rowId.
     */
    public long timestamp = 0;
    public String action = null;
    /**
     * In the SCAN log rows that RecordManager inserts, this column holds the scan's T_DATA row id.
     */
    public long scanId = -1;
    public String scannerId = null;
    public String scannerType = null;
    public String data = null;
    public String dataCharset = null;
    public String dataSummary = null;
    public String response = null;
    public String info = null;

    /**
     * Public constructor.
     */
    public LogRecord() {
    }

    public LogRecord(long rowId) {
        this();

        this.rowId = rowId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    synchronized public String toString() {
        String result = "";

        result += String.format(Locale.getDefault(), "_ID = %d\n", rowId);
        // The long timestamp is formatted as epoch milliseconds in the default time zone, and %tN
        // gives nine fractional digits.
        result += String.format(Locale.getDefault(), "TIMESTAMP_LOG = %1$tF %1$tH:%1$tM:%1$tS.%1$tN\n", timestamp);
        result += String.format(Locale.getDefault(), "ACTION = %s\n", action);
        // Prints -1 when no scan is linked.
        result += String.format(Locale.getDefault(), "SCAN_ID = %d\n", scanId);
        result += String.format(Locale.getDefault(), "SCANNER_ID = %s\n", scannerId);
        result += String.format(Locale.getDefault(), "SCANNER_TYPE = %s\n", scannerType);
        result += String.format(Locale.getDefault(), "DATA = %s\n", data);
        result += String.format(Locale.getDefault(), "DATA_CHARSET = %s\n", dataCharset);
        result += String.format(Locale.getDefault(), "DATA_SUMMARY = %s\n", dataSummary);
        result += String.format(Locale.getDefault(), "RESPONSE = %s\n", response);
        result += String.format(Locale.getDefault(), "INFO = %s\n", info);

        return result;
    }

    @Override
    synchronized public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel field for field. Strings may be null, because
        // Parcel.writeString accepts null and readString returns it.
        dest.writeLong(rowId);
        dest.writeLong(timestamp);
        dest.writeString(action);
        dest.writeLong(scanId);
        dest.writeString(scannerId);
        dest.writeString(scannerType);
        dest.writeString(data);
        dest.writeString(dataCharset);
        dest.writeString(dataSummary);
        dest.writeString(response);
        dest.writeString(info);
    }

    synchronized public final void readFromParcel(Parcel source) {
        // Reads fields in exactly the order writeToParcel wrote them; a mismatch would shift every
        // later field.
        rowId = source.readLong();
        timestamp = source.readLong();
        action = source.readString();
        scanId = source.readLong();
        scannerId = source.readString();
        scannerType = source.readString();
        data = source.readString();
        dataCharset = source.readString();
        dataSummary = source.readString();
        response = source.readString();
        info = source.readString();
    }

    //==========================================================================

    synchronized public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    synchronized public void setAction(String action) {
        this.action = action;
    }

    synchronized public void setScanId(long scanId) {
        this.scanId = scanId;
    }

    synchronized public void setData(String data) {
        this.data = data;
    }

    synchronized public void setDataCharset(String dataCharset) {
        this.dataCharset = dataCharset;
    }

    synchronized public void setDataSummary(String dataSummary) {
        this.dataSummary = dataSummary;
    }

    synchronized public void setResponse(String response) {
        this.response = response;
    }

    synchronized public void setScannerId(String scannerId) {
        this.scannerId = scannerId;
    }

    synchronized public void setScannerType(String scannerType) {
        this.scannerType = scannerType;
    }

    synchronized public void setInfo(String info) {
        this.info = info;
    }
}
