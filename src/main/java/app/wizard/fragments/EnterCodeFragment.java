/*
 * Shows a page where the user types a code and the host's current error message, enabling the Next
 * button only when the text is exactly 8 characters long. The host activity is bound in onAttach
 * through attachListener and cleared in onDetach. onActivityCreated looks up the views in the
 * activity, hooks a text watcher and the button, and calls updateView once. Every edit ends in
 * onAfterTextChanged, which reruns updateView. A Next click passes the typed text to the host's
 * submitCode, and onResume focuses the field and asks for the soft keyboard.
 */
package app.wizard.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.main.config.AppUtils;
import app.log.Logger;
import app.ui.setup.loader.TextChangeListener;
import app.ui.setup.loader.TextChangeWatcher;
import app.wizard.base.ActionModeListener;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class EnterCodeFragment extends Fragment implements ActionModeListener, OnClickListener, TextChangeListener {

	/**
	 * Common logger for this package.
	 */
	public final static Logger log = WizardActivity.LOG;

	/**
	 * Host set by attachListener and cleared in onDetach; updateView and onClick reach the shared
	 * wizard state and submitCode through it.
	 */
	public EnterCodeListener listener = null;

	public EditText codeField;

	public TextView errorView;

	public Button nextButton;

	/*
	 * 
	 * Helper methods.
	 * 
	 */

	/**
	 * Attaches a new {@link EnterCodeListener} to the fragment.
	 * 
	 * @param owner The owner able to create the {@link EnterCodeListener}.
	 * @throws RuntimeException - Thrown if the owner cannot create a {@link EnterCodeListener}.
	 */
	public final void attachListener(final Context owner) {
		// Both onAttach overloads route here, so a host that does not implement EnterCodeListener
		// fails at attach time with a RuntimeException rather than later on a click.
		if (owner instanceof EnterCodeListener) {
			this.listener = (EnterCodeListener) owner;
			log.trace("onAttach: listener attached %s", this.listener);
		} else {
			throw new RuntimeException(String.format("Internal Error: %s must implement OnFragmentInteractionListener", owner.toString()));
		}
	}

	/**
	 * Updates the state of this fragment.
	 */
	public final void updateView() {
		// The message comes from the shared wizard state, so an error the host stores there shows
		// up on the next refresh of this page.
		String errorText = this.listener.getWizardState().message;
		// Views stay null until onActivityCreated has run; the guard lets this method be called
		// before then.
		if (this.codeField != null && this.nextButton != null) {
			String codeText = this.codeField.getText().toString();
			// Only the exact length counts: 7 or 9 characters leave Next disabled and 8 enables
			// it; the characters themselves are not checked here.
			this.nextButton.setEnabled(codeText.length() == 8);
		}
		if (this.errorView != null) {
			this.errorView.setText(errorText);
			// A null or empty message hides the view with GONE, so it takes no layout space.
			this.errorView.setVisibility(!TextUtils.isEmpty(errorText) ? View.VISIBLE : View.GONE);
		}
		if (this.listener == null) {
			log.fine("ChooseActionFragment: Listener not initialized!");
		}
	}

	/*
	 * 
	 * Overridden Android callbacks.
	 * 
	 */

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// We need an activity to find the views
		Activity activity = getActivity();
		TextView descriptionView = (TextView) activity.findViewById(R.id.fragment_wizard__enter_code_tvDescriptionLoginEnterCode);
		if (descriptionView != null) {
			AppUtils.setHtmlText(descriptionView, getString(R.string.fragment_wizard__enter_code_m_tvDescriptionLoginEnterCode_text));
		}
		this.errorView = (TextView) activity.findViewById(R.id.fragment_wizard__enter_code_tvErrorMsgEnterCode);
		this.codeField = (EditText) activity.findViewById(R.id.fragment_wizard__enter_code_edCode);
		// The watcher reports back to this fragment, whose onAfterTextChanged reruns updateView
		// after each edit.
		this.codeField.addTextChangedListener(new TextChangeWatcher(this.codeField, this));
		this.nextButton = (Button) activity.findViewById(R.id.fragment_wizard__enter_code_btEnterCodeNext);
		this.nextButton.setOnClickListener(this);
		// First pass, so the button and error view match the current text and wizard state before
		// any edit.
		updateView();
	}

	@Override
	public void onAttach(Context owner) {
		super.onAttach(owner);
		attachListener(owner);
	}

	@Override
	public void onClick(View v) {
		if (v == this.nextButton) {
			String codeText = this.codeField.getText().toString();
			// true is passed as goBackIfFailed, unlike the scanned-code path in
			// LoginMethodFragment, which passes false.
			this.listener.submitCode(codeText, true);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate and return the layout
		View view = inflater.inflate(R.layout.fragment_wizard__enter_code, container, false);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onAttach(final Activity owner) {
		super.onAttach(owner);
		attachListener(owner);
	}

	@Override
	public void onResume() {
		super.onResume();
		//Popup keyboard
		this.codeField.requestFocus();
		// The keyboard is requested only after the field has taken focus; if no input manager is
		// returned the request is skipped.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(this.codeField, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public boolean handleBack() {
		// leave the BACK event to the default behaviour
		return true;
	}

	@Override
	public void onBeforeTextChanged(TextView view, CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(TextView view, CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onAfterTextChanged(TextView view, Editable s) {
		// Only the after-change callback acts; the other two are empty, so the button state is
		// computed from the final text.
		updateView();
	}

	/**
	 * Callback interface for receiving UI events in the parent container.
	 */
	public interface EnterCodeListener extends WizardHost {

	}

}
