/*
 * An Exporter whose methods all do nothing, so export code can run without producing any file.
 */
package app.history.store;

import java.io.File;

public class NullExporter extends Exporter {
    @Override
    public void open(File file) {
    }

    @Override
    public void newRow() {
    }

    @Override
    public void write(String value, String mimeType) {
    }

    @Override
    public void close() {
    }
}
