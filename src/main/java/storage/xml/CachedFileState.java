package storage.xml;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.AppUtils;
import app.log.Logger;
import storage.xml.SyncedXmlFile.SyncState;

import java.io.File;

/**
 * Handles the information of the cached file state used in the detection of file changes.
 */
public class CachedFileState {

    // The logger
    public Logger logger = null;

    // The file handle
    public File file;

    // Indicates if cache state initialization was done
    public boolean initialized = false;

    // The last known size of the file
    public long size = 0;

    // The last known date of the file
    public long lastModified = 0;

    // Synchronization state of the file
    public SyncState syncState = SyncState.NotSynchronized;

    // The set of shared preferences used to temporally save the file state
    public SharedPreferences prefs;

    /**
     * Basic constructor for {@link CachedFileState}.
     * 
     * @param context Shared preferences initialization context (may be <code>null</code> to
     *            disabled this feature)
     * @param name Name of the internal file state; the context package name is prepended to it
     * @param externalFile The file whose state is cached
     * @param logger Object used to display debug trace
     */
    public CachedFileState(Context context, String name, File externalFile, Logger logger) {
        // reset variables
        this.logger = logger;
        // The logger must not be null when a context is given, because it is used below.
        this.file = externalFile;

        // init the preferences
        if (context == null) {
            this.prefs = null;
        } else {
            // The context package name plus the given name keeps separate preference files per
            // cached file.
            String prefsName = context.getPackageName() + "." + name;
            this.logger.warn("CachedFileState: state file name='%s'", prefsName);
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    /**
     * Method that saves the last known state of the external file.
     * 
     * @param syncState Synchronization state of the file
     */
    public void save(SyncState syncState) {
        // The size and date are taken from the file now, not passed in, so save records whatever
        // is on disk at this moment.
        this.initialized = true;
        this.size = file.length();
        this.lastModified = file.lastModified();
        this.syncState = syncState;

        if (prefs != null) {
            // remember last known file state in the shared preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("init", initialized);
            editor.putLong("size", size);
            editor.putLong("lastModified", lastModified);
            editor.putString("syncState", syncState.name());
            // apply() writes asynchronously; the fields above already hold the new values even if
            // persisting is delayed.
            editor.apply();

            logger.warn("CachedFileState.write: initialized='%b'", initialized);
            logger.warn("CachedFileState.write: file size='%d'", size);
            logger.warn("CachedFileState.write: last modified='%tc'", lastModified);
            logger.warn("CachedFileState.write: synchronization state='%s'", syncState);
        }
    }

    /**
     * Loads the last locally saved state of the external file.
     */
    public void load() {
        // Without preferences load does nothing and the fields keep their defaults or the values
        // from the last save.
        if (prefs != null) {
            this.initialized = prefs.getBoolean("init", false);
            this.size = prefs.getLong("size", 0);
            this.lastModified = prefs.getLong("lastModified", 0);
            // A missing or unknown stored name falls back to NotSynchronized.
            this.syncState = AppUtils.parseEnumOr(SyncState.class, prefs.getString("syncState", null),
                SyncState.NotSynchronized);
            logger.warn("CachedFileState.read: initialized='%b'", initialized);
            logger.warn("CachedFileState.read: file size='%d'", size);
            logger.warn("CachedFileState.read: last modified='%d'", lastModified);
            logger.warn("CachedFileState.read: synchronization state='%s'", syncState);
        }
    }

    /**
     * Method that allows to reset the state of the cache and allow the update of the internal file
     * on next synchronization attempt.
     */
    public void reset() {
        // Stores the current size and date with NotSynchronized, so a later check still sees the
        // file as unchanged unless it differs on disk.
        save(SyncState.NotSynchronized);
    }

    /**
     * Method that returns the synchronization state of the internal file
     * 
     * @return Last known synchronization state
     */
    public SyncState getSyncState() {
        return syncState;
    }
}
