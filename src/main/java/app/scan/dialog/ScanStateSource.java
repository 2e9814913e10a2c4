/*
 * Declares a state holder that also hands out a MessageHandler through getScanner.
 */
package app.scan.dialog;

import app.wizard.base.BaseStateHolder;

public interface ScanStateSource
    extends BaseStateHolder {

  MessageHandler getScanner();

}
