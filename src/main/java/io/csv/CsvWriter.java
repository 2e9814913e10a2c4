/*
 * Writes quoted CSV fields to a PrintStream over the given output: each writeField call prints the
 * separator before every field after the first, wraps the value in double quotes and returns the
 * running field count.
 */
package io.csv;

import java.io.OutputStream;
import java.io.PrintStream;

public class CsvWriter {

    public PrintStream out;

    public int state;
    public int fieldCount;

    public char separator;

    public boolean escapeControl;

    public CsvWriter(OutputStream output, char separator) {
        state = 0;
        fieldCount = 0;

        this.out = new PrintStream(output);
        this.separator = separator;
        escapeControl = true;
    }

    public int writeField(String value) {
        if (state == 0) {
            state = 1;
        }

        if (fieldCount > 0) {
            out.print(separator);
        }
        fieldCount++;

        out.print("\"");
        // With escapeControl on, CR and LF become the two-character escapes \r and \n and quotes
        // are doubled, so a"b is written as "a""b"; a null value gives an empty quoted field.
        if (escapeControl) {
            // escape line breaks and double quotes
            char ch;
            for (int i = 0; value != null && i < value.length(); i++) {
                ch = value.charAt(i);
                switch (ch) {
                    case '\r':
                        out.print("\\r");
                        break;
                    case '\n':
                        out.print("\\n");
                        break;
                    case '"':
                        out.print("\"\"");
                        break;
                    default:
                        out.print(ch);
                }
            }
        } else {
            out.print(value.replaceAll("\"", "\"\"")); // just escape double quotes
        }

        out.print("\"");
        return fieldCount;
    }
}
