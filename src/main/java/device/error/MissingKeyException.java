/*
 * Reports a missing key by name, as "Key <key> not found."; a null key prints as "null".
 */
package device.error;

public class MissingKeyException extends Exception {
    public MissingKeyException(String key) {
        super(String.format("Key %s not found.", key));
    }
}
