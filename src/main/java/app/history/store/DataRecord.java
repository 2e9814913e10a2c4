/*
 * Holds one stored scan (its row id, payload, summary, scan, sent and received times, and
 * response) and moves it between components as a Parcelable. Accessors are synchronized on the
 * instance. getStatus works out a delivery state from the two timestamps instead of storing it.
 * The static comparators order records by scan or sent time, and RecordCache uses them to sort.
 */
package app.history.store;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Locale;

import app.common.AppUtils;
import scan.manager.ParcelDataValue;

public class DataRecord implements Parcelable {
    /**
     * This value is not stored; getStatus computes it from sentTime and receivedTime.
     */
    public enum DeliveryStatus {
        PENDING,
        TRANSMITTED,
        RESPONSE;
    }

    public enum ResponseType {
        INVALID,
        INFO,
        ERROR;
    }

    public static class ScanTimeComparator implements Comparator<DataRecord> {
        @Override
        public int compare(DataRecord lhs, DataRecord rhs) {
            return DataRecord.compareByScanTime(lhs, rhs);
        }
    }

    public static class SentTimeComparator implements Comparator<DataRecord> {
        @Override
        public int compare(DataRecord lhs, DataRecord rhs) {
            return DataRecord.compareBySentTime(lhs, rhs);
        }
    }

    /**
     * Compares explicitly instead of subtracting, so large long timestamps cannot overflow an int
     * result. Equal times give 0, which leaves ties to the stable order of Collections.sort.
     */
    public static int compareByScanTime(DataRecord lhs, DataRecord rhs) {
        long lhsTimestamp = lhs.getScanTime();
        long rhsTimestamp = rhs.getScanTime();
        return (lhsTimestamp < rhsTimestamp) ? -1 : (lhsTimestamp == rhsTimestamp ? 0 : 1);
    }

    public static int compareBySentTime(DataRecord lhs, DataRecord rhs) {
        long lhsTimestamp = lhs.getSentTime();
        long rhsTimestamp = rhs.getSentTime();
        return (lhsTimestamp < rhsTimestamp) ? -1 : (lhsTimestamp == rhsTimestamp ? 0 : 1);
    }

    //==========================================================================

    /**
     * Creator used for parcelable
     */
    public static final Creator<DataRecord> CREATOR = new Creator<DataRecord>() {
        @Override
        public DataRecord createFromParcel(Parcel source) {
            final DataRecord result = new DataRecord();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public DataRecord[] newArray(int size) {
            return new DataRecord[size];
        }
    };

    //==========================================================================

    public long rowId = -1;
    /**
     * Starts as an empty value so getPayload is non-null on a new record; readFromParcel replaces
     * it with whatever the parcel holds.
     */
    public ParcelDataValue payload = new ParcelDataValue();
    public String summary = null;
    /**
     * The three times are longs that toString formats as epoch milliseconds; 0 is the default for
     * each of them.
     */
    public long scanTime = 0;
    public long sentTime = 0;
    public long receivedTime = 0;
    public String response = null;
    public ResponseType status = ResponseType.INVALID;

    /**
     * Public constructor.
     */
    public DataRecord() {
    }

    public DataRecord(long rowId) {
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
        result += String.format(Locale.getDefault(), "DATA = %s\n", getPayload().value);
        result += String.format(Locale.getDefault(), "CHARSET = %s\n", getPayload().getCharset());
        // The %1$t conversions read the long as milliseconds since the epoch and format it in the
        // default time zone, and %tN prints nine fractional digits. For example, in UTC a scanTime
        // of 1500 prints 1970-01-01 00:00:01.500000000.
        result += String.format(Locale.getDefault(), "TIMESTAMP_SCAN = %1$tF %1$tH:%1$tM:%1$tS.%1$tN\n", scanTime);
        result += String.format(Locale.getDefault(), "TIMESTAMP_SENT = %1$tF %1$tH:%1$tM:%1$tS.%1$tN\n", sentTime);
        result += String.format(Locale.getDefault(), "TIMESTAMP_RECEIVED = %1$tF %1$tH:%1$tM:%1$tS.%1$tN\n", receivedTime);
        result += String.format(Locale.getDefault(), "RESPONSE = %s\n", response);
        result += String.format(Locale.getDefault(), "RESPONSE_TYPE = %s\n", status);

        return result;
    }

    @Override
    synchronized public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the parcel format. readFromParcel must read the same fields in
        // the same order, so a field added to one method must be added to the other at the same
        // position.
        dest.writeLong(rowId);
        dest.writeParcelable(payload, flags);
        dest.writeString(summary);
        dest.writeLong(scanTime);
        dest.writeLong(sentTime);
        dest.writeLong(receivedTime);
        dest.writeString(response);
        // The enum is written with the AppUtils writeEnum/readEnum pair, so both ends have to use
        // that pair.
        AppUtils.writeEnum(dest, status);
    }

    synchronized public final void readFromParcel(Parcel source) {
        rowId = source.readLong();
        // The payload's class loader is passed so the nested Parcelable can be created when
        // unparcelling.
        payload = source.readParcelable(ParcelDataValue.class.getClassLoader());
        summary = source.readString();
        scanTime = source.readLong();
        sentTime = source.readLong();
        receivedTime = source.readLong();
        response = source.readString();
        status = AppUtils.readEnum(source, ResponseType.class);
    }

    //==========================================================================

    synchronized public long getRowId() {
        return rowId;
    }

    synchronized public ParcelDataValue getPayload() {
        return payload;
    }

    synchronized public String getSummary() {
        return summary;
    }

    /**
     * The result is PENDING unless sentTime passes the isPositive check. Once that passes,
     * receivedTime passing the same check gives RESPONSE, and otherwise TRANSMITTED. receivedTime
     * is only checked after the sent check, so a received time on an unsent record still reads
     * PENDING.
     */
    synchronized public DeliveryStatus getStatus() {
        return app.core.main.config.AppUtils.isPositive(sentTime) ? app.core.main.config.AppUtils.isPositive(receivedTime) ?
                DeliveryStatus.RESPONSE : DeliveryStatus.TRANSMITTED : DeliveryStatus.PENDING;
    }

    synchronized public String getResponse() {
        return response;
    }

    synchronized public long getScanTime() {
        return scanTime;
    }

    synchronized public long getSentTime() {
        return sentTime;
    }

    synchronized public long getReceivedTime() {
        return receivedTime;
    }

    //==========================================================================

    synchronized public void setPayload(ParcelDataValue payload) {
        this.payload = payload;
    }

    synchronized public void setSummary(String summary) {
        this.summary = summary;
    }

    synchronized public void setResponse(String response) {
        this.response = response;
    }

    synchronized public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    synchronized public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    synchronized public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

}
