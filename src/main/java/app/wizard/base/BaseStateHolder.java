package app.wizard.base;

/**
 * Fragments call refreshUi after changing scanEnabled on the shared wizard state.
 */
public interface BaseStateHolder {

	/**
	 * Checks if the view needs to adapt to the wizard state changes.
	 */
	public void refreshUi();

	/**
	 * Returns the handler used to take over of the BACK button.
	 * 
	 * @return Interface to the object that handles BACK key.
	 */
	public ActionModeListener getBackHandler();

}
