/*
 * Lets a view that is already on screen accept a fresh argument bundle.
 */
package lib.core.app.scanner.view;

import android.os.Bundle;

/**
 * A view that takes new arguments while it is shown.
 */
public interface ArgumentReceiver {

  void setPendingArguments(Bundle bundle);
}
