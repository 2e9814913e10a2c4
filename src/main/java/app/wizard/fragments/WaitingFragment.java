/*
 * Wizard page shown while the host activity runs a login attempt. Back cancels the login through
 * the listener. When finishOnResume has been set, the page triggers a back press on its next
 * resume and so leaves itself.
 */
package app.wizard.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.log.Logger;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;

/**
 * Page shown while a connection attempt runs. It displays the status text held in the shared
 * settings, and onStateChanged redraws it.
 */
public class WaitingFragment extends Fragment implements WaitingCallback {
    public TextView statusText;

    /**
     * The host must also offer cancelLogin, which back on this page calls.
     */
    public interface WaitingListener extends WizardHost {
        void cancelLogin();
    }

    public static final Logger log = WizardActivity.LOG;
    public WaitingListener listener = null;
    public boolean initialized = false;
    /**
     * When true at onResume, the page posts a back press to the activity; handleBack clears it.
     */
    public boolean finishOnResume = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    public final void attachListener(Context activity) {
        // Throws if the host does not implement WaitingListener, since handleBack and showStatus
        // call it.
        if (activity instanceof WaitingListener) {
            listener = (WaitingListener) activity;
            log.trace("onAttach: listener attached %s", listener);
        } else {
            throw new RuntimeException(String.format(
                    "Internal Error: %s must implement OnFragmentInteractionListener",
                    activity.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard__waiting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.initialized = false;
        Activity hostActivity = this.getActivity();
        statusText = (TextView) hostActivity.findViewById(R.id.fragment_wizard__waiting_txtWaiting);

        showStatus();
    }

    @Override
    public boolean handleBack() {
        // Cancels the running login and clears finishOnResume, so a later resume does not post
        // another back press.
        this.listener.cancelLogin();
        this.finishOnResume = false;
        return true;
    }

    public final void showStatus() {

        // Reads statusText from the shared wizard state. Code that changes that field must call
        // onStateChanged for the page to show the new text.
        statusText.setText(listener.getWizardState().statusText);

        if (this.listener == null) {
            log.fine("ChooseActionFragment: Listener not initialized!");
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.finishOnResume) {
            // leave the page from a posted task instead of directly inside onResume
            Handler goBackHandler = new Handler();
            goBackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                }
            }, 0);
        }
    }

    @Override
    public void onStateChanged() {
        this.showStatus();
    }
}
