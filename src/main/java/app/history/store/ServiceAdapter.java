/*
 * Adapts a DBService to the export listener; isServiceEnabled reads the static DBService.enabled
 * flag, not the held instance.
 */
package app.history.store;

import com.milerio.android.bluescanner.database.DBService;

public class ServiceAdapter implements HistoryStore.ExportListener {
    public final DBService service;

    public ServiceAdapter(DBService service) {
        this.service = service;
    }

    @Override
    public boolean isServiceEnabled() {
        return DBService.enabled;
    }
}
