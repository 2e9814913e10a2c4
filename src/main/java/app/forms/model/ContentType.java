/*
 * Each constant is built from a name resource and an icon resource plus a list of editable
 * properties, most of them made by the title and flag helpers. Lookups go two ways: fromString
 * maps a stored name back to a constant, and getPropertyInfo finds one property of a constant by
 * its kind. getRequiredPermissions works out the permissions from the constant itself with a
 * switch, not from its properties.
 */
package app.forms.model;

import android.content.Context;

import app.inputform.rows.PropertyInfo;
import app.inputform.rows.PropertyType;
import app.permission.Permission;

import com.milerio.android.bluescanner.full.R;

import java.util.EnumSet;

/**
 * The type of a form field: its name, icon, the permissions it needs and the properties that can
 * be edited for it with their defaults. The ordinal is a list view type, and the name is written
 * into form files and snippet names (control_&lt;name&gt;.snip).
 */
public enum ContentType {
    /**
     * Autostart exists only for BARCODE, LOCATION and STOPWATCH; here it starts off. BARCODE needs
     * the camera.
     */
    BARCODE(R.string.inputform_contentType_barcode, R.drawable.ic_field_barcode,
            title(R.string.inputform_contentType_barcode),
            flag(PropertyType.FLAG_AUTOSTART, R.string.inputform_property_autostart, false),
            flag(PropertyType.FLAG_INPUT_REQUIRED, R.string.inputform_property_input_required, false),
            flag(PropertyType.FLAG_REMEMBER_VALUE, R.string.inputform_property_remember_value, false)),
    /**
     * Besides its title, a checkbox carries a label text that starts empty.
     */
    CHECKBOX(R.string.inputform_contentType_checkbox, R.drawable.ic_field_checkbox,
            title(R.string.inputform_contentType_checkbox),
            new PropertyInfo(PropertyType.STR_LABEL, R.string.inputform_property_label, ""),
            flag(PropertyType.FLAG_REMEMBER_VALUE, R.string.inputform_property_remember_value, false)),
    /**
     * DATE and DATETIME share the date icon and the same two flags; only their names differ.
     */
    DATE(R.string.inputform_contentType_date, R.drawable.ic_field_date,
            title(R.string.inputform_contentType_date),
            flag(PropertyType.FLAG_INPUT_REQUIRED, R.string.inputform_property_input_required, false),
            flag(PropertyType.FLAG_REMEMBER_VALUE, R.string.inputform_property_remember_value, false)),
    DATETIME(R.string.inputform_contentType_datetime, R.drawable.ic_field_date,
            title(R.string.inputform_contentType_datetime),
            flag(PropertyType.FLAG_INPUT_REQUIRED, R.string.inputform_property_input_required, false),
            flag(PropertyType.FLAG_REMEMBER_VALUE, R.string.inputform_property_remember_value, false)),
    /**
     * The image size starts at 1024. IMAGE has no remember-value flag, and it is the only type
     * that can need storage.
     */
    IMAGE(R.string.inputform_contentType_image, R.drawable.ic_field_image,
            title(R.string.inputform_contentType_image),
            new PropertyInfo(PropertyType.INT_IMAGESIZE, R.string.inputform_property_image_size, 1024, 0, null),
            flag(PropertyType.FLAG_INPUT_REQUIRED, R.string.inputform_property_input_required, false)),
    /**
     * Multiselect names the value separator as its dependent property; the separator itself
     * defaults to a comma.
     */
    LIST(R.string.inputform_contentType_list, R.drawable.ic_field_list,
            title(R.string.inputform_contentType_list),
            new PropertyInfo(PropertyType.STR_OPTIONS, R.string.inputform_property_options, ""),
            flag(PropertyType.FLAG_MULTISELECT, R.string.inputform_property_multiselect, false, PropertyType.STR_VALUESEPARATOR),
            new PropertyInfo(PropertyType.STR_VALUESEPARATOR, R.string.inputform_property_value_separator, ","),
            new PropertyInfo(PropertyType.INT_ROWS, R.string.inputform_property_rows, 1, 1, 20),
            flag(PropertyType.FLAG_INPUT_REQUIRED, R.string.inputform_property_input_required, false),
            flag(PropertyType.FLAG_REMEMBER_VALUE, R.string.inputform_property_remember_value, false)),
    /**
     * Autostart is on by default here, unlike BARCODE and STOPWATCH. Send-as-link and
     * update-on-send exist only for LOCATION.
     */
    LOCATION(R.string.inputform_contentType_location, R.drawable.ic_field_location,
            title(R.string.inputform_contentType_location),
            flag(PropertyType.FLAG_AUTOSTART, R.string.inputform_property_autostart, true),
            flag(PropertyType.FLAG_SEND_AS_LINK, R.string.inputform_property_send_as_link, false),
            flag(PropertyType.FLAG_UPDATE_ON_SEND, R.string.inputform_property_update_on_send, false)),
    /**
     * The cast to Double picks the PropertyInfo constructor that takes a Double default, so min
     * and max start without a value.
     */
    NUMBER(R.string.inputform_contentType_number, R.drawable.ic_field_number,
            title(R.string.inputform_contentType_number),
            new PropertyInfo(PropertyType.DBL_MIN_VALUE, R.string.inputform_property_min_value, (Double) null),
            new PropertyInfo(PropertyType.DBL_MAX_VALUE, R.string.inputform_property_max_value, (Double) null),
            flag(PropertyType.FLAG_INPUT_REQUIRED, R.string.inputform_property_input_required, false),
            flag(PropertyType.FLAG_REMEMBER_VALUE, R.string.inputform_property_remember_value, false)),
    /**
     * Static text has no title and no flags, so it is never required or remembered. It shares the
     * text icon with TEXT.
     */
    STATICTEXT(R.string.inputform_contentType_statictext, R.drawable.ic_field_text,
            new PropertyInfo(PropertyType.STR_VALUE, R.string.inputform_property_text, "")),
    /**
     * Resettable starts on; the stopwatch shares the time icon with TIME.
     */
    STOPWATCH(R.string.inputform_contentType_stopwatch, R.drawable.ic_field_time,
            title(R.string.inputform_contentType_stopwatch),
            flag(PropertyType.FLAG_AUTOSTART, R.string.inputform_property_autostart, false),
            flag(PropertyType.FLAG_RESETTABLE, R.string.inputform_property_resettable, true)),
    /**
     * TEXT is the only type with a hidden flag.
     */
    TEXT(R.string.inputform_contentType_text, R.drawable.ic_field_text,
            title(R.string.inputform_contentType_text),
            new PropertyInfo(PropertyType.STR_VALUE, R.string.inputform_property_value, ""),
            flag(PropertyType.FLAG_HIDDEN, R.string.inputform_property_hidden, false),
            flag(PropertyType.FLAG_INPUT_REQUIRED, R.string.inputform_property_input_required, false),
            flag(PropertyType.FLAG_REMEMBER_VALUE, R.string.inputform_property_remember_value, false)),
    TIME(R.string.inputform_contentType_time, R.drawable.ic_field_time,
            title(R.string.inputform_contentType_time),
            flag(PropertyType.FLAG_INPUT_REQUIRED, R.string.inputform_property_input_required, false),
            flag(PropertyType.FLAG_REMEMBER_VALUE, R.string.inputform_property_remember_value, false)),
    /** Stands for the further fields of a preset form in its icon list. */
    MORE(R.string.inputform_contentType_more, R.drawable.ic_field_more),
    /**
     * Returned by fromString for an unknown name. Like MORE, it gets an empty property array from
     * the varargs, so getPropertyInfo returns null for every kind.
     */
    UNKNOWN(R.string.inputform_contentType_unknown, R.drawable.ic_field_more);

    public final int nameRes;
    public final int imageRes;
    /**
     * The array passed to the constructor, in declaration order. getPropertyInfos returns this
     * same array, so a change to it reaches every user of the constant.
     */
    public final PropertyInfo[] propertyInfos;

    ContentType(int nameRes, int imageRes, PropertyInfo... propertyInfos) {
        this.nameRes = nameRes;
        this.imageRes = imageRes;
        this.propertyInfos = propertyInfos;
    }

    /**
     * The default title is the type's own name resource, so a new BARCODE field is titled like the
     * BARCODE type.
     */
    private static PropertyInfo title(int defaultTitleRes) {
        return new PropertyInfo(PropertyType.STR_TITLE, R.string.inputform_property_title, defaultTitleRes);
    }

    /**
     * With no dependent types the field is set to null, not to an empty array. LIST's multiselect
     * gets a one-element array holding STR_VALUESEPARATOR.
     */
    private static PropertyInfo flag(PropertyType type, int labelRes, boolean value, PropertyType... dependentTypes) {
        PropertyInfo info = new PropertyInfo(type, labelRes, value);
        info.dependentTypes = dependentTypes.length > 0 ? dependentTypes : null;
        return info;
    }

    /** The type with the given name, UNKNOWN for a name that is no type. */
    public static ContentType fromString(String name) {
        // Exact, case-sensitive match on the constant name: "LIST" gives LIST, while "list" or
        // null gives UNKNOWN. MORE and UNKNOWN can also be matched by name.
        for (ContentType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /** The editable property of the given kind, null if this type has none. */
    public PropertyInfo getPropertyInfo(PropertyType propertyType) {
        // The first property of that kind wins. A kind this type lacks, such as FLAG_HIDDEN on
        // DATE, gives null.
        for (PropertyInfo info : propertyInfos) {
            if (info.type == propertyType) {
                return info;
            }
        }
        return null;
    }

    public PropertyInfo[] getPropertyInfos() {
        return propertyInfos;
    }

    public int getImageResource() {
        return imageRes;
    }

    public String getLocalizedName(Context context) {
        return context.getString(nameRes);
    }

    /**
     * The permissions a field of this type needs; with {@code withStorage}, a type that keeps
     * files (an image) also needs storage.
     */
    public EnumSet<Permission> getRequiredPermissions(boolean withStorage) {
        // Starts empty, so types outside the switch need nothing. IMAGE with withStorage false
        // yields only CAMERA; with true it yields CAMERA and WRITE_EXTERNAL_STORAGE.
        EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);
        switch (this) {
            case BARCODE:
                permissions.add(Permission.CAMERA);
                break;
            case IMAGE:
                permissions.add(Permission.CAMERA);
                if (withStorage) {
                    permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            case LOCATION:
                permissions.add(Permission.ACCESS_FINE_LOCATION);
                break;
            default:
                break;
        }
        return permissions;
    }
}
