/*
 * Stand-in for the ZXing Android client's FinishListener (the client is an app, not a served
 * library): a dialog button or cancel that finishes the activity.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

  private final Activity activityToFinish;

  public FinishListener(Activity activityToFinish) {
    this.activityToFinish = activityToFinish;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    activityToFinish.finish();
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    activityToFinish.finish();
  }
}
