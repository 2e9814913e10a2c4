/*
 * Defines shared preference key strings. Each key is built by commonKey, which puts the prefix
 * "COMMON_" in front of a short name, so all keys in this set share one namespace. Subclasses
 * reach the filter base through the protected constructor.
 */
package app.preferences;

public abstract class CommonPreferenceKeys extends PreferencesFilterBase
{
    //COMMON definitions
    public static final String ABOUT         = commonKey("ABOUT");
    public static final String LICENSE       = commonKey("LICENSE");
    public static final String MANUAL        = commonKey("MANUAL");
    public static final String NEWS          = commonKey("NEWS");
    public static final String VERSION       = commonKey("VERSION");
    public static final String VIDEOS        = commonKey("VIDEOS");
    public static final String WELCOME       = commonKey("WELCOME");
    public static final String SYSTEMID   = commonKey("SYSTEMID");
    public static final String PASSWORD   = commonKey("PASSWORD");
    public static final String TERMS_AND_CONDITIONS = commonKey("TERMS_AND_CONDITIONS");
    public static final String PRIVACY_POLICY   = commonKey("PRIVACY_POLICY");
    public static final String PERMISSIONS   = commonKey("PERMISSIONS");
    public static final String PREFERENCES_IMPORT = commonKey("PREFERENCES_IMPORT");
    public static final String PREFERENCES_EXPORT = commonKey("PREFERENCES_EXPORT");

    protected CommonPreferenceKeys()
    {
        super(null, null, 0);
    }

    /**
     * Builds the key by plain string concatenation, so commonKey("ABOUT") returns "COMMON_ABOUT"
     * and a null argument gives "COMMON_null".
     */
    public static String commonKey(String n)
    {
        return "COMMON_" + n; //$NON-NLS$
    }
}
