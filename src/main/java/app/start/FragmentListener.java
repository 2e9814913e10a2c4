package app.start;

import app.wizard.base.BaseStateHolder;

/**
 * A generic base listener.
 */
public interface FragmentListener extends BaseStateHolder {
}
