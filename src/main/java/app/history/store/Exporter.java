/*
 * Common interface for row exporters. Callers open a file, call newRow before each row's write
 * calls, and call close when done.
 */
package app.history.store;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class Exporter {
    public enum ExportFormat {
        CSV,
        XLSX
    }

    //==========================================================================

    public abstract void open(File file) throws FileNotFoundException;

    public abstract void newRow();

    public abstract void write(String value, String mimeType);

    public abstract void close() throws java.io.IOException;
}
