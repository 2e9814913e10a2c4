/*
 * Hosts the host-settings fragment and owns the HostState it edits. On a fresh start onCreate
 * builds the state from the current session editor, matching its host and port against the
 * predefined server options or falling back to CUSTOM. After a recreation it restores the state
 * from the saved bundle instead. The fragment reaches the state, closing and refreshing through
 * the listener methods, so model must be set before the fragment asks for it, and
 * onSaveInstanceState writes it back for the next onCreate.
 */
package com.milerio.android.bluescanner.preference.host;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;

import app.host.settings.HostFragment;
import app.host.settings.HostState;
import app.host.settings.ServerOption;
import app.host.settings.ServerOptionList;
import c.d.a.f.editor.ScanActionEditor;
import app.log.Logger;
import app.log.LogManager;

import com.milerio.android.bluescanner.full.R;

/**
 * The activity showing the fragment for changing the host settings.
 */
public class HostActivity extends Activity implements HostFragment.HostFragmentListener {

	/** The logger for this activity. */
	public static final Logger LOG = LogManager.getLogger("ACME Change Host");

	/**
	 * Set in onCreate on both paths and then shared with the fragment through getState; null until
	 * onCreate has run.
	 */
	public HostState model = null;
	/**
	 * Either the fragment this activity added on a fresh start or, after recreation, the one the
	 * fragment manager restored under R.id.activity_host.
	 */
	public HostFragment fragment = null;

	/**
	 * Constructor for <code>HostActivity</code>.
	 */
	public HostActivity() {
		// ... nothing to do ...
	}

	@Override
	public HostState getState() {
		return this.model;
	}

	@Override
	public void finishHost() {
		finish();
	}

	/** The fragment's views show the state again. */
	@Override
	public void refreshUi() {
		fragment.syncViews();
	}

	/** The host screen has no back handling of its own. */
	@Override
	public app.wizard.base.ActionModeListener getBackHandler() {
		return null;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host);

		// Fresh start: derive the state from the current settings; a recreated activity takes what
		// onSaveInstanceState stored instead.
		if (savedInstanceState == null) {
			final HostState state = new HostState();
			final ScanActionEditor current = state.getSettings().getSession();
			final String host = current.getText();
			final int port = current.getValue();
			boolean found = false;
			// select the predefined server matching the current host and port
			for (final ServerOptionList.ServerType type : ServerOptionList.ServerType.values()) {
				final ServerOption server = state.options.findOption(type);
				// The first type in enum order whose option has the same host text and port wins
				// and the loop stops; a null option for a type is skipped.
				if ((server != null)
					&& TextUtils.equals(host, server.host) && (port == server.port)) {
					state.setType(type);
					found = true;
					break;
				}
			}
			// No option matched both host and port, so the type is CUSTOM; host and port are
			// copied into the state in either case.
			if (!found) {
				state.setType(ServerOptionList.ServerType.CUSTOM);
			}
			state.host = host;
			state.port = port;
			this.model = state;
		} else {
			this.model = HostState.fromBundle(savedInstanceState);
		}
		// Runs on both paths, so a restored state also gets this activity as context and freshly
		// loaded labels.
		this.model.context = this;
		this.model.options.loadLabels(this);

		// Only a fresh start adds the fragment; after recreation the fragment manager re-adds it
		// itself, so the field is just pointed at that existing one.
		if (savedInstanceState == null) {
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (this.fragment == null) {
				this.fragment = new HostFragment();
			}
			transaction.add(R.id.activity_host, this.fragment);
			transaction.commit();
		} else {
			this.fragment = (HostFragment) getFragmentManager().findFragmentById(R.id.activity_host);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The model is written before the superclass call, which saves the fragment state into the
		// same bundle.
		this.model.saveToBundle(outState);
		super.onSaveInstanceState(outState);
	}
}
