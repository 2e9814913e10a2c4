/*
 * Shows the stored scan history as a RecyclerView list and lets the user select records to open
 * details, delete, export as CSV or mark them for resending. Records are loaded in the background
 * by a LoaderManager loader, and onLoadFinished pushes them into the adapter, the window title and
 * the selection. The host activity must implement HistoryListener, whose HistoryState carries the
 * selected ids, the action-mode flag and any saved selection shared with the adapter, the
 * SelectionHelper and the contextual ActionMode. Menu actions open confirmation dialogs, and
 * onDialogResult runs the chosen operation on the ids that the SelectionHelper reports.
 */
package app.history.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppUtils;
import app.config.AppConfig;
import app.wizard.base.ActionModeListener;
import app.history.store.DataRecord;
import app.history.store.Exporter;
import app.history.store.HistoryStore;
import app.history.store.RecordManager;
import app.ui.setup.loader.AsyncListLoader;
import app.log.Logger;

import com.milerio.android.bluescanner.database.DBService;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.historyview.HistoryViewActivity;
import com.milerio.android.bluescanner.historyview.HistoryViewActivity_Detail;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment implements ActionModeListener, HistoryAdapter.ActionListener,
        HistoryAdapter.Navigator, SelectionHelper.SelectionCallback, LoaderManager.LoaderCallbacks<List<DataRecord>>, HistoryDialogFragment.DialogListener {

    /**
     * Reuses the activity's logger, so messages from this fragment and its activity go to one log.
     */
    public static final Logger LOG = HistoryViewActivity.LOG;

    public interface HistoryListener extends HistoryNavigationListener {
    }

    /**
     * Loader created by onCreateLoader; load() runs off the main thread and returns the full
     * result of getEntries, sorted on the scan timestamp column.
     */
    public static class HistoryLoader extends AsyncListLoader<DataRecord> {

        public RecordManager repository;

        public HistoryLoader(Context context, AppConfig settings) {
            super(context);

            // Each loader builds its own RecordManager over the database from the settings passed
            // in at construction.
            this.repository = new RecordManager(settings.getDatabase());
        }

        @Override
        public List<DataRecord> load() {
            HistoryStore.SortOrder order = new HistoryStore.SortOrder(HistoryStore.Column.TIMESTAMP_SCAN, false);
            return this.repository.dataDao.getEntries(-1, order);
        }
    }

    // ----------------------------------------------------------
    // Fields
    // ----------------------------------------------------------

    public HistoryListener listener = null;
    /**
     * Singleton configuration, read for the app mode and the loader's database.
     */
    public AppConfig settings = AppConfig.getInstance();
    public RecyclerView listView;
    public TextView emptyView;
    public HistoryAdapter adapter = null;
    /**
     * Checked by onItemChecked; while true, check events leave HistoryState.selectedIds unchanged.
     */
    public boolean inActionMode = false;

    /**
     * Index of the last loaded records, rebuilt on every load; openDetails looks records up in it
     * by row id, so it is null until the first load finishes.
     */
    public ItemIndex itemList = null;

    /**
     * Items of the options menu, bound in onCreateOptionsMenu with no ActionMode, so no title is
     * set for them.
     */
    public MenuItemHolder detailsMenu = new MenuItemHolder();
    /**
     * Items of the contextual action-mode menu, bound in onCreateActionMode together with the mode
     * whose title shows the selected count.
     */
    public MenuItemHolder actionMenu = new MenuItemHolder();

    /**
     * Fields stay null until bindMenuItems fills them, and updateMenuItems skips null items, so
     * menus can be updated before either menu exists.
     */
    public class MenuItemHolder {
        public ActionMode actionMode;
        public MenuItem detailsItem;
        public MenuItem deleteItem;
        public MenuItem exportItem;
        public MenuItem exportCsvItem;
        public MenuItem resendItem;
    }

    // ----------------------------------------------------------
    // Selection
    // ----------------------------------------------------------

    public SelectionHelper selectionManager = null;

    /**
     * Toggles the record's row id in the shared HistoryState.selectedIds: with id 17 absent, a
     * call for its position adds 17, and the next call removes it. Positions outside the adapter's
     * list, or a null list, are ignored. refreshList(false) then updates the menus without
     * reloading.
     */
    @Override
    public void onItemChecked(ActionMode mode, int position, long id, boolean checked) {
        if (inActionMode) {
            return;
        }
        List<DataRecord> items = adapter.items;
        DataRecord item = items != null && position >= 0 && position < items.size() ? adapter.items.get(position) : null;
        if (item == null) {
            return;
        }
        HistoryState state = listener.getHistoryController();
        Long scanId = item.getRowId();
        if (state.selectedIds.contains(scanId)) {
            state.selectedIds.remove(scanId);
        } else {
            state.selectedIds.add(scanId);
        }
        refreshList(false);
    }

    /**
     * Reads the keys of SelectionHelper.checkedIds, not HistoryState.selectedIds, so delete,
     * export and resend act on the helper's checks; with no map it returns an empty array.
     */
    public final long[] getSelectedIds() {
        androidx.collection.LongSparseArray<Integer> checkedPositions = selectionManager.checkedIds;
        if (checkedPositions == null) {
            return new long[0];
        }
        long[] ids = new long[checkedPositions.size()];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = checkedPositions.keyAt(index);
        }
        return ids;
    }

    /**
     * Clears both selection stores, the helper's checks and the state's ids, then refreshes the
     * menus; the listener must be attached, since its state is read.
     */
    public final void clearSelection() {
        selectionManager.clearSelection();
        HistoryState state = listener.getHistoryController();
        state.clearSelectedIds();
        refreshList(false);
    }

    /**
     * Both holders are updated because either the options menu or the action-mode menu may be
     * showing, and holders that were never bound are skipped item by item.
     */
    public final void updateMenus() {
        updateMenuItems(detailsMenu);
        updateMenuItems(actionMenu);
    }

    // ----------------------------------------------------------
    // Life-Cycle: create/inflate
    // ----------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the platform does not call onCreateOptionsMenu or onPrepareOptionsMenu for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_view__list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history_view, menu);
        // A null ActionMode marks this holder as the options menu, so updateMenuItems sets no
        // selection title on it.
        bindMenuItems(menu, detailsMenu, null);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so the list and empty-text ids must already be
        // in the activity's hierarchy when this runs.
        Activity activity = getActivity();

        // Ensure: Adapter initialized
        this.adapter = new HistoryAdapter(activity, this.settings.getAppMode());
        // The adapter reports item actions and long-press navigation back to this fragment.
        this.adapter.actionListener = this;
        this.adapter.navigator = this;

        // Ensure: ListView initialized
        this.listView = (RecyclerView) activity.findViewById(R.id.fragment_history_view__list_rvList);
        this.listView.setLayoutManager(new LinearLayoutManager(this.listView.getContext()));
        this.listView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        this.listView.setAdapter(this.adapter);

        // Ensure: Empty View initialized
        this.emptyView = (TextView) activity.findViewById(R.id.fragment_history_view__list_tvListEmpty);

        // Ensure: Selection Manager initialized and reports to this fragment
        this.selectionManager = new SelectionHelper(activity, adapter);
        // A wrapper is created only if the helper has none; the delegate is then set either way,
        // so action-mode and check callbacks reach this fragment.
        if (this.selectionManager.callbackWrapper == null) {
            this.selectionManager.callbackWrapper = this.selectionManager.new CallbackWrapper();
        }
        this.selectionManager.callbackWrapper.delegate = this;
        // Item clicks go to the SelectionHelper, which keeps the checked ids that getSelectedIds
        // reads.
        this.adapter.clickListener = selectionManager;

        // Trigger: loading list
        refreshList(true);

        // Update: Selection-State
        if (!listener.getHistoryController().actionMode) {

            // Clear selection after list is loaded and actionMode not running
            this.listView.post(new Runnable() {

                @Override
                public void run() {
                    // The runnable runs after the current frame, by which time the fragment may
                    // have been detached; a null listener means there is no state to clear.
                    if (listener != null) {
                        clearSelection();
                    }
                }
            });
        }
    }

    // ----------------------------------------------------------
    // Life-Cycle: lifetime
    // ----------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads attach the listener, so whichever one the platform calls sets
        // it; a second call only reassigns the same field.
        this.attachListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachListener(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that posted runnables and later callbacks see null and skip their work after
        // detach.
        this.listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the default saved state; selection survives through HistoryState's own
        // bundle methods.
        super.onSaveInstanceState(outState);
    }

    // ----------------------------------------------------------
    // Context Menu
    // ----------------------------------------------------------

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-evaluates enabled flags each time the menu is about to be shown.
        this.updateMenus();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuItemId = item.getItemId();
        // Each branch only opens a confirmation dialog, passing the helper's checked count as
        // ARG_ITEM_COUNT; the operation itself runs in onDialogResult, where export reads
        // ARG_EXPORT_FORMAT from the Bundle it receives.
        if (menuItemId == R.id.menu_history_view_itDelete) {
            int scanIdCount = selectionManager.checkedCount;
            DialogFragment dialog = new DeleteDialogFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_ITEM_COUNT", scanIdCount);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "delete_items");
        } else if (menuItemId == R.id.menu_history_view_export_itCSV) {
            int scanIdCount = selectionManager.checkedCount;
            DialogFragment dialog = new ExportDialogFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_ITEM_COUNT", scanIdCount);
            args.putSerializable("ARG_EXPORT_FORMAT", Exporter.ExportFormat.CSV);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "export_items");
        } else if (menuItemId == R.id.menu_history_view_itResend) {
            int scanIdCount = selectionManager.checkedCount;
            DialogFragment dialog = new ResendDialogFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_ITEM_COUNT", scanIdCount);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "resend_items");

        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // ----------------------------------------------------------
    // Action Bar Handler
    // ----------------------------------------------------------

    @Override
    public boolean handleBack() {
        // Returns true on every call.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Binds the contextual items with this mode so their title can show the count, and sets
        // HistoryState.actionMode so onActivityCreated does not clear the selection if the
        // fragment is recreated.
        mode.getMenuInflater().inflate(R.menu.menu_history_view_action, menu);
        bindMenuItems(menu, actionMenu, mode);
        listener.getHistoryController().actionMode = true;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs whenever the mode is invalidated, refreshing enabled flags and the selected-count
        // title.
        this.updateMenus();
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_history_view_itDetails) {
            long[] ids = getSelectedIds();
            // Details open only for exactly one id; any other count only logs. This matches
            // updateMenuItems, which enables details only when selectedIds holds one id.
            if (ids.length == 1) {
                openDetails(ids[0]);
            } else {
                LOG.info("+++ ASSERT - INTERNAL ERROR: multi selection for details should be forbidden!");
            }
            result = true;
        } else if (itemId == R.id.menu_history_view_itDelete) {
            int scanIdCount = selectionManager.checkedCount;
            DialogFragment dialog = new DeleteDialogFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_ITEM_COUNT", scanIdCount);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "delete_items");
            result = true;
        } else if (itemId == R.id.menu_history_view_export_itCSV) {
            int scanIdCount = selectionManager.checkedCount;
            DialogFragment dialog = new ExportDialogFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_ITEM_COUNT", scanIdCount);
            args.putSerializable("ARG_EXPORT_FORMAT", Exporter.ExportFormat.CSV);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "export_items");
            result = true;
        } else if (itemId == R.id.menu_history_view_itResend) {
            int scanIdCount = selectionManager.checkedCount;
            DialogFragment dialog = new ResendDialogFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_ITEM_COUNT", scanIdCount);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "resend_items");
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Can be called after detach; with no listener there is no HistoryState to clear, so the
        // method stops here.
        if (listener == null) {
            LOG.fine("ChooseActionFragment: Listener not initialized!");
            return;
        }

        // Update: Selection Model and references
        this.selectionManager.clearSelection();
        HistoryState state = listener.getHistoryController();
        state.clearSelectedIds();

        // Update: List
        refreshList(false);

        // Reset only after both selection stores are cleared, so the menu refresh above still runs
        // while the state flag is set.
        state.actionMode = false;

        // Posting the restart reloads the records from the database after the action-mode bar has
        // been torn down.
        this.listView.post(new Runnable() {

            @Override
            public void run() {
                refreshList(true);
            }
        });
    }

    // ----------------------------------------------------------
    // Loader Callbacks
    // ----------------------------------------------------------

    @Override
    public Loader<List<DataRecord>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, since this fragment starts only one kind of loader.
        return new HistoryLoader(this.getActivity(), this.settings);
    }

    @Override
    public void onLoadFinished(Loader<List<DataRecord>> loader, List<DataRecord> data) {
        // Results arriving before onActivityCreated has built the adapter are dropped.
        if (this.adapter == null) {
            return;
        }
        HistoryState state = listener.getHistoryController();
        Activity activity = getActivity();
        if (activity != null) {
            // The title is the history title followed by the sent/unsent summary in parentheses.
            String format = getString(R.string.menu_scan_view_itHistory_title) + " (%s)";

            int itemsCount = data.size();
            int sentCount = 0;
            // Statuses at or beyond TRANSMITTED in enum order count as sent; null records still
            // count toward itemsCount but never as sent.
            for (DataRecord record : data) {
                if (record != null) {
                    // Count: records that have been transmitted
                    boolean ok = record.getStatus().ordinal() >= DataRecord.DeliveryStatus.TRANSMITTED.ordinal();
                    if (ok) {
                        sentCount++;
                    }
                }
            }

            // Example: 7 of 10 sent picks the unsent text with (7, 10); 10 of 10 picks the sent
            // text with 10. An empty list gives 0 == 0, so it shows as all sent.
            boolean allSent = sentCount == itemsCount;
            String unsentString = allSent ? getString(R.string.fragment_scan_view__edit_tvTotalNotSent_shorttext_sent, itemsCount)
                    : getString(R.string.fragment_scan_view__edit_tvTotalNotSent_shorttext_unsent, sentCount, itemsCount);

            String message = String.format(format, unsentString);
            activity.setTitle(message);
        }
        // Update: Items
        this.itemList = new ItemIndex(data);
        // The whole list is replaced and the adapter redraws everything, so no item-level change
        // animations run.
        this.adapter.items = data;
        this.adapter.notifyDataSetChanged();

        // Update: Selection
        state.selectionManager = this.selectionManager;
        // savedSelectionState comes from HistoryState.fromBundle; it is applied after the first
        // load and then dropped, so later reloads keep the current checks.
        if (state.savedSelectionState != null) {
            selectionManager.restoreState(state.savedSelectionState);
            state.savedSelectionState = null;
        }

        // Update: List Empty State
        refreshList(false);
    }

    @Override
    public void onLoaderReset(Loader<List<DataRecord>> loader) {
        // An empty list replaces the old data, so the adapter never shows records from the reset
        // loader.
        if (adapter != null) {
            adapter.items = new LinkedList<>();
            this.adapter.notifyDataSetChanged();
        }
    }

    // ----------------------------------------------------------
    // Helper Methods
    // ----------------------------------------------------------

    /**
     * Triggers load of list and updates empty and list state.
     * @param restart If true, restarts the loader
     */
    public void refreshList(boolean restart) {
        // restartLoader with id 0 discards any running load and starts a new one; the visibility
        // set below reflects the current adapter contents, and onLoadFinished runs this method
        // again with the new data.
        if (restart) {
            getLoaderManager().restartLoader(0, null, this);
        }
        if (listener == null) {
            LOG.fine("ChooseActionFragment: Listener not initialized!");
        } else {
            // Update: Menus
            this.updateMenus();
        }

        // Update: Visibility of List and Empty State
        boolean isEmpty = this.adapter == null || this.adapter.getItemCount() == 0;

        // Assumes onActivityCreated has already looked up both views; otherwise these calls throw.
        this.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        this.listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Details need entries and exactly one id in HistoryState.selectedIds; delete, export and
     * resend need only a non-empty list, even with nothing selected. An empty list disables all
     * four.
     */
    public final void updateMenuItems(MenuItemHolder menuItems) {
        HistoryState state = this.listener.getHistoryController();

        int scanCount = this.adapter.getItemCount();
        int selectedCount = state.selectedIds.size();
        boolean hasEntries = scanCount > 0;

        if (menuItems.detailsItem != null) {
            menuItems.detailsItem.setEnabled(hasEntries && selectedCount == 1);
        }
        if (menuItems.deleteItem != null) {
            menuItems.deleteItem.setEnabled(hasEntries);
        }
        if (menuItems.exportItem != null) {
            menuItems.exportItem.setEnabled(hasEntries);
        }
        if (menuItems.resendItem != null) {
            menuItems.resendItem.setEnabled(hasEntries);
        }
        // Details are hidden in the office mode
        if (this.settings.getAppMode() == AppConfig.AppMode.OFFICE) {
            if (menuItems.detailsItem != null) {
                menuItems.detailsItem.setVisible(false);
            }
        }
        // Only the action-mode holder has a mode; its title uses the helper's checkedCount, which
        // is kept separately from HistoryState.selectedIds.
        if (menuItems.actionMode != null) {
            int amount = this.selectionManager.checkedCount;
            menuItems.actionMode.setTitle(getString(R.string.barcode_history_activity_items_selected, amount));
        }
    }

    /**
     * findItem returns null for ids absent from the inflated menu, and updateMenuItems tolerates
     * those nulls.
     */
    public final void bindMenuItems(Menu menu, MenuItemHolder menuItems, ActionMode actionMode) {
        menuItems.actionMode = actionMode;
        menuItems.detailsItem = menu.findItem(R.id.menu_history_view_itDetails);
        menuItems.deleteItem = menu.findItem(R.id.menu_history_view_itDelete);
        menuItems.exportItem = menu.findItem(R.id.menu_history_view_itExport);
        menuItems.exportCsvItem = menu.findItem(R.id.menu_history_view_export_itCSV);
        menuItems.resendItem = menu.findItem(R.id.menu_history_view_itResend);
    }

    public final void attachListener(Context context) {
        // Fails fast at attach time when the host does not implement HistoryListener, rather than
        // later at the first listener call.
        if (context instanceof HistoryListener == false) {
            throw new RuntimeException(String.format("Internal Error: %s must implement OnFragmentInteractionListener", context.toString()));
        }
        this.listener = (HistoryListener) context;
        LOG.trace("onAttach: listener attached %s", this.listener);
    }

    /** A long press moves the list to the pressed record. */
    @Override
    public void onNavigateItem(int position, long id) {
        // Only scrolls; the selection is unchanged.
        listView.scrollToPosition(position);
    }

    public final void openDetails(long selectedId) {
        HistoryState state = listener.getHistoryController();
        ItemIndex index = itemList;
        // selectedItem becomes null when the id is not in the last loaded index; itemList must
        // already be set by a finished load.
        state.selectedItem = index.items.indexOfKey(selectedId) >= 0 ? index.items.get(selectedId, null) : null;

        Intent intent = new Intent(getActivity().getApplicationContext(), HistoryViewActivity_Detail.class);
        // The state is parceled into the intent; writeToParcel leaves out selectionManager and
        // savedSelectionState, so the detail screen gets the action-mode flag, selected ids, the
        // record and the enabled flag.
        intent.putExtra(HistoryState.stateKey, state);
        startActivity(intent);
    }

    @Override
    public void onDialogResult(DialogFragment source, DialogInterface dialog, int which, Bundle arguments) {
        if (source instanceof DeleteDialogFragment) {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                long[] selectedScanIds = getSelectedIds();
                // Deletes the helper's checked ids through DBService, using the activity as
                // context.
                DBService.deleteHistoryEntries(this.getActivity(), selectedScanIds);
            }
        } else if (source instanceof ExportDialogFragment) {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                Exporter.ExportFormat format = (Exporter.ExportFormat) arguments.getSerializable("ARG_EXPORT_FORMAT");
                long[] selectedScanIds = getSelectedIds();

                // With nothing selected the export covers the whole list: 0 selected of 25 listed
                // gives 25, while 3 selected gives 3.
                int itemCount = selectedScanIds.length == 0 ? adapter.getItemCount() : selectedScanIds.length;
                // The format name is lowercased with Locale.US so locale case rules, such as the
                // Turkish dotless i, cannot change the extension; an enum value whose toString
                // gives CSV yields History.csv.
                String fileName = String.format("History.%s", format.toString().toLowerCase(Locale.US));
                File file = AppUtils.getInternalFile(getActivity().getApplicationContext(), fileName);

                this.listener.exportItems(selectedScanIds, format, file, itemCount);
            }
        } else if (source instanceof ResendDialogFragment) {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                long[] selectedIds = getSelectedIds();
                // Resend only marks the selected records as unsent through DBService.
                DBService.markUnsent(this.getActivity(), selectedIds);
            }
        }
    }

    /**
     * Cancelling any dialog does nothing, so the selection stays as it was.
     */
    @Override
    public void onDialogCancel(DialogFragment source, DialogInterface dialog) {
    }

}
