package app.wizard.fragments;

import app.wizard.base.BaseStateHolder;

import com.milerio.android.bluescanner.wizard.WizardActivity;

/**
 * The owner activity of every wizard fragment; each fragment casts its Context to a subinterface
 * of this.
 */
public interface WizardHost extends BaseStateHolder {

	public void submitCode(String code, boolean goBackIfFailed);

	public void finishWizard();

	public void goToStep(WizardActivity.WizardPage page);

	public void onBarcodeUnavailable();

	/**
	 * Returns the current state of the wizard.
	 *
	 * @return The internal wizard state.
	 */
	public ConnectionSettings getWizardState();

}
