/*
 * Shows the stored scan history as a list whose rows expand on tap. A context menu offers
 * per-entry delete, confirmed delete, copy and GS1 details, and the options menu offers bulk
 * deletes. Deletions run as DeleteBarcodeTask through a static TaskRunner that is attached in
 * onResume and detached in onPause. This class implements TaskDialogListener's progress and result
 * dialogs for those tasks. barcodeStore is fetched in onCreate and shared by the tasks and by
 * removeBarcodes, and the HistoryAdapter is reloaded after changes.
 */
package com.milerio.android.bluescanner.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milerio.android.TApplication;
import com.milerio.android.activity.TaskDialogListener;
import com.milerio.android.activity.TaskRunner;
import com.milerio.android.bluescanner.AppConfig;
import com.milerio.android.bluescanner.GS1Parser;
import com.milerio.android.bluescanner.IdRes;
import com.milerio.android.bluescanner.LayoutRes;
import com.milerio.android.bluescanner.MenuRes;
import com.milerio.android.bluescanner.StringRes;
import com.milerio.android.bluescanner.activity.tasks.DeleteBarcodeTask;
import com.milerio.zxing.client.android.history.BarcodeEntry;
import com.milerio.zxing.client.android.history.BarcodeStore;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BarcodeHistoryActivity extends ListActivity implements
		AdapterView.OnItemClickListener, TaskDialogListener {

	/**
	 * Context-menu item ids. DELETE_ID and DELETE_ID_NO_ANIM are picked by whether the entry has
	 * an object name, but both lead to the same deleteBarcode call.
	 */
	private static final int DELETE_ID_NO_ANIM = 2;
	private static final int DELETE_ID = 3;
	private static final int CONFIRM_DELETE_ID = 4;
	private static final int COPY_ID = 5;
	private static final int GS1_DETAILS_ID = 6;
	/**
	 * Dialog ids for showDialog and onCreateDialog, kept apart from the menu item ids.
	 */
	private static final int DELETE_ALL_ID = 100;
	private static final int DELETE_OLDER_ID = 101;

	/**
	 * Static, so one runner is shared by every instance of this activity.
	 */
	static TaskRunner taskRunner = new TaskRunner();
	/**
	 * Locale.US keeps the digits and the pattern the same whatever the device locale is.
	 */
	static SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Set in onCreate and null before that, so the static helpers need an activity that has
	 * already been created.
	 */
	BarcodeStore barcodeStore;
	
	/**
	 * Used only to test whether an entry's data parses as GS1.
	 */
	private GS1Parser historyHelper;

	// Removes the bar code with the given time, or all of them when time is null, and reloads the list
	static void removeBarcodes(BarcodeHistoryActivity activity, Long time) {
		// Store errors are logged rather than rethrown, so the list is reloaded even when the
		// removal fails.
		try {
			if (time == null) {
				activity.barcodeStore.removeAll();
			} else {
				activity.barcodeStore.remove(time.longValue());
			}
		} catch (Exception e) {
			TApplication.logError("Error while removing the bar codes", e);
		}
		((HistoryAdapter) activity.getListAdapter()).reload();
	}

	/**
	 * Starts a DeleteBarcodeTask with a null time and the caller's option, unlike deleteBarcode,
	 * which passes a real timestamp and true.
	 */
	static void deleteAllBarcodes(BarcodeHistoryActivity activity, boolean option) {
		BlueBarcodeManager blueBarcodeManager = new BlueBarcodeManager(activity,
				true);
		DeleteBarcodeTask task = new DeleteBarcodeTask(
				activity, blueBarcodeManager, activity.barcodeStore);
		task.setParameters(null, option);
		taskRunner.start(task, activity);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		super.setContentView(LayoutRes.history);
		
		historyHelper = GS1Parser.getInstance(this);
		
		// The new AppConfig is discarded, so only its constructor's effects matter; it is built
		// before the static getHistoryManager lookup.
		new AppConfig(this);
		barcodeStore = AppConfig.getHistoryManager().getBarcodeStore();

		ListView listView = super.getListView();
		listView.setOnItemClickListener(this);

		// A long-press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		super.setListAdapter(new HistoryAdapter(this));
	}

	@Override
	protected void onDestroy() {
		// The adapter is closed here and never reopened, because a new instance builds its own
		// adapter in onCreate.
		super.onDestroy();
		((HistoryAdapter) getListAdapter()).close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The position indexes the adapter, so it must match the list as last reloaded.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		BarcodeEntry entry = ((HistoryAdapter) getListAdapter())
				.getEntry(info.position);

		String objName = entry.getObjectName();
		menu.add(0, (objName != null ? DELETE_ID : DELETE_ID_NO_ANIM), 0,
				StringRes.history_delete);
		menu.add(0, COPY_ID, 0, StringRes.history_copy);
		menu.add(0, CONFIRM_DELETE_ID, 0, StringRes.history_delete_confirm);
		
		// GS1 support is probed by a trial parse each time the menu opens. Any exception just
		// leaves out the details item, and the parse result itself is discarded.
		boolean canParseGS1Code = false;
		try {
			historyHelper.parse(entry.getData(true));
			canParseGS1Code = true;
		} catch (Exception e) {
			// ignore, we know it is not supported
			
		}
		
		if (canParseGS1Code) {
			menu.add(0, GS1_DETAILS_ID, 0, StringRes.gs1_details);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		BarcodeEntry entry = ((HistoryAdapter) getListAdapter())
				.getEntry(info.position);

		switch (item.getItemId()) {

		case DELETE_ID:
			deleteBarcode(entry.getTimestamp());
			return true;
			
		case DELETE_ID_NO_ANIM:
			deleteBarcode(entry.getTimestamp());
			return true;

		case COPY_ID:
			// Any Throwable, such as a failing clipboard call, is logged, and the item still
			// counts as handled.
			try {
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("Barcode Data", entry
						.getData(true)));
			} catch (Throwable t) {
				TApplication.logError("Error copying to clipboard", t);
			}
			return true;

		// Nothing is deleted until Yes is pressed; DeleteConfirmListener receives the entry, and
		// No only dismisses the dialog.
		case CONFIRM_DELETE_ID:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					BarcodeHistoryActivity.this)
					.setTitle(
							((TApplication) super.getApplication()).getAppTitle())
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(StringRes.history_delete_confirm_message)
					.setPositiveButton(StringRes.yes,
							new DeleteConfirmListener(BarcodeHistoryActivity.this,
									entry))
					.setNegativeButton(StringRes.no, null);
			alertDialogBuilder.create().show();
			return true;
		
		case GS1_DETAILS_ID:
			Intent i = new Intent(this, GS1ResultsActivity.class);
			// The full data from getData(true) is passed under the key stringToDecode.
			i.putExtra("stringToDecode", entry.getData(true));
			startActivity(i);
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Toggles the row's details panel: a tap on a collapsed row shows it, and a second tap sets it
	 * to GONE, which also frees its layout space.
	 */
	public void onItemClick(AdapterView av, View v, int position, long id) {
		View infoView = v.findViewById(IdRes.history_item_details);
		infoView.setVisibility((infoView.getVisibility() == View.VISIBLE) ? View.GONE
				: View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		((HistoryAdapter) getListAdapter()).reload();
		
		// The list is reloaded first so changes made elsewhere appear, then the shared runner is
		// attached to this instance.
		taskRunner.attach(this);
	}

	@Override
	protected void onPause() {
		// Detached before the superclass pause, the counterpart of the attach in onResume.
		taskRunner.detach();
		super.onPause();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();

		if (itemId == IdRes.menu_history_clear) {
			// showDialog caches dialogs by id, so onCreateDialog builds each of these only once
			// per activity instance.
			showDialog(DELETE_ALL_ID);
			
		} else if (itemId == IdRes.menu_history_delete_older) {
			showDialog(DELETE_OLDER_ID);

		} else if (itemId == IdRes.menu_preferences) {
			super.startActivity(new Intent(this, PreferencesActivity.class));

		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		TApplication application = (TApplication) super.getApplication();
		AlertDialog.Builder dialogBuilder;

		switch (id) {

		case DELETE_OLDER_ID:
			// Inflated with a null parent because the dialog hosts it; InputDialogListener
			// receives this same view.
			View dialogLayout = super.getLayoutInflater().inflate(
					LayoutRes.history_delete_older, null);

			dialogBuilder = new AlertDialog.Builder(
					BarcodeHistoryActivity.this)
					.setTitle(
							application.getAppTitle())
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setView(dialogLayout)
					.setPositiveButton(StringRes.yes,
							new InputDialogListener(BarcodeHistoryActivity.this,
									dialogLayout)).setNegativeButton(
							StringRes.no, null);
			dialog = dialogBuilder.create();
			break;

		case DELETE_ALL_ID:
			dialogBuilder = new AlertDialog.Builder(
					BarcodeHistoryActivity.this)
					.setTitle(
							application.getAppTitle())
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(StringRes.history_clear_message)
					.setPositiveButton(StringRes.yes,
							new ClearAllConfirmListener(BarcodeHistoryActivity.this))
					.setNegativeButton(StringRes.no, null);
			dialog = dialogBuilder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Wraps the timestamp in a Long that identifies one entry, and always passes true as the
	 * option flag.
	 */
	private void deleteBarcode(final long time) {
		BlueBarcodeManager blueBarcodeManager = new BlueBarcodeManager(this,
				true);
		DeleteBarcodeTask task = new DeleteBarcodeTask(
				BarcodeHistoryActivity.this, blueBarcodeManager, barcodeStore);
		task.setParameters(Long.valueOf(time), true);
		taskRunner.start(task, this);
	}

	@Override
	public final Dialog createProgressDialog() {
		ProgressDialog progDialog = new ProgressDialog(BarcodeHistoryActivity.this);
		
		// Indeterminate and not cancelable, so the user cannot dismiss it while the task runs.
		progDialog.setIndeterminate(true);
		progDialog.setCancelable(false);
		progDialog.setTitle(StringRes.history_progress_title);
		progDialog.setMessage(getString(StringRes.history_progress_message));

		return progDialog;
	}

	@Override
	public final Dialog createResultDialog(final Runnable task) {	
		// The cast assumes every task started here is a DeleteBarcodeTask, which holds for both
		// taskRunner.start calls in this class.
		DeleteBarcodeTask deleteTask = (DeleteBarcodeTask) task;
		
		// The list is reloaded only when something was removed; a count of 0 leaves it as it is,
		// and the result message is shown either way.
		if (deleteTask.getDeletedCount() > 0) {
			((HistoryAdapter) getListAdapter()).reload();
		}
		
		return new AlertDialog.Builder(BarcodeHistoryActivity.this)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(((TApplication) super.getApplication()).getAppTitle())
				.setMessage(deleteTask.getResultMessage())
				.setNegativeButton(StringRes.close, null).create();
	}

}
