/*
 * Keeps the list of scan choices: built-in options registered by key, plus installed apps passed
 * to onAppsLoaded by a loader that the constructor runs on a new thread. Every change goes through
 * refreshOptions, which rebuilds sortedOptions and the title and key arrays that
 * populatePreference hands to a ListPreference. registerOptions and onAppsLoaded may run in either
 * order, because each one re-sorts whatever is present at that moment. refreshOptions and the
 * lookups are synchronized on the registry.
 */
package com.obmeren.barcode.camera.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.util.Log;

import com.milerio.android.bluescanner.full.R;

import android.os.Build;
import app.activities.AppEntry;
import app.activities.AppLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanOptionRegistry implements Comparator, AppLoader.Listener {
    public static class ScanOptionLoader extends AppLoader {

        @Override
        public AppEntry toEntry(PackageManager pm, ResolveInfo resInfo, String label) {
            // Wraps each resolved app as an InstalledScanOption, which is the type that
            // onAppsLoaded casts its entries to.
            return new InstalledScanOption(pm, resInfo, label);
        }
    }

    public static ScanOptionRegistry instance;
    public ScanOptionLoader loader;

    /**
     * Built-in options by key; putting the same key again replaces the earlier option instead of
     * adding a duplicate.
     */
    public Map<String, ScanOption> optionsByKey = new HashMap<String, ScanOption>();
    /**
     * Null until onAppsLoaded first runs; refreshOptions skips it while it is null.
     */
    public List<InstalledScanOption> externalOptions = null;
    /**
     * Built-in options first, then installed ones, each group ordered by title; rebuilt from
     * scratch on every refresh.
     */
    public List<ScanOption> sortedOptions = new ArrayList<ScanOption>();

    /**
     * Titles and keys sit at the same indexes as sortedOptions; both arrays stay null until the
     * first rebuild.
     */
    public String[] entries = null;
    public String[] entryValues = null;

    public ScanOptionRegistry(Context context) {
        loader = AppLoader.createLoader(ScanOptionLoader.class, context, this);
        // Set before the thread is started, so the loader's run sees the action.
        loader.action = "com.google.zxing.client.android.SCAN";
        new Thread(loader, ScanOptionLoader.class.getCanonicalName()).start();
    }

    /**
     * Below API level 8 only one built-in option, "$landscape", is added, with a generic title;
     * from level 8 on there are three: "$landscape", "$portrait" and "$system". Either way, the
     * list is then re-sorted together with any installed options.
     */
    public synchronized void registerOptions(Context context, Class<?> entryPointActivityClass, Class<?> builtinActivityClass) {
        // Define the built-in options
        if (Build.VERSION.SDK_INT < 8) {
            InternalScanOption pai = new InternalScanOption("$landscape", context, R.string.zxing_preferences_camera_scanner_internal);
            optionsByKey.put(pai.key, pai);
        } else {
            InternalScanOption pai = new InternalScanOption("$landscape", context, R.string.zxing_preferences_camera_scanner_internal_landscape);
            optionsByKey.put(pai.key, pai);
            pai = new InternalScanOption("$portrait", context, R.string.zxing_preferences_camera_scanner_internal_portrait);
            optionsByKey.put(pai.key, pai);
            pai = new InternalScanOption("$system", context, R.string.zxing_preferences_camera_scanner_internal_system);
            optionsByKey.put(pai.key, pai);
        }

        refreshOptions();
    }

    public synchronized void refreshOptions() {
        // Cleared first, so repeated refreshes never pile up copies.
        sortedOptions.clear();
        sortedOptions.addAll(optionsByKey.values());
        if (externalOptions != null)
            sortedOptions.addAll(externalOptions);
        Collections.sort(sortedOptions, this);
        rebuildArrays();
    }

    public synchronized ScanOption getDefaultOption() {
        // Null while nothing is registered or loaded; otherwise the first sorted entry, which is a
        // built-in option whenever one exists.
        return sortedOptions.size() == 0 ? null : sortedOptions.get(0);
    }

    // Built-in options come before installed ones, otherwise ordered by title
    @Override
    public int compare(Object o1, Object o2) {
        ScanOption opt1 = (ScanOption) o1;
        ScanOption opt2 = (ScanOption) o2;

        // Built-in here means not an InstalledScanOption; isBuiltIn is not consulted.
        if (opt1 instanceof InstalledScanOption && !(opt2 instanceof InstalledScanOption)) {
            return 1;
        } else if (!(opt1 instanceof InstalledScanOption) && opt2 instanceof InstalledScanOption) {
            return -1;
        } else {
            // Titles compare by String.compareTo, so the order is case-sensitive by character
            // code: "Zebra" sorts before "apple".
            return opt1.getTitle().compareTo(opt2.getTitle());
        }
    }

    /**
     * Linear search of the sorted list; a null key or no match gives null, and when two options
     * share a key the first in sort order wins.
     */
    public synchronized ScanOption findByKey(String key) {
        ScanOption opt = null;

        if (key != null) {
            for (ScanOption _opt : sortedOptions) {
                if (_opt.getKey().equals(key)) {
                    opt = _opt;
                    break;
                }
            }
        }

        return opt;
    }

    public synchronized void populatePreference(ListPreference listPref) {
        Log.i("DADE", "populate list preferences => " + sortedOptions);
        // Before the first rebuild both arrays are null, so the preference gets empty lists
        // instead.
        boolean rebuilt = entryValues != null && entries != null;

        String[] _entries = rebuilt ? entries : new String[0];
        String[] _entryValues = rebuilt ? entryValues : new String[0];

        listPref.setEntries(_entries);
        listPref.setEntryValues(_entryValues);
    }

    @Override
    public void onAppsLoaded(List<AppEntry> appEntries) {
        // Built in a local list and assigned only once complete, replacing any earlier results.
        List<InstalledScanOption> _entries = new ArrayList<InstalledScanOption>();

        for (Object appEntry : appEntries) {
            // Throws ClassCastException if an entry is not an InstalledScanOption.
            _entries.add((InstalledScanOption) appEntry);
        }

        this.externalOptions = _entries;

        refreshOptions();
    }

    /**
     * refreshOptions calls this under the registry lock; for example, sorted options [A, B] give
     * entries {A's title, B's title} and entryValues {A's key, B's key}.
     */
    public void rebuildArrays() {
        String[] labels = new String[sortedOptions.size()];
        String[] values = new String[sortedOptions.size()];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = sortedOptions.get(i).getTitle();
            values[i] = sortedOptions.get(i).getKey();
        }

        entries = labels;
        entryValues = values;
    }
}
