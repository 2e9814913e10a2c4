package app.start;

import app.view.listener.BaseStateHolder;

/**
 * A generic base listener.
 */
public interface FragmentListener extends BaseStateHolder {
}
