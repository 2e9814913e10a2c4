/*
 * A storage layout that points downloadDir at the system's public Downloads folder whenever that
 * folder exists.
 */
package app.support;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

/**
 * Extension of the {@link StorageDirs} class that uses the public downloads directory.
 *
 */
@SuppressLint("NewApi")
public class DownloadStorageDirs extends StorageDirs
{
    /** Creates a new instance.
     * @param guard Guard placeholder. */
    @SuppressWarnings("unused")
    public DownloadStorageDirs(AppPlaceholder guard)
    {
        // Superclass will always initialize download dir, so must change it right here
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The superclass constructor has already set downloadDir to the external root plus
        // "/Download". It is replaced only when the public folder exists and its path differs.
        if (downloadDirectory.exists() && !downloadDirectory.getAbsolutePath().equals(this.downloadDir))
        {
            this.downloadDir = downloadDirectory.getAbsolutePath();
        }
    }
}
