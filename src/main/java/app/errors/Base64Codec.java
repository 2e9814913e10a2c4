/*
 * Wraps the JDK MIME decoder and turns its IllegalArgumentException into a StdioException that
 * carries the decoder's message.
 */
package app.errors;

/**
 * Base64 decoding that reports invalid input as a StdioException.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] decode(String text) throws StdioException {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new StdioException("Invalid Base64 data: " + e.getMessage());
        }
    }
}
