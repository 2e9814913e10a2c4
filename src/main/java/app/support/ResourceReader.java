/*
 * Reads integer resources whether they are defined as integers or as strings. One reused
 * TypedValue is used to inspect each resource's type first.
 */
package app.support;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import app.common.AppUtils;

/**
 * This is utility class to read values of <code>resources</code>.
 */
public class ResourceReader
{
    /** Instance of the {@link Resources} to read {@code int} values. */
    public Resources resources;

    /** Instance of the {@link TypedValue} to read {@code int} values. */
    public TypedValue typedValue;

    /** Creates a new {@code ResourceReader}. */
    public ResourceReader(Context context)
    {
        this.resources = context.getResources();
        // Shared by every call and overwritten each time, so concurrent calls on one reader would
        // share it.
        this.typedValue = new TypedValue();
    }

    /**
     * Retrieves an integer resource. Resources that hold a string are parsed, with 0 as default.
     * @param resource  Resource identifier.
     * @return          The property value.
     */
    public int getIntResource(int resource)
    {
        // String values are parsed, all others are read as integers
        this.resources.getValue(resource, this.typedValue, true);
        // getValue is told to follow references, so an integer resource that points to a string is
        // parsed as text.
        if (this.typedValue.type == TypedValue.TYPE_STRING)
        {
            String value = this.resources.getString(resource);
            // 0 is passed as the fallback value.
            return AppUtils.parseIntegerOr(value, 0);
        }

        return this.resources.getInteger(resource);
    }
}
