/*
 * Stores named argument values in a hash map that refuses to store a second value under a name it
 * already holds, so each argument is set once.
 */
package app.action.processor;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of named arguments; each name may be added only once.
 */
public class ArgumentMap {

    public Map<String, Object> values;

    public ArgumentMap() {
        this.values = new HashMap<String, Object>();
    }

    public Object getValue(String id) {
        return values.get(id);
    }

    /**
     * containsKey is used, so a name first stored with a null value still counts as taken. Returns
     * this so that calls can be chained.
     */
    public ArgumentMap putValue(String id, Object value) {
        if (values.containsKey(id)) {
            throw new IllegalArgumentException(String.format("Internal Error in %s: Argument '%s' already exists in map(%s)", ArgumentMap.class.getSimpleName(), id, values));
        }
        values.put(id, value);
        return this;
    }

}
