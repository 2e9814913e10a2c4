package app.scan.dialog;

import app.core.scan.service.connections.license.ActionModeListener;

/**
 * Scan event listener type adding nothing to ActionModeListener.
 */
public interface ScanEventListenerBase
    extends ActionModeListener {

  // no content

}
