package com.milerio.stdio.android.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import app.preferences.PreferenceStore;
import device.connection.DeviceSettings;
import app.connection.ConnectionType;
import app.config.stdio.StdIoPreferences;
import app.common.stdio.settings.store.SettingsDefaults;

/**
 * List preference for a device type that, when it holds a super key, overwrites that editor's
 * settings with the defaults of whichever type is selected.
 */
public class DeviceTypePreference extends ListPreference {

    /**
     * Prefix under which defaults are written; null or empty turns off applying defaults in
     * setValue.
     */
    public String superKey;

    @TargetApi(21)
    public DeviceTypePreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.superKey = null;

        readSuperKey(context, attrs);
    }

    public DeviceTypePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.superKey = null;

        readSuperKey(context, attrs);
    }

    /**
     * Built without attributes, so the super key stays null and selecting a type applies no
     * defaults.
     */
    public DeviceTypePreference(final Context context) {
        super(context);
        this.superKey = null;
    }

    /**
     * Reads the superKey attribute from the app's own namespace, either as a string resource or as
     * a literal value; if it is absent, superKey ends up null.
     */
    public final void readSuperKey(final Context context, final AttributeSet attrs) {
        // Try to read the super key as a string resource reference
        int attributeResourceValue = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/com.milerio.stdio.android", "superKey", 0);
        if (attributeResourceValue != 0) {
            this.superKey = context.getString(attributeResourceValue);
        } else {
            // Not a resource reference, read it as a plain string directly
            // from the attribute value
            this.superKey = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.milerio.stdio.android", "superKey");
        }
    }

    @Override
    public void setValue(String value) {

        // The value is stored first, so it is kept even when no defaults are applied below.
        super.setValue(value);

        /*
         * Apply the default settings of the selected device type every time
         * the 'deviceType' preference changes value.
         */
        if (app.common.AppUtils.isEmptyString(superKey) || app.common.AppUtils.isEmptyString(value)) {
            // Nothing to do here..
            return;
        }

        /*
         * Build default settings for the device type
         */
        final ConnectionType deviceType = StdIoPreferences.parseDeviceType(value);
        // Defaults come from the parsed type alone, so every earlier setting under the super key
        // is replaced, including when the same value is chosen again.
        final DeviceSettings defSettings = new DeviceSettings(deviceType);

        /*
         * Apply default values for this editor
         */
        SettingsDefaults.apply(new PreferenceStore(getContext(), true), superKey, defSettings);
    }

}
