/*
 * Mutable holder for permission options: an enabled flag, a showAgain flag and a list of entry
 * strings, all off and empty when created.
 */
package app.permission;

import java.util.ArrayList;
import java.util.List;

public class PermissionOptions {

    public boolean enabled;
    public boolean showAgain;
    public List<String> entries;

    public PermissionOptions() {
        entries = new ArrayList<String>();
        enabled = false;
        showAgain = false;
    }

    public final void clearEntries() {
        entries.clear();
    }

    public final void setShowAgain(boolean showAgain) {
        this.showAgain = showAgain;
    }

    /**
     * A null list is ignored; other lists are appended, so duplicates are kept.
     */
    public final void addEntries(List<String> entries) {

        if (entries != null) {
            this.entries.addAll(entries);
        }

    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
