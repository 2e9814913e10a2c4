/*
 * Declares an interface that only inherits ActionModeListener and adds nothing.
 */
package app.scan.dialog;

import app.wizard.base.ActionModeListener;

public interface ScanEventListenerBase
    extends ActionModeListener {

  // no content

}
