package com.milerio.android.bluescanner.valnemex;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.core.android.common.AppUtils;
import app.core.android.scanner.ScannerActions;
import app.core.android.scanner.jammer.JammerDialog;
import app.core.android.scanner.jammer.JammerState;
import app.log.LogManager;
import app.log.Logger;

/**
 * Shows the JammerDialog once and blocks back until the user answers.
 */
public class ValneMexActivity extends Activity implements JammerDialog.Listener {

  @SuppressWarnings("unused")
  public static final Logger log = LogManager.getLogger("ACME ValneMexActivity");

  public static final String EXTRA_WAIT_TIME_MS =
      AppUtils.getQualifiedName(JammerState.class,
          "EXTRA_WAIT_TIME_MS");

  public JammerState state = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    start(savedInstanceState);
  }

  public void initState(Bundle bundleState) {
    if (bundleState == null) {
      Intent intent = getIntent();
      JammerState state = new JammerState();
      // Without the extra, the wait time is 7000 ms.
      state.waitTimeMs =
          intent.getIntExtra(EXTRA_WAIT_TIME_MS, 7000);

      this.state = state;
    } else {
      this.state = JammerState.restoreState(bundleState);
    }
  }

  public void saveState(Bundle bundle) {
    state.saveState(bundle);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    saveState(outState);
    super.onSaveInstanceState(outState);
  }

  public void start(Bundle savedInstanceState) {
    initState(savedInstanceState);
    // After a restore the fragment manager brings back the dialog itself, so showing it again
    // would add a duplicate.
    if (savedInstanceState == null) {
      DialogFragment dialog = new JammerDialog();
      dialog.show(getFragmentManager(), "demo_jammer_dialog");
    }
  }

  @Override
  public void onBackPressed() {
    // back press is ignored
  }

  @Override
  public JammerState getState() {
    return this.state;
  }

  @Override
  public void onDisconnectCancelled(DialogFragment dialog, DialogInterface dialogInterface) {
  }

  @Override
  public void onDisconnectConfirmed(DialogFragment dialog, DialogInterface dialogInterface, int which) {
    // Only the neutral button restores the database from the backup file; any confirm then
    // finishes the activity.
    if ((dialog instanceof JammerDialog) && (which == DialogInterface.BUTTON_NEUTRAL)) {
      ScannerActions.restoreDatabase(this, state.getBackup().getFile());
    }

    finish();
  }
}
