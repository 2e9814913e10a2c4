/*
 * Thin wrappers over string concatenation and StringBuilder creation.
 */
package app.support.text.helpers;

/**
 * Small string building helpers.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static String concat(String first, String second) {
        // Concatenation turns a null argument into the text "null" instead of failing.
        return first + second;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /** The two texts joined by the separator. */
    public static String joinWith(String first, String separator, String second) {
        return first + separator + second;
    }
}
