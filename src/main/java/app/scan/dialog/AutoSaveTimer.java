package app.scan.dialog;

import android.os.CountDownTimer;

/**
 * When the countdown ends, it marks the scanner as done and refreshes the host's button labels.
 */
public class AutoSaveTimer extends CountDownTimer {
  public final MessageFragment host;
  
  public AutoSaveTimer(MessageFragment host, long duration, long interval) {
    super(duration, interval);
    this.host = host;
  }
  
  @Override
  public void onTick(long millisUntilFinished) {
    // nothing to do when ticking
  }
  
  @Override
  public void onFinish() {
    // mark as done
    host.listener.getScanner().setConnected(true);
  
    // update button labels
    host.updateButtons();
  }
  
}
