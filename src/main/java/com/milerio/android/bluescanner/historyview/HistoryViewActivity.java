/*
 * Shows the history list in a single fragment and exports the entries the user selects, then
 * offers the file for sharing. onCreate runs initViews, which restores the HistoryState, creates
 * the broadcast receiver and places the list fragment. The receiver is registered only between
 * onResume and onPause. exportItems shows a progress dialog and queues the export as DBService
 * work. Broadcasts from DBService then refresh the list, advance the dialog, and at the end either
 * share the file or show an alert. The dialog's cancel button clears DBService.enabled.
 */
package com.milerio.android.bluescanner.historyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import app.history.store.Exporter;
import app.history.view.HistoryFragment;
import app.history.view.HistoryState;
import app.wizard.base.ActionModeListener;
import app.common.AppUtils;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.bluescanner.database.DBService;
import com.milerio.android.bluescanner.full.R;

import java.io.File;

/**
 * Apps history activity - allows user to export selected entries to a file on the smartphones
 * storage and to share it.
 * 
 *
 */
public class HistoryViewActivity extends Activity implements HistoryFragment.HistoryListener {

    /** Application logger */
    public static final Logger LOG = LogManager.getLogger("TEC-IT HistoryViewActivity");

    /**
     * Holds only LIST, so getMode always yields it and the switch in initViews has a single
     * branch; the constant's name also builds the fragment tag.
     */
    public enum ViewMode {
        LIST
    }

    /** History State object, holding all data and processing stuff related to history */
    public HistoryState state = null;

    /** Fragment showing the list */
    public HistoryFragment listFragment = null;

    /** Receives broadcast from background service */
    public HistoryViewReceiver receiver = null;

    /** Controls progress dialog shown while exporting */
    public ExportProgressController exportController = null;

    /**
     * Creates an instance of {@link HistoryViewActivity}.
     * 
     */
    public HistoryViewActivity() {
    }

    /**
     * Builds the tag from the enum's class and constant name, so a recreated activity produces the
     * same tag and can find the fragment the FragmentManager restored.
     */
    public String fragmentTagFor(ViewMode mode) {
        return AppUtils.getQualifiedName(mode.getClass(), mode.name());
    }

    /**
     * A fresh start gets an empty HistoryState; after recreation the state is rebuilt from the
     * bundle that saveState wrote.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            this.state = new HistoryState();
        } else {
            this.state = HistoryState.fromBundle(savedInstanceState);
        }
    }

    /**
     * Needs state to be set, which initViews does during onCreate, before the system can ask for
     * saved state.
     */
    public void saveState(Bundle outState) {
        state.writeToBundle(outState);
    }

    public ViewMode getMode() {
        return ViewMode.LIST;
    }

    /**
     * Looks first at the cached field, then for a fragment restored under the LIST tag, and only
     * then makes a new one; adding it to the layout is left to initViews.
     */
    public final HistoryFragment getListFragment() {
        if (this.listFragment == null) {
            this.listFragment = (HistoryFragment)getFragmentManager().findFragmentByTag(
                    fragmentTagFor(ViewMode.LIST));
            if (this.listFragment == null)
                this.listFragment = new HistoryFragment();
        }
        return this.listFragment;
    }

    @Override
    public void onBackPressed() {
        // The default back action, finishing the activity, runs only when the fragment's
        // handleBack returns true; getBackHandler throws if the container holds no suitable
        // fragment.
        if (getBackHandler().handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume, so result broadcasts are handled only while the
        // activity is in the foreground.
        receiver.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver.register();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new controller on each start looks up a progress dialog that the FragmentManager kept
        // under its tag, so an export still running across recreation is still recognized.
        exportController = new ExportProgressController();
    }

    @Override
    public HistoryState getHistoryController() {
        return state;
    }

    /**
     * The receiver is created here, before onResume registers it, and the state is restored before
     * the fragment is placed, so getHistoryController has a value.
     */
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_history_view);
        receiver = new HistoryViewReceiver(this);
        restoreState(savedInstanceState);
        // The return value is unused, but the call fills listFragment, which the receiver uses to
        // refresh the list.
        getListFragment();
        ViewMode mode = getMode();

        HistoryFragment fragment = null;
        switch (mode) {
        case LIST:
            fragment = getListFragment();
            break;
        }

        String tag = fragmentTagFor(mode);
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Replacing under the tag lets getListFragment find this fragment again after
            // recreation.
            transaction.replace(R.id.activity_history_view, fragment, tag);
            transaction.commit();
        }
    }

    /** The menu shows what the current state allows. */
    @Override
    public void refreshUi() {
        invalidateOptionsMenu();
    }

    /**
     * The fragment in the history container must implement ActionModeListener; a missing or other
     * fragment raises a RuntimeException.
     */
    @Override
    public ActionModeListener getBackHandler() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_history_view);
        if (fragment == null) {
            throw new RuntimeException("Internal Error: No fragment set!");
        } else if (!(fragment instanceof ActionModeListener)) {
            throw new RuntimeException("Internal Error: Fragment must implement ExtendedFragment");
        }
        return (ActionModeListener)fragment;
    }

    public final void showAlert(int titleResId, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId);
        builder.setMessage(message);
        // The OK button has no listener and only closes the alert.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * A request made while the progress dialog is showing is ignored, so only one export runs at a
     * time. count becomes the dialog's maximum, and 0 gives an indeterminate spinner.
     * DBService.enabled is set before queuing because the dialog's cancel button clears it. The
     * ids, format and target file travel as intent extras, with the action named by the
     * EXPORT_HISTORY_ENTRIES constant.
     */
    @Override
    public void exportItems(long[] ids, Exporter.ExportFormat format, File target, int count) {
        if (!exportController.isExportInProgress()) {
            exportController.showExportProgress(count);

            DBService.enabled = true;
            Intent intent = new Intent(this, DBService.class);
            intent.setAction(AppUtils.getQualifiedEnumName(DBService.ActionType.EXPORT_HISTORY_ENTRIES));
            intent.putExtra(DBService.EXTRA_DATA_IDS, ids);
            intent.putExtra(DBService.EXTRA_EXPORT_FORMAT, format);
            intent.putExtra(DBService.EXTRA_FILE, target);
            JobIntentService.enqueueWork(this, DBService.class, 998877, intent);
        }
    }

    /**
     * A null file is ignored. The content URI comes from the FileProvider whose authority is the
     * package name plus ".provider".
     */
    public final void shareFile(File fileToShare) {
        if (fileToShare != null) {

            // use getUriForFile from FileProvider to generate an uri to the file that we
            // can share using the intent.
            Uri uri = FileProvider.getUriForFile(this, this.getApplicationContext()
                    .getPackageName()
                    + ".provider", fileToShare);

            // now create the share intent and send it with a chooser
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.history_share_intent_text));

            // allow temporary for further security
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // MIME subtype is the file extension; "a.b.csv" yields "application/csv", a name
            // without a dot gives octet-stream.
            String type = "application/octet-stream";
            // A name starting with a dot still splits into two parts: ".hidden" yields "" and
            // "hidden", so the type becomes "application/hidden".
            String[] parts = fileToShare.getName().split("\\.");
            if (parts.length > 1) {
                type = String.format("application/%s", parts[parts.length - 1]);
            }
            intent.setType(type);
            // The chooser lets the user pick the receiving app, using the share title from
            // resources.
            startActivity(Intent.createChooser(intent,
                    getResources().getText(R.string.menu_inputform_edit_itShare_title)));
        }
    }

    /***********************************************************************************************
     * HistoryViewReceiver
     **********************************************************************************************/
    public class HistoryViewReceiver extends BroadcastReceiver {
        /**
         * This is the context the receiver registers and unregisters with; the activity passes
         * itself.
         */
        public Context context;

        /**
         * Creates a new instance of {@link HistoryViewReceiver}.
         * 
         * @param context
         */
        public HistoryViewReceiver(Context context) {
            this.context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ResultEvent action names pass the filter built in register, so the action is
            // parsed straight into that enum.
            DBService.ResultEvent action = AppUtils.parseEnumParam(DBService.ResultEvent.class,
                    intent.getAction());
            LOG.trace("%s.onReceive: Callback = '%s'", HistoryViewReceiver.class.getSimpleName(), action);
            switch (action) {
            // Delete and mark results need nothing beyond reloading the list.
            case FINISHED_DELETE_HISTORY_ENTRIES:
                listFragment.refreshList(true);
                break;

            case FINISHED_MARK_UNSENT:
                listFragment.refreshList(true);
                break;

            case FINISHED_MARK_SENT:
                listFragment.refreshList(true);
                break;

            // Results are acted on only while the progress dialog is still showing. A count above
            // zero shares the file named in the extras. A count of 0, which is also the default
            // when the extra is missing, shows the error text in an alert instead.
            case FINISHED_EXPORT_HISTORY_ENTRIES:
                listFragment.refreshList(true);
                if (exportController.isExportInProgress()) {
                    DialogFragment progressFragment = exportController.progressFragment;
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                    }

                    int count = intent.getIntExtra(DBService.EXTRA_COUNT_AFFECTED, 0);
                    String error = intent.getStringExtra(DBService.EXTRA_ERROR);
                    if (count > 0) {
                        File target = (File)intent.getSerializableExtra(DBService.EXTRA_FILE);
                        shareFile(target);
                    } else {
                        showAlert(R.string.fragment_history_view__dlgExport_aborted_title, error);
                    }
                }
                break;

            case PROGRESS_EXPORT_HISTORY_ENTRIES:
                // The count extra moves the horizontal bar; with a max of 20, a count of 5 shows a
                // quarter of it.
                if (exportController.isExportInProgress()) {
                    int count = intent.getIntExtra(DBService.EXTRA_COUNT_AFFECTED, 0);
                    ExportProgressDialog progressFragment = exportController.progressFragment;
                    if (progressFragment != null) {
                        progressFragment.setProgress(count);
                    }
                }
                break;

            default:
                LOG.info("%s.onReceive: unhandled action '%s'", HistoryViewReceiver.class.getSimpleName(), action);
            }

        }

        /** Register this receiver in life-cycle method {@link Activity#onResume()} */
        public final void register() {
            // The filter lists the qualified name of every ResultEvent. From Android 13 a flag is
            // required, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            IntentFilter filter = new IntentFilter();
            for (DBService.ResultEvent action : DBService.ResultEvent.values()) {
                filter.addAction(AppUtils.getQualifiedEnumName(action));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }

        /** Unregister this Receiver in life-cycle method {@link Activity#onPause()} */
        public final void unregister() {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that case is swallowed below.
            try {
                if (context != null)
                    context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // nothing to do here - we have to unregister the receiver in all situations and
                // can't therefore check before if the receiver is currently registered or not
            }
        }
    } // class HistoryViewReceiver

    /***********************************************************************************************
     * Export Dialog Fragment
     **********************************************************************************************/
    public static class ExportProgressDialog extends DialogFragment {

        /**
         * Null until onCreateDialog runs; setProgress and isExportInProgress check for that.
         */
        public ProgressDialog progressDialog = null;

        /**
         * Creates a new instance of {@link ExportProgressDialog}.
         */
        public ExportProgressDialog() {
            // Back and outside taps cannot dismiss the dialog, so the cancel button is the only
            // way out while exporting.
            setCancelable(false);
        }

        /**
         * @param value the current progress
         */
        public void setProgress(int value) {
            if (progressDialog != null) {
                progressDialog.setProgress(value);
            }
        }

        /**
         * Needs the arguments set by showExportProgress. A positive ARG_PROGRESS_MAX, for example
         * 25 entries, gives a horizontal bar from 0 to 25; 0 or less gives a spinner.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.fragment_history_view__dlgExport_progress_title);
            progressDialog.setMessage(getString(R.string.fragment_history_view__dlgExport_progress_message));

            if (getArguments().getInt(ExportProgressController.ARG_PROGRESS_MAX) > 0) {
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(getArguments().getInt(ExportProgressController.ARG_PROGRESS_MAX));
            } else {
                progressDialog.setIndeterminate(true);
            }
            progressDialog.setCancelable(false);
            // The cancel button only clears DBService.enabled; the dialog closes as any
            // AlertDialog button closes it.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    (dialog, which) -> {
                        // When we get here, we should stop exporting ...
                        DBService.enabled = false;
                    });
            return progressDialog;
        }

    } // Class ExportProgressDialog

    /***********************************************************************************************
     * Export Progress Controller
     **********************************************************************************************/
    public class ExportProgressController {
        /**
         * Under this tag the constructor finds a dialog that survived recreation.
         */
        public static final String TAG_PROGRESS_DIALOG = "export_progress_dialog";
        public static final String ARG_PROGRESS_MAX = "ARG_PROGRESS_MAX";

        public ExportProgressDialog progressFragment = null;

        public ExportProgressController() {
            progressFragment = (ExportProgressDialog)getFragmentManager().findFragmentByTag(
                    TAG_PROGRESS_DIALOG);
        }

        /**
         * Shows the progress to the user. If the parameter <code>maxProgress</code> is
         * greater than 0, the progress bar will be filled as expected. Otherwise an endless
         * rotating progress bar will be shown instead.
         * 
         * @param maxProgress
         *            The maximum value (100% progress)
         */
        public void showExportProgress(int maxProgress) {
            Bundle args = new Bundle();
            args.putInt(ARG_PROGRESS_MAX, maxProgress);

            // An existing fragment is reused and its bar reset to 0 before the new arguments and
            // show().
            if (progressFragment == null) {
                progressFragment = new ExportProgressDialog();
            } else {
                if (progressFragment.progressDialog != null) {
                    progressFragment.progressDialog.setProgress(0);
                }
            }
            progressFragment.setArguments(args);
            progressFragment.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
        }

        /**
         * Checks if we are in the export progress state.
         * 
         * @return true if we are exporting requested history items
         */
        public boolean isExportInProgress() {
            // True only while the dialog exists and is visible. exportItems uses it to block a
            // second export, and the receiver uses it to ignore results nobody waits for.
            return (progressFragment != null && progressFragment.progressDialog != null
                    && progressFragment.progressDialog.isShowing());
        }

    } // Class ExportProgressController

}
