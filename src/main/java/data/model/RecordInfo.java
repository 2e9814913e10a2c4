/*
 * Exposes a record's name, description, numeric code and size.
 */
package data.model;

public interface RecordInfo {
    String getName();

    String getDescription();

    int getCode();

    int getSize();
}
