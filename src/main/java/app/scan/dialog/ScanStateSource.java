package app.scan.dialog;

import app.core.scan.service.connections.license.BaseStateHolder;

/**
 * State holder that also exposes the scanner message handler.
 */
public interface ScanStateSource
    extends BaseStateHolder {

  MessageHandler getScanner();

}
