/*
 * Counts down for the given duration and then calls the host's goBack; ticks do nothing, so only
 * the end has an effect.
 */
package app.scan.dialog;

import android.os.CountDownTimer;

public class RetryTimer extends CountDownTimer {
  public final MessageFragment host;
  
  public RetryTimer(MessageFragment host, long duration, long interval) {
    super(duration, interval);
    this.host = host;
  }
  
  @Override
  public void onTick(long millisUntilFinished) {
    // nothing to do when ticking
  }
  
  @Override
  public void onFinish() {
    host.goBack();
  }
}
