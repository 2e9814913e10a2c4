/*
 * Builds the title and message for the confirmation dialog shown before history entries are
 * exported. The shared dialog base supplies the buttons and forwards the result. Both the item
 * count and the chosen export format come from the fragment's arguments.
 */
package app.history.view;

import android.content.Context;

import app.history.store.Exporter;

import com.milerio.android.bluescanner.full.R;

/** A fragment to display a confirmation dialog for exporting selected history entries. */
public class ExportDialogFragment extends HistoryDialogFragment {

    //================================================================================
    // Constructors
    //================================================================================

    /** Starts a new fragment to export history items. */
    public ExportDialogFragment() {
        super();
    }
    @Override
    public String getTitle(Context context) {

        return context.getString(R.string.fragment_history_view__dlgExportItems_title);
    }

    @Override
    public String getMessage(Context context) {

        // The caller must put a Serializable ExportFormat under "ARG_EXPORT_FORMAT" before the
        // dialog is created, because its toString is used directly below.
        final Exporter.ExportFormat FORMAT = (Exporter.ExportFormat)getArguments().getSerializable("ARG_EXPORT_FORMAT");
        // With an item count of 3 the selected-items message is chosen; with 0 the all-items
        // message is. The format's text fills the string's single format argument in both cases.
        return context.getString(
            (getItemCount() > 0) ?
            R.string.fragment_history_view__dlgExportSelectedItems_message :
            R.string.fragment_history_view__dlgExportAllItems_message,
            FORMAT.toString());
    }

}
