/*
 * Keeps DataRecords in memory keyed by row id, with all access synchronized on the cache, and
 * returns them as a list sorted by scan time or sent time.
 */
package app.history.store;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.util.LongSparseArray;

public class RecordCache {
    public enum SortOrder {
        ScanTime,
        SentTime
    }

    //=========================================================================

    /**
     * The actual cache
     */
    public LongSparseArray<DataRecord> records = new LongSparseArray<>(10);

    /**
     * Add a record to cache
     *
     * @param record DataRecord
     * @return boolean
     */
    synchronized public boolean add(DataRecord record) {
        // The first record stored for a row id wins. Adding another with the same id leaves the
        // cache unchanged and returns false.
        Long rowId = record.getRowId();
        boolean result = (records.indexOfKey(rowId) < 0);
        if (result) {
            records.put(rowId, record);
        }
        return result;
    }

    /**
     * Add multiple records to cache
     *
     * @param items List<DataRecord>
     */
    synchronized public void addAll(List<DataRecord> items) {
        // Duplicates within the list, or ones already in the cache, are skipped one at a time, and
        // the result of each add is discarded.
        for (DataRecord record : items) {
            add(record);
        }
    }

    /**
     * Remove a record from cache
     *
     * @param rowId long
     * @return boolean
     */
    synchronized public boolean remove(long rowId) {
        // Returns true only if the id was present and has now been removed.
        boolean result = (records.indexOfKey(rowId) >= 0);
        if (result) {
            records.remove(rowId);
        }
        return result;
    }

    /**
     * Retrieve cache size
     *
     * @return Int
     */
    synchronized public int size() {
        return records.size();
    }

    /**
     * Retrieve cache contents in specified order
     *
     * @param order SortOrder
     * @return List<DataRecord>
     */
    synchronized public List<DataRecord> getSortedRecords(SortOrder order) {
        List<DataRecord> result = new ArrayList<>();
        // The sparse array yields values in ascending row-id order, and Collections.sort is
        // stable, so records with equal times stay ordered by row id.
        for (int i = 0; i < records.size(); i++) {
            DataRecord item = records.valueAt(i);
            result.add(item);
        }

        Comparator<DataRecord> comparator;
        switch (order) {
            case ScanTime:
                comparator = new DataRecord.ScanTimeComparator();
                break;
            case SentTime:
                comparator = new DataRecord.SentTimeComparator();
                break;
            // A null order fails at the switch with a NullPointerException before reaching this
            // branch.
            default:
                throw new InvalidParameterException(String.format("Internal Error: No branch for order type %s", order));
        }
        Collections.sort(result, comparator);

        return result;
    }

    @Override
    synchronized public String toString() {
        return records.toString();
    }
}
