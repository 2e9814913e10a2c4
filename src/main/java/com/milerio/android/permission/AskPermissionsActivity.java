/*
 * Shows a list of the app's permission entries, each with a checkbox, and lets the user request
 * the denied ones singly or all at once, or go to settings. onCreate first refreshes the rationale
 * flag of each entry whose stored state is SET. When the activity was not opened from preferences
 * and nothing is missing, onCreate broadcasts completion and closes without building any UI. The
 * row adapter, the Accept-all handler, onResume and onRequestPermissionsResult all decide what to
 * show or request from each entry's grantResult and showAgain fields, then redraw the list with
 * notifyDataSetChanged.
 */
package com.milerio.android.permission;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.AppInfo;
import app.expiry.ScanService;
import app.permission.Permission;
import app.permission.PermissionEntry;
import app.permission.PermissionRequester;
import app.permission.PermissionStateStore;
import app.permission.PermissionUtils;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class AskPermissionsActivity extends ListActivity {
    public ArrayAdapter adapter;
    public Context appContext;
    public PermissionRequester permissionStore;
    public boolean startedFromPreferences;
    public Button acceptAllButton;

    public PermissionStateStore permissionConfig;

    /**
     * The shared PermissionStateStore must already exist when the activity is instantiated;
     * otherwise construction itself fails with a NullPointerException.
     */
    public AskPermissionsActivity() {
        PermissionStateStore instance = PermissionStateStore.instance;
        if (instance == null) {
            throw new NullPointerException("Internal Error: AskPermissionConfiguration instance must be created before use!");
        }
        this.permissionConfig = instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is set before super.onCreate and is formatted with the application's name.
        super.setTitle(this.getResources().getString(R.string.commons_preferences_permissions_settings_activity_title, new Object[]{AppInfo.getInstance().name}));
        super.onCreate(savedInstanceState);
        this.appContext = this.getApplicationContext();
        this.permissionStore = PermissionRequester.getInstance(this.appContext, 0);
        // When this flag is true, the list is always shown and the Done button closes the activity
        // without sending the finished broadcast.
        this.startedFromPreferences = this.getIntent().getBooleanExtra("START_PREFERENCES", false);
        List items = PermissionUtils.getPermissionEntries();
        // Entries are sorted by their labels, using this activity as the context for resolving
        // them.
        if (items != null) {
            Collections.sort(items, (Comparator)(o1, o2) -> PermissionEntry.compareByLabel(AskPermissionsActivity.this, (PermissionEntry)o1, (PermissionEntry)o2));
        }

        Iterator iterator = items.iterator();

        // The inner do-while skips entries whose state is not SET. Once the iterator runs out, the
        // UI-setup block runs and returns, so that block executes exactly once, after every entry
        // has been visited.
        while(true) {
            PermissionEntry entry;
            Permission permission;
            do {
                if (!iterator.hasNext()) {
                    if (!this.startedFromPreferences) {
                        // If no permission is missing, the successor activity is signalled and the
                        // activity finishes before any layout is set.
                        EnumSet missing = PermissionUtils.findMissingPermissions(this.appContext, true, true, (EnumSet)null, false);
                        if (missing.isEmpty()) {
                            PermissionRequester.sendFinishedBroadcast(this, this.permissionStore.successorActivity);
                            this.finish();
                            return;
                        }
                    }

                    this.setContentView(R.layout.commons_ask_permission_window_list_activity);
                    // The adapter is built over a fresh result of getPermissionEntries.
                    this.adapter = new PermissionListAdapter(this, R.layout.commons_ask_permission_window_list_item, PermissionUtils.getPermissionEntries());
                    Button doneButton = (Button) super.findViewById(R.id.commons_permissions_done_button);
                    doneButton.setOnClickListener((v) -> {
                        if (!this.startedFromPreferences) {
                            PermissionRequester.sendFinishedBroadcast(this.appContext, this.permissionStore.successorActivity);
                        }

                        this.finish();
                    });

                    // The same variable is reused for the settings button. A click sends an
                    // OPEN_SETTINGS callback broadcast rather than opening settings itself.
                    doneButton = (Button) super.findViewById(R.id.commons_permissions_settings_button);
                    doneButton.setOnClickListener((v) ->
                        PermissionRequester.sendCallbackBroadcast(this.appContext, PermissionRequester.buildActionName("OPEN_SETTINGS", this.appContext.getApplicationContext()))
                    );
                    this.acceptAllButton = (Button) super.findViewById(R.id.commons_permissions_accept_all_button);
                    // Collects the manifest names of entries that are denied (grantResult -1) and
                    // still have showAgain set. Example: A is denied with showAgain, B is granted
                    // (0) and C is denied without showAgain; only A is requested. When nothing
                    // qualifies, no request is made. Request code 999900 sends the results to
                    // onRequestPermissionsResult.
                    this.acceptAllButton.setOnClickListener((v) -> {
                        ArrayList permissionList = new ArrayList();
                        Iterator itemIterator = PermissionUtils.getPermissionEntries().iterator();

                        while(true) {
                            PermissionEntry item;
                            do {
                                if (!itemIterator.hasNext()) {
                                    if (!permissionList.isEmpty()) {
                                        ActivityCompat.requestPermissions(AskPermissionsActivity.this, (String[])permissionList.toArray(new String[0]), 999900);
                                    }

                                    return;
                                }

                                item = (PermissionEntry)itemIterator.next();
                            } while(item.grantResult != -1 || !item.showAgain);

                            permissionList.add(item.permission.manifestName);
                            PermissionUtils.log.warn("android.content.pm.PackageManager.PERMISSION_DENIED && item.getShowAgain(): " + item.permission);
                        }
                    });
                    this.setListAdapter(this.adapter);
                    return;
                }

                entry = (PermissionEntry)iterator.next();
                permission = entry.permission;
            } while(this.permissionConfig.getPermissionState(permission) != PermissionStateStore.PermissionSetState.SET);

            // Only SET entries get showAgain from the system rationale check; every other entry
            // keeps its current flag.
            entry.showAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission.manifestName);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are handled only for request code 999900 and only when both arrays are
        // non-empty, since a cancelled request delivers empty arrays.
        if (permissions.length > 0 && grantResults.length > 0 && requestCode == 999900) {
            for(int i = 0; i < permissions.length; ++i) {
                Permission permission = Permission.fromManifestName(permissions[i]);
                PermissionEntry currentItem = null;
                // This is a linear scan over all entries. If two entries share the permission, the
                // last one found wins.
                Iterator itemIterator = PermissionUtils.getPermissionEntries().iterator();

                while(itemIterator.hasNext()) {
                    PermissionEntry item = (PermissionEntry)itemIterator.next();
                    if (item.permission == permission) {
                        currentItem = item;
                    }
                }

                if (currentItem != null) {
                    boolean isChecked = true;
                    // For a permission already marked SET, showAgain follows the system rationale
                    // answer. Otherwise the code stores has_been_set_ plus the manifest name as
                    // true in the preferences and leaves showAgain true.
                    if (this.permissionConfig.getPermissionState(permission) == PermissionStateStore.PermissionSetState.SET) {
                        isChecked = ActivityCompat.shouldShowRequestPermissionRationale(this, currentItem.permission.manifestName);
                    } else {
                        this.permissionConfig.preferences.putBoolean("has_been_set_" + permission.manifestName, true);
                        isChecked = true;
                    }

                    currentItem.showAgain = isChecked;
                    // The raw system result is stored: 0 means granted and -1 means denied, and
                    // both the checkbox and the Accept-all filter read this value.
                    currentItem.grantResult = grantResults[i];
                    // For a required entry this starts license acquisition whatever the grant
                    // result was, provided the license is usable and the app has not expired.
                    if (currentItem.isRequired && ((TApplication) this.getApplication()).getLicenseManager().isLicenseUsable() && !((TApplication) this.getApplication()).isExpired()) {
                        PermissionUtils.log.error("Validation started due to a Storage Permission granted event (MOAS license file check!)", new Object[0]);
                        ((TApplication) this.getApplication()).getLicenseValidator().acquireLicense();
                    }
                }
            }

            // Redraws every row so the checkboxes reflect the new grantResult and showAgain
            // values.
            this.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        // Becomes true when any entry is neither granted (0) nor denied without a rationale. In
        // other words, an entry still denied with showAgain set, or holding any other result
        // value, enables Accept all.
        boolean someChecked = false;
        PermissionUtils.findMissingPermissions(this.appContext, true, true, (EnumSet)null, false);
        Iterator itemIterator = PermissionUtils.getPermissionEntries().iterator();

        while(true) {
            PermissionEntry item;
            do {
                if (!itemIterator.hasNext()) {
                    // The button and the list are updated before super.onResume is called.
                    this.acceptAllButton.setEnabled(someChecked);
                    this.adapter.notifyDataSetChanged();
                    super.onResume();
                    return;
                }

                item = (PermissionEntry)itemIterator.next();
            } while((item.grantResult == -1 && !item.showAgain) || item.grantResult == 0);

            someChecked = true;
        }
    }

    /**
     * Builds one row per entry from the entry at each position. A granted entry shows a checked
     * box, and tapping it asks for settings. A denied entry without a rationale shows an unchecked
     * box that also asks for settings. Any other entry shows an unchecked box, and tapping it
     * requests that single permission with code 999900.
     */
    public class PermissionListAdapter extends ArrayAdapter<PermissionEntry> {
        public List<PermissionEntry> items;
        public int resourceId;
        public ArrayList<View> viewCache;
        public LayoutInflater inflater;

        public PermissionListAdapter(Context context, int resourceId, List<PermissionEntry> items) {
            super(context, resourceId, items);
            this.resourceId = resourceId;
            this.items = items;
            this.viewCache = new ArrayList();
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(this.resourceId, (ViewGroup)null);
            }

            // ArrayList.set throws past the current size, so the cache is padded with nulls first.
            // Example: the first call with pos 3 on an empty cache adds four nulls and then
            // replaces index 3.
            this.viewCache.ensureCapacity(pos + 1);

            while(this.viewCache.size() < pos + 1) {
                this.viewCache.add((View)null);
            }

            this.viewCache.set(pos, convertView);
            TextView tvd = (TextView)convertView.findViewById(R.id.commons_permissions_textView_details);
            tvd.setText(this.items.get(pos).permission.explanation);
            TextView tvt = (TextView)convertView.findViewById(R.id.commons_permissions_textView_title);
            tvt.setText(this.items.get(pos).permission.groupLabel);
            CheckBox box = (CheckBox)convertView.findViewById(R.id.commons_permissions_checkbox);
            // A recycled convertView may still carry another row's listener, so that listener is
            // cleared before a new one is attached.
            box.setOnClickListener((View.OnClickListener)null);
            if (this.items.get(pos).grantResult == 0) {
                box.setChecked(true);
                box.setOnClickListener((clickedView) -> {
                    String callSettingsAction = PermissionRequester.buildActionName("OPEN_SETTINGS", AskPermissionsActivity.this.appContext.getApplicationContext());
                    PermissionRequester.sendCallbackBroadcast(AskPermissionsActivity.this.appContext, callSettingsAction);
                });
            } else if (!this.items.get(pos).showAgain) {
                box.setChecked(false);
                box.setOnClickListener((clickedView) -> {
                    String callSettingsAction = PermissionRequester.buildActionName("OPEN_SETTINGS", AskPermissionsActivity.this.appContext.getApplicationContext());
                    PermissionRequester.sendCallbackBroadcast(AskPermissionsActivity.this.appContext, callSettingsAction);
                });
            } else {
                box.setChecked(false);
                // The lambda captures pos, so a click requests the permission of the row the view
                // was last bound to.
                box.setOnClickListener((view) -> ActivityCompat.requestPermissions(AskPermissionsActivity.this, new String[]{this.items.get(pos).permission.manifestName}, 999900));
            }

            // The text has changed, so both text views request a new layout pass to fit their new
            // content.
            tvd.requestLayout();
            tvt.requestLayout();

            return convertView;
        }
    }
}
