/*
 * A checked exception for scanning or decoding failures that carries only a message, passed
 * straight to Exception.
 */
package scan.model;

/**
 * The {@code ScanException} represents any error in the process of scanning or decoding.
 */
public class ScanException extends Exception
{
    /** Creates a new {@code ScanException} with an associated {@code message}.
     * @param message   Message associated with this exception. */
    public ScanException(String message)
    {
        super(message);
    }
}
