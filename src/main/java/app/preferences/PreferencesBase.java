/*
 * Turns the values of a PreferenceEditor into text: one line of the form key = 'value'; for each
 * key, sorted by name and framed by BASE markers. toString casts this to PreferenceEditor, so only
 * that subclass can use it.
 */
package app.preferences;

import java.util.Arrays;
import java.util.Set;

public abstract class PreferencesBase
{
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        //Sort preferences by name
        Set keySet = ((PreferenceEditor) this).preferences.getAll().keySet();

        // A null key set gives an empty array, so the output is just the two marker lines.
        String[] keys = new String[keySet == null ? 0 : keySet.size()];
        if (keySet != null)
        {
            int index = 0;
            for (Object key : keySet)
            {
                keys[index++] = key.toString();
            }
        }

        buffer.append("BASE -- {")
                .append('\n');
        StringBuilder bufferLine = new StringBuilder();
        Arrays.sort(keys);
        for (String key : keys)
        {
            bufferLine.setLength(0);
            bufferLine.append("  ");
            bufferLine.append(key)
                    .append(" = '").append(((PreferenceEditor) this).preferences.getAll().get(key))
                    .append("';");
            buffer.append(bufferLine)
                    .append('\n');
        }
        buffer.append("} -- BASE")
                .append('\n');

        return buffer.toString();
    }
}
