/*
 * Shows a ValneMexDialog on first creation and stays open until the user clicks a dialog button,
 * since back presses and cancel do nothing. A ValneMexState seeded with a wait time from the
 * launching intent is kept across recreation and exposed to the dialog through the listener's
 * getState. A neutral-button click first restores the database from a cached file, then any click
 * finishes the activity.
 */
package com.milerio.android.bluescanner.valnemex;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.common.AppUtils;
import app.valnemex.ValneMexDialog;
import app.valnemex.ValneMexState;
import app.log.LogManager;
import app.log.Logger;

/**
 * Shows the ValneMexDialog once and blocks back until the user answers.
 */
public class ValneMexActivity extends Activity implements ValneMexDialog.ValneMexListener {

  @SuppressWarnings("unused")
  public static final Logger log = LogManager.getLogger("ACME ValneMexActivity");

  public static final String EXTRA_WAIT_TIME_MS =
      AppUtils.getQualifiedName(ValneMexState.class,
          "EXTRA_WAIT_TIME_MS");

  public ValneMexState state = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    start(savedInstanceState);
  }

  public void initState(Bundle bundleState) {
    if (bundleState == null) {
      Intent intent = getIntent();
      ValneMexState state = new ValneMexState();
      state.total =
          intent.getIntExtra(EXTRA_WAIT_TIME_MS, 7000);

      this.state = state;
    } else {
      // After recreation the saved state is used instead of the intent extra, so the wait time is
      // not reset.
      this.state = ValneMexState.fromBundle(bundleState);
    }
  }

  public void saveState(Bundle bundle) {
    state.saveTo(bundle);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    saveState(outState);
    super.onSaveInstanceState(outState);
  }

  public void start(Bundle savedInstanceState) {
    initState(savedInstanceState);
    // Only on first creation: after recreation the FragmentManager restores the shown dialog
    // itself, and showing it again would stack a second copy.
    if (savedInstanceState == null) {
      DialogFragment dialog = new ValneMexDialog();
      dialog.show(getFragmentManager(), "demo_jammer_dialog");
    }
  }

  @Override
  public void onBackPressed() {
    // back press is ignored
  }

  @Override
  public ValneMexState getState() {
    return this.state;
  }

  @Override
  public void onDialogCancel(DialogFragment dialog, DialogInterface dialogInterface) {
  }

  @Override
  public void onDialogClick(DialogFragment dialog, DialogInterface dialogInterface, int which) {
    if ((dialog instanceof ValneMexDialog) && (which == DialogInterface.BUTTON_NEUTRAL)) {
      // The backup that the page's debug action writes.
      try {
        app.core.main.config.AppUtils.restoreDatabase(this, AppUtils.getCacheFileForName("wbs_data.db"));
      } catch (java.io.IOException e) {
        // A failed restore is only logged; the activity still finishes below.
        log.error("Restore failed: %s", e, e.getLocalizedMessage());
      }
    }

    // Reached for every button, so any click closes the activity.
    finish();
  }
}
