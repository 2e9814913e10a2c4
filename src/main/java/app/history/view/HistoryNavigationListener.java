package app.history.view;

import app.wizard.base.BaseStateHolder;
import app.history.store.Exporter;

import java.io.File;

/** A listener interface to change this fragment's parent activity's current visible view. */
public interface HistoryNavigationListener extends BaseStateHolder {

    //================================================================================
    // Members
    //================================================================================

    /**
     * Returns this view's current state.
     *
     * @return Current state.
     */
    HistoryState getHistoryController();

    /** Exports the given items in the given format to the given file. */
    void exportItems(long[] selectedItemIds, Exporter.ExportFormat exportFormat, File exportFile, int dstTab);
}
