/*
 * Hosts the connections list screen: a static launcher checks the connection lock and either hands
 * the intent to a password prompt or starts the activity directly, and onCreate then restores or
 * creates the SavedState and places a ConnectionsFragment in the container. The activity serves
 * that fragment through the listener methods getSavedState, refreshUi and getBackHandler, and back
 * presses go to the fragment first.
 */
package com.milerio.android.bluescanner.connections;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import app.common.AppUtils;
import app.config.LockConfig;
import app.connections.list.ConnectionsFragment;
import app.connections.list.SavedState;
import app.scanner.settings.PasswordConfigDialog;
import app.wizard.base.ActionModeListener;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.preference.PreferencesActivity;

public class ConnectionsActivity extends Activity implements ConnectionsFragment.FragmentInteractionListener {

    public enum ConnectionsViewMode {
        LIST
    }

    /**
     * Created or restored in initState during onCreate and written back in onSaveInstanceState;
     * null before onCreate runs.
     */
    public SavedState state = null;
    /**
     * Cached list fragment; once set, getListFragment returns it without any lookup.
     */
    public ConnectionsFragment listFragment = null;

    static public void launch(Activity activity) {

        Intent intent = new Intent(activity, ConnectionsActivity.class);

        boolean intercept = LockConfig.getInstance().isConnectionLocked();

        // A caller in PreferencesActivity while the settings lock is on has already passed the
        // settings prompt, so the second prompt is skipped; with the settings lock off the
        // connection prompt still shows.
        if (intercept && activity instanceof PreferencesActivity) {
            if (LockConfig.getInstance().isSettingsLocked()) {
                // the settings were already unlocked to get here, start without prompt
                intercept = false;

            }
        }

        if (intercept) {
            // The intent goes to the password prompt instead of being started here.
            PasswordConfigDialog.showPromptForIntent(activity, intent);
        } else {
            activity.startActivity(intent);
        }
    }

    public void initContent(final Bundle state) {
        setContentView(R.layout.activity_connections);

        initState(state);

        setupViews();

        // Called with the saved bundle first so that, after a recreation, the fragment the
        // FragmentManager restored under the LIST tag is reused instead of a second one being
        // created; the later call with null just returns this cached instance.
        getListFragment(state);

        ConnectionsViewMode viewMode = getViewMode();

        Fragment fragment = null;

        switch (viewMode) {
            case LIST:
                fragment = getListFragment(null);
                break;
        }

        // Replacing under this tag is what lets getListFragment find the fragment by tag after the
        // activity is recreated.
        final String fragmentTag = tagFor(viewMode);

        if (fragment != null) {

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.activity_connections, fragment, fragmentTag);
            fragmentTransaction.commit();

        }
    }

    public void initState(Bundle bundle) {
        if (bundle == null) {
            this.state = new SavedState();

        } else {
            this.state = SavedState.restoreState(bundle);
        }


    }

    public void saveState(Bundle bundle) {
        state.saveState(bundle);
    }

    @Override
    public void onBackPressed() {

        // The default back handling runs only when the fragment's handleBack returns true; false
        // leaves the activity as it is.
        ActionModeListener actionModeListener = getBackHandler();
        if (actionModeListener.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State goes into the same bundle that onCreate later hands to initState.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    public void setupViews() {
    }

    public ConnectionsViewMode getViewMode() {
        return ConnectionsViewMode.LIST;
    }

    static public void launchFromFragment(Fragment fragment) {

        Intent intent = new Intent(fragment.getActivity(), ConnectionsActivity.class);

        // Unlike launch there is no exception for the settings screen: any connection lock shows
        // the prompt.
        if (LockConfig.getInstance().isConnectionLocked()) {
            PasswordConfigDialog.showPromptForIntent(fragment.getActivity(), intent);
        } else {
            fragment.startActivity(intent);
        }
    }

    public String tagFor(ConnectionsViewMode mode) {
        // Built from the mode's enum class and constant name, and the same tag that
        // getListFragment searches for.
        return AppUtils.getQualifiedName(mode.getClass(), mode.name());
    }

    @Override
    public SavedState getSavedState() {
        return state;
    }

    /**
     * Returns the cached fragment if present; otherwise, with a bundle, looks it up by the LIST
     * tag, and creates a new one only if neither gives a fragment.
     */
    public final ConnectionsFragment getListFragment(Bundle bundle) {

        if (this.listFragment == null) {
            if (bundle != null) {
                // use fragment from saved state
                this.listFragment = (ConnectionsFragment) getFragmentManager().findFragmentByTag(
                        tagFor(ConnectionsViewMode.LIST));
            }
            if (this.listFragment == null) {
                // create new fragment
                this.listFragment = new ConnectionsFragment();
            }
        }

        return this.listFragment;
    }

    @Override
    public void refreshUi() {
        invalidateOptionsMenu();
    }

    @Override
    public ActionModeListener getBackHandler() {
        // Looks at the fragment currently in the container, not the cached listFragment; it throws
        // if the container is empty or holds a fragment that does not implement
        // ActionModeListener.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_connections);
        if (fragment == null)
            throw new RuntimeException("Internal Error: No fragment set!");

        if (!(fragment instanceof ActionModeListener))
            throw new RuntimeException(
                    "Internal Error: Fragment must implement ExtendedFragment");

        return (ActionModeListener) fragment;
    }
}
