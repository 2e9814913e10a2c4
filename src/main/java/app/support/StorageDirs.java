/*
 * Holds the external storage root and the download directory path, and builds files under them.
 * getInstance creates one shared instance on first use: it tries the public-Downloads variant on
 * API 19 and up, and falls back to the root-based layout otherwise.
 */
package app.support;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * This class collects all methods related to file system and storage management.
 */
@SuppressLint("ObsoleteSdkInt")
public class StorageDirs
{
    /** The path of the external storage. */
    public String externalRoot;

    /** The location of the download directory */
    public String downloadDir;

    /** The singleton instance */
    public static StorageDirs instance;

    /**
     * Creates a new root configuration.
     */
    @SuppressWarnings("deprecation")
    public StorageDirs()
    {
        // Getting the external storage folder
        File externalFolder = Environment.getExternalStorageDirectory();

        this.externalRoot = externalFolder.getAbsolutePath();
        // Default layout: a root of /sdcard gives a download path of /sdcard/Download.
        this.downloadDir = this.externalRoot + "/Download";
    }

    /**
     * Returns the file in the download directory with the given {@code filename}.
     *
     * @param filename The file name.
     * @return The file for the specified path.
     */
    public File getDownloadFile(String filename) {
        // The name is resolved relative to downloadDir, so a name containing separators reaches
        // subfolders.
        return new File(this.downloadDir, filename);
    }

    /**
     * Returns the file that wraps the external storage's root, appended with the given {@code filename}.
     *
     * @param filename The file name.
     * @return The file for the specified path.
     */
    public File getRootFile(String filename) {
        return new File(this.externalRoot, filename);
    }

    /**
     * Get the singleton instance.
     *
     * @return The Storage Dirs
     */
    @SuppressLint("NewApi")
    public static StorageDirs getInstance()
    {
        // No lock guards the check and the creation. Once set, the instance is kept for the life
        // of the process.
        if (StorageDirs.instance == null)
        {
            try
            {
                // Try to retrieve public download path of KitKat and higher APIs
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // The subclass ignores its guard argument, so null is passed.
                    StorageDirs.instance = new DownloadStorageDirs(null);
                }
            }
            catch (Throwable ignore)
            {
                // Just fail
            }

            // Reached when the API level is below 19 or the subclass threw any Throwable, since
            // either leaves instance null.
            if (StorageDirs.instance == null)
            {
                // otherwise, uses the default path
                StorageDirs.instance = new StorageDirs();
            }
        }

        return StorageDirs.instance;
    }
}
