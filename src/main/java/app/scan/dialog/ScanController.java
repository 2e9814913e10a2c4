package app.scan.dialog;

import app.core.scan.service.connections.license.BaseStateHolder;

/**
 * Controls a scan: start, stop, a shown message and view options.
 */
public interface ScanController
    extends BaseStateHolder {

  ViewState getOptions();

  void setMessage(String message);

  void start();

  void stop();

}
