/*
 * Writes exported rows as comma-separated text through a CsvWriter over the target file. open
 * creates the writer, newRow ends the previous record with a line break and a flush before
 * counting the new one, write emits one field per call, and close releases the stream. newRow and
 * write throw if they are called while no writer is open.
 */
package app.history.store;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import io.csv.CsvWriter;

public class CsvExporter extends Exporter {
    public CsvWriter writer = null;

    //==========================================================================

    @Override
    public void open(File file) throws FileNotFoundException {
        // Calling open again without close first closes the earlier stream, so only one file is
        // written at a time.
        if (writer != null) {
            close();
        }

        writer = new CsvWriter(new FileOutputStream(file), ',');
        writer.escapeControl = false;
    }

    @Override
    public void newRow() {
        if (writer != null) {
            // Terminate the previous record before starting a new one
            if (writer.state > 0) {
                writer.out.println();
                writer.out.flush();
            }
            writer.fieldCount = 0;
            writer.state++;
        } else {
            throw new RuntimeException("Internal Error: File not open!");
        }
    }

    @Override
    public void write(String value, String mimeType) {
        if (writer != null) {
            String data;
            // Image fields are not written as their value. For example, mimeType "image/png" with
            // a non-empty value gives "<image>", and an empty value gives an empty field; a null
            // or non-image mimeType passes the value through unchanged.
            if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("image")) {
                if (!TextUtils.isEmpty(value)) {
                    data = "<image>";
                } else {
                    data = "";
                }
            } else {
                data = value;
            }

            writer.writeField(data);
        } else {
            throw new RuntimeException("Internal Error: File not open!");
        }
    }

    @Override
    public void close() {
        try {
            if (writer != null) {
                writer.out.close();
            }
        } catch (Exception ignore) {
        } finally {
            // Clearing the writer in finally lets open start afresh even when closing the stream
            // failed, and close errors are ignored.
            writer = null;
        }
    }
}
