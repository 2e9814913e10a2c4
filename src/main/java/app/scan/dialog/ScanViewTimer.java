/*
 * Runs a countdown and, when it finishes, reconnects the activity's scanner and then starts the
 * activity's own resume timer, ignoring every tick.
 */
package app.scan.dialog;

import android.os.CountDownTimer;

import com.milerio.android.bluescanner.scanview.ScanViewActivity;

public class ScanViewTimer
    extends CountDownTimer {

  public final ScanViewActivity activity;

  public ScanViewTimer(
      final ScanViewActivity activity,
      final long millisInFuture,
      final long countDownInterval) {
    super(millisInFuture, countDownInterval);
    this.activity = activity;
  }

  @Override
  public void onFinish() {
    // Connecting first means the resume timer starts only after connectScanner returns.
    ScanViewActivity.connectScanner(activity);
    activity.resumeTimer.start();
  }

  @Override
  public void onTick(final long millisUntilFinished) {
    // do nothing
  }
}
