package scan.model;

import java.util.HashMap;

/**
 * Registry of result extras by key.
 */
public class ResultRegistry {

    /**
     * Singleton instance.
     */
    public static ResultRegistry instance;

    /**
     * Entries.
     */
    public HashMap<String, ResultExtra> entries = new HashMap<String, ResultExtra>();
}
