/*
 * Declares a state holder that exposes view options, takes a message, and starts and stops.
 */
package app.scan.dialog;

import app.wizard.base.BaseStateHolder;

public interface ScanController
    extends BaseStateHolder {

  ViewState getOptions();

  void setMessage(String message);

  void start();

  void stop();

}
