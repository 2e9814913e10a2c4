package app.wizard.fragments;

import app.wizard.base.ActionModeListener;

/**
 * Adds a refresh hook that LoginMethodFragment answers by re-reading the wizard message.
 */
public interface WaitingCallback extends ActionModeListener {

	/**
	 * Callback to force fragments to refresh their content.
	 */
	void onStateChanged();

}
