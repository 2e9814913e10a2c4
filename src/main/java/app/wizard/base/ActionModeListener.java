package app.wizard.base;

/**
 * Generic interface used for very simple action mode callbacks.
 * <p>
 * Used as a part of an internal (interface based) fragment communication.
 */
public interface ActionModeListener {

	/**
	 * Handles the global BACK button. If the method returns TRUE then the
	 * default behaviour is applied.
	 * 
	 * @return TRUE to indicate that the event was NOT handled by this method.
	 */
	public boolean handleBack();

}
