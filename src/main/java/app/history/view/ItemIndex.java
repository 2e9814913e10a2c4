package app.history.view;

import androidx.collection.LongSparseArray;

import app.history.store.DataRecord;

import java.util.List;

/** An index of {@link DataRecord DataRecords} by row id for quick access. */
public class ItemIndex {

    //================================================================================
    // Fields
    //================================================================================

    // data
    public LongSparseArray<DataRecord> items;

    //================================================================================
    // Constructors
    //================================================================================

    /** Starts a new index. */
    public ItemIndex(List<DataRecord> items) {

        // params
        final int SIZE = 10;
        // Ten is only the starting capacity; the array grows as records are added. A record whose
        // row id repeats an earlier one replaces it, so the index holds the last record per id.
        this.items     = new LongSparseArray<>(SIZE);

        // index items
        for (DataRecord item : items) { this.items.put(item.getRowId(), item); }
    }
}
