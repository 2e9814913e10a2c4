/*
 * Shows the details of one history entry in a MessageFragment. On first start the HistoryState
 * comes from the launching intent's extra under HistoryState.stateKey, and after recreation from
 * the saved bundle. The fragment reaches that state through getScanner, and back presses go to the
 * fragment first.
 */
package com.milerio.android.bluescanner.historyview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import app.scan.dialog.MessageFragment;
import app.scan.dialog.MessageHandler;
import app.history.view.HistoryState;
import app.wizard.base.ActionModeListener;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;

/**
 * Activity for showing details of current selected item in History.
 * 
 *
 */
public class HistoryViewActivity_Detail extends Activity implements MessageFragment.Listener {

    public HistoryState state = null;

    public MessageFragment detailFragment = null;

    static {
        Logger log = HistoryViewActivity.LOG;
    }

    /**
     * Hands the fragment this activity's HistoryState as its MessageHandler.
     */
    @Override
    public MessageHandler getScanner() {
        return state;
    }

    /**
     * An intent without the state extra falls back to an empty HistoryState instead of leaving
     * state null.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            this.state = (HistoryState) intent.getParcelableExtra(HistoryState.stateKey);
            if (this.state == null) {
                this.state = new HistoryState();
            }
        } else {
            this.state = HistoryState.fromBundle(savedInstanceState);
        }
    }

    /**
     * Needs state to be set, which restoreState does during onCreate.
     */
    public void saveState(Bundle outState) {
        state.writeToBundle(outState);
    }

    @Override
    public void onBackPressed() {
        if (getBackHandler().handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_history_view__detail);
        restoreState(savedInstanceState);
        // Create detail view
        if (detailFragment == null) {
            detailFragment = MessageFragment.newInstance();
        }
        if (detailFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_history_view__detail, detailFragment);
            transaction.commit();
        }
    }

    /** The menu shows what the current state allows. */
    @Override
    public void refreshUi() {
        invalidateOptionsMenu();
    }

    /**
     * The fragment in the detail container must implement ActionModeListener; otherwise back
     * handling fails with a RuntimeException.
     */
    @Override
    public ActionModeListener getBackHandler() {
        Fragment fragment = getFragmentManager().findFragmentById(
                R.id.activity_history_view__detail);
        if (fragment == null) {
            throw new RuntimeException("Internal Error: No fragment set!");
        } else if (!(fragment instanceof ActionModeListener)) {
            throw new RuntimeException("Internal Error: Fragment must implement ExtendedFragment");
        }
        return (ActionModeListener)fragment;
    }

}
