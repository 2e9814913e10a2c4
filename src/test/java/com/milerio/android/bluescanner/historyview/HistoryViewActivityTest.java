/*
 * Drives the scan history screen over a database that holds three stored EAN-13 scans with codes
 * 111, 222 and 333. The activity is built only after the scans are written. Changes to the data go
 * through DBService actions (delete, mark unsent, export), whose onHandleWork is called directly.
 * idle then lets the main looper deliver the list refresh before the adapter and the DAO are
 * compared. The last two tests open a selected entry's detail screen and share an exported file
 * through a content URI.
 */
package com.milerio.android.bluescanner.historyview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import app.common.AppUtils;
import app.config.AppConfig;
import app.history.store.RecordManager;
import com.milerio.android.bluescanner.database.DBService;
import com.milerio.android.bluescanner.full.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;
import scan.manager.ScanManager;
import scan.manager.ScanResult;
import scan.model.BarcodeFormat;
import scan.model.TextValue;

@RunWith(AppTestRunner.class)
public class HistoryViewActivityTest {

  RecordManager records;
  HistoryViewActivity history;
  RecyclerView list;

  @Before
  public void storeThreeScans() {
    // The records go through the same database that AppConfig holds, so the activity and DBService
    // read back exactly these rows.
    records = new RecordManager(AppConfig.getInstance().getDatabase());
    for (String code : new String[] {"111", "222", "333"}) {
      records.storeScanResult(ScanResult.create(AppConfig.InputSource.ScanDevice1, ScanManager.ScanSource.INTERNAL,
          new scan.model.ScanResult(new TextValue(code, "UTF-8"), BarcodeFormat.FORMAT_EAN_13, null)));
    }
    // Built after the three stores, so the first load of the list already sees all of them.
    history = Robolectric.buildActivity(HistoryViewActivity.class).setup().get();
    idle();
    list = history.findViewById(R.id.fragment_history_view__list_rvList);
  }

  /**
   * Alternates main-looper idling with short sleeps, twenty rounds of about 10 ms each, so work
   * finished on other threads can post its result back to the main thread; an interrupt ends the
   * wait early.
   */
  static void idle() {
    for (int i = 0; i < 20; i++) {
      ShadowLooper.idleMainLooper();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  @Test
  public void listsTheStoredScans() {
    assertEquals(3, list.getAdapter().getItemCount());
  }

  @Test
  public void deletingOneLeavesTwo() {
    // The adapter's item id is the database row id, which is the kind of value
    // DBService.EXTRA_DATA_IDS carries.
    long id = list.getAdapter().getItemId(0);
    // The screen's delete runs as DBService work; the system hands it to the service.
    Robolectric.setupService(DBService.class).onHandleWork(new Intent(RuntimeEnvironment.getApplication(), DBService.class)
        .setAction(AppUtils.getQualifiedEnumName(DBService.ActionType.DELETE_HISTORY_ENTRIES))
        .putExtra(DBService.EXTRA_DATA_IDS, new long[] {id}));
    idle();
    // Both counts must drop to 2: the DAO count shows the row was deleted, and the adapter count
    // shows the screen reloaded after the delete.
    assertEquals(2, records.dataDao.count());
    assertEquals(2, list.getAdapter().getItemCount());
  }

  @Test
  public void resendMarksASentScanUnsent() {
    long id = list.getAdapter().getItemId(0);
    // The row is marked sent first so MARK_UNSENT has something to undo; before this call all
    // three scans are unsent.
    records.dataDao.updateSentTimestamps(new long[] {id}, System.currentTimeMillis());
    Robolectric.setupService(DBService.class).onHandleWork(new Intent(RuntimeEnvironment.getApplication(), DBService.class)
        .setAction(AppUtils.getQualifiedEnumName(DBService.ActionType.MARK_UNSENT))
        .putExtra(DBService.EXTRA_DATA_IDS, new long[] {id}));
    idle();
    // Three unsent entries again means the one row marked sent above was reset.
    assertEquals(3, records.dataDao.getUnsentEntries(
        new app.history.store.HistoryStore.SortOrder(app.history.store.HistoryStore.Column.TIMESTAMP_SCAN, false)).size());
  }

  @Test
  public void selectedScanOpensItsDetails() {
    app.history.view.HistoryFragment fragment = history.getListFragment();
    // Checks the first row through the fragment's selection manager, as a tap in action mode
    // would, so the details menu item has an entry to open.
    fragment.selectionManager.setChecked(0, true, true);
    fragment.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(R.id.menu_history_view_itDetails));
    assertEquals(HistoryViewActivity_Detail.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void exportWritesOneCsvLinePerScan() throws Exception {
    java.io.File csv = new java.io.File(history.getCacheDir(), "history.csv");
    // The export writes CSV to the file passed in EXTRA_FILE; the file lives in the activity's
    // cache directory.
    Robolectric.setupService(DBService.class).onHandleWork(new Intent(RuntimeEnvironment.getApplication(), DBService.class)
        .setAction(AppUtils.getQualifiedEnumName(DBService.ActionType.EXPORT_HISTORY_ENTRIES))
        .putExtra(DBService.EXTRA_EXPORT_FORMAT, app.history.store.Exporter.ExportFormat.CSV)
        .putExtra(DBService.EXTRA_FILE, csv));
    java.util.List<String> lines = java.nio.file.Files.readAllLines(csv.toPath());
    // Each scan gives one quoted line holding only its code, in storage order, with no header
    // line.
    assertEquals(java.util.Arrays.asList("\"111\"", "\"222\"", "\"333\""), lines);
  }

  @Test
  public void exportedFileIsSharedAsContent() throws Exception {
    java.io.File csv = new java.io.File(history.getCacheDir(), "history.2026.csv");
    // An empty file is enough, because only the intent built for it is checked.
    csv.createNewFile();
    history.shareFile(csv);
    // shareFile starts a chooser, and the actual send intent is nested inside it as EXTRA_INTENT.
    Intent send = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The stream is shared as a content URI, not a file URI, and its type is application/csv.
    assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    assertEquals("application/csv", send.getType());
  }
}
