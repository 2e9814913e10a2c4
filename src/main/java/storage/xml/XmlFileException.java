package storage.xml;

/**
 * Represents the base exception for all storage XML file errors.
 */
public class XmlFileException extends Exception {

    /**
     * A message-only form for format and version errors found while checking a file.
     */
    public XmlFileException(String msg) {
        super(msg);
    }

    /**
     * Wraps the underlying I/O or parser exception as the cause.
     */
    public XmlFileException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
