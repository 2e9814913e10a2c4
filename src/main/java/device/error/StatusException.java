package device.error;

public class StatusException extends Exception {

    public static int extractCategory(int flags) {
        // Keeps only bits 8 to 11; for example 769 gives 768.
        return flags & 0xf00;
    }

    // Category bits and the error code combined into one value
    public int flags;

    public StatusException(int category, int code, String message, Throwable cause) {
        super(message, cause);
        // Codes must stay below 256 or they bleed into the category bits.
        flags = category | code;
    }
}
