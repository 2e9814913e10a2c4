package storage.xml;

import android.content.Context;

import app.common.AppUtils;
import app.log.Logger;
import app.support.StorageDirs;

import java.io.File;
import java.io.IOException;

/**
 * XML file that is kept as an internal copy of an external file. The internal file is updated
 * whenever the external file changes.
 */
public abstract class SyncedXmlFile extends XmlFileBase {

    /**
     * Synchronization state of the external files respect to the internal file.
     */
    public enum SyncState {

        /**
         * The internal file is not synchronized with the external file
         */
        NotSynchronized,

        /**
         * The synchronization process is not applicable
         */
        NotApplicable,

        /**
         * The internal file is synchronized with the external file
         */
        Synchronized;
    }

    // application context
    public Context context;

    // Name of the cached file state
    public String fileName;

    // Internal file, located in application files dir
    public File internalFile;

    // External file, located in the download dir
    public File externalFile;

    // Cached value of the external file
    public CachedFileState cache;

    // indicates if the cache value is storing an unsynchronized file state
    public boolean pendingSync;

    /**
     * Basic constructor to create a synchronized structure file.
     * 
     * @param context Application context
     * @param name Name of the XML object
     * @param fileName Name of the cached file state
     * @param logger Object used to display debug trace
     */
    public SyncedXmlFile(Context context, String name, String fileName, Logger logger) {
        // logger must not be null here, since it is used directly below.
        super(logger);

        // save the object context
        this.context = context;

        // Name of the cached file state
        this.fileName = fileName;

        // No cached value of the external file
        this.cache = null;

        // The cached value has not a file state not synchronized
        this.pendingSync = false;

        logger.debug("LIC: XMLFileBaseExt: file name='%s'", name);
    }

    @Override
    public void readFile(String fileName) throws XmlFileException {
        // Same as the base read, plus clearing pendingSync only when parsing and cleanup both
        // succeed.
        try {
            // initialize the file for the read
            openRead(fileName);

            // read the file
            parseDocument(fileName);
        } finally {
            cleanup();
        }
        // reset the pending synchronization flag
        this.pendingSync = false;
    }

    /**
     * Any copy failure propagates as IOException; on success the state is always Synchronized.
     */
    public SyncState copyFile() throws IOException {
        AppUtils.copyFile(externalFile, internalFile);
        if (_logger != null) {
            _logger.debug("LIC: XMLFileBaseExt.synchronizeFile: file synchronized.");
        }

        return SyncState.Synchronized;
    }

    public boolean hasInternalFile() {
        return internalFile != null && internalFile.exists();
    }

    public String getInternalPath() {
        return (internalFile == null) ? null : internalFile.getAbsolutePath();
    }

    public boolean hasExternalChanged() {
        // A missing external file never counts as changed, even if the internal copy is missing
        // too.
        if (externalFile == null || !externalFile.exists()) {
            if (_logger != null) {
                _logger.debug("LIC: XMLFileBaseExt.isExternalFileChanged: No external file.");
            }
            return false;
        }

        boolean hasInternal = hasInternalFile();
        // cache must be set through setFileName() with a non-null name before this is called, or
        // it throws.
        boolean isApplicable = cache.syncState != SyncState.NotApplicable;
        boolean sizeChanged = externalFile.length() != cache.size;
        boolean dateChanged = externalFile.lastModified() != cache.lastModified;

        if (isApplicable) {
            if (_logger != null) {
                _logger.debug("LIC: XMLFileBaseExt.isExternalFileChanged: File applicable.");
            }

            if (!hasInternal) {
                if (_logger != null) {
                    _logger.debug("LIC: XMLFileBaseExt.isExternalFileChanged: No internal file.");
                }
            } else if (sizeChanged) {
                if (_logger != null) {
                    _logger.debug("LIC: XMLFileBaseExt.isExternalFileChanged: Size changed.");
                }
            } else if (dateChanged) {
                if (_logger != null) {
                    _logger.debug("LIC: XMLFileBaseExt.isExternalFileChanged: Date changed.");
                }
            }
        }

        // NotApplicable suppresses all change detection; otherwise a missing internal copy, or any
        // difference in size or date from the cached state, counts as changed.
        return isApplicable && (!hasInternal || sizeChanged || dateChanged);
    }

    public boolean hasAnyFile() {
        return hasInternalFile() || (externalFile != null && externalFile.exists());
    }

    public boolean needsSync() {
        // pendingSync stays true after a copy until readFile() succeeds, so the new internal file
        // is parsed even when the external one no longer looks changed.
        return pendingSync || hasExternalChanged();
    }

    /**
     * Copies the external file to the internal file if the external file has changed.
     * 
     * @return Synchronization state of the internal file
     * @throws IOException The file could not be copied
     */
    public SyncState synchronizeFile() throws IOException {
        // get all the paths
        String external = externalFile.getAbsolutePath();

        if (_logger != null) {
            _logger.debug("LIC: XMLFileBaseExt.synchronizeFile: IN");
        }
        String internal = internalFile.getAbsolutePath();
        if (_logger != null) {
            _logger.debug("LIC: XMLFileBaseExt.synchronizeFile: internal='%s'", internal);
            _logger.debug("LIC: XMLFileBaseExt.synchronizeFile: external='%s'", external);
        }

        // check if the file has changed
        if (hasExternalChanged()) {
            // copy the file
            SyncState syncState = copyFile();
            // modify the date to the selected
            externalFile.setLastModified(System.currentTimeMillis());
            // save the new state of the file
            cache.save(syncState);

            // the cache has now a file state not synchronized
            pendingSync = true;
        } else {
            if (_logger != null) {
                _logger.debug("LIC: XMLFileBaseExt.synchronizeFile: external file not changed");
            }
        }

        // cache is never null when this point is reached normally, because hasExternalChanged
        // would already have failed.
        return (cache == null) ? SyncState.NotApplicable : cache.getSyncState();
    }

    /**
     * Method to load the file name without load the file to memory.
     * 
     * @param fileName File name to be applied
     */
    public void setFileName(String fileName) {
        if (_logger != null) {
            _logger.debug("LIC: XMLFileBaseExt.applyFileName: file name='%s'", fileName);
        }

        // A null name clears all three, turning off synchronization until a name is set again.
        if (fileName == null) {
            externalFile = null;
            internalFile = null;
            cache = null;
        } else {
            // The location of the external file
            externalFile = StorageDirs.getInstance().getDownloadFile(fileName);

            // The location of the internal file
            internalFile = new File(context.getFilesDir(), fileName);

            // Create the cached state of the external file
            cache = new CachedFileState(context, this.fileName, externalFile, _logger);

            // read the previous state of the file
            cache.load();
        }
    }
}
