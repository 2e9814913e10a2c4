/*
 * Copies a filter's declared fields between a file's property group and shared preferences,
 * converting each value according to its declared type. Subclasses register fields with addField,
 * and the constructor registers the version field first. On load, a version differing from the
 * active one triggers the upgrade hook on the file's properties; initialize does the same for
 * stored preferences through the migrate hook. Both paths then record the active version. Values
 * are staged on a PreferenceEditor and committed in one go after the custom-field hook, and only
 * then does finishLoad run.
 */
package app.preferences;

import com.milerio.android.preference.MultiSelectListPreference;

import app.common.AppUtils;
import app.log.Logger;
import app.support.PropertyGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class PreferencesFilterBase implements PreferencesFilter
{
    /**
     * Shares the logger of PreferencesAdmin.
     */
    public static Logger log = PreferencesAdmin.log;

    /**
     * Decides how a field is copied: DT_BOOLEAN as a boolean, DT_STRINGSET as one string built by
     * MultiSelectListPreference.joinValues, DT_STRINGSET_API_V11 as a string set, and the
     * remaining types as plain text without validation.
     */
    public enum DataType {DT_UNKNOWN,
                             DT_BOOLEAN,
                             DT_FLOAT,
                             DT_INT,
                             DT_LONG,
                             DT_STRING,
                             DT_STRINGSET,
                             DT_STRINGSET_API_V11,
                             DT_TIME }
    
    /**
     * The name argument is not kept, because the key in fields already identifies the definition;
     * getDefaultValue returns the third constructor argument.
     */
    public class FieldDefinition
    {
        public DataType type;
        public String legacyName;

        public FieldDefinition(String name, DataType type, String legacyName)
        {
            this.type = type;
            this.legacyName = legacyName;
        }

        public String getDefaultValue()
        {
            return legacyName;
        }
    }
    public String                            name;
    /**
     * Keyed by field name; addField rejects a name that is already present.
     */
    public Map<String, FieldDefinition>      fields;
    /**
     * Filled lazily from the keys of fields on the first getFieldNames call that finds it empty,
     * so every addField must happen before that first call.
     */
    public Set<String>                       fieldNames;
    public String                            versionField;
    public int                               version;
    /**
     * Filled by addVersion, where duplicates collapse.
     */
    public Set<Integer>                      versions;
    /** The preference screens (xml resources) whose defaults are applied with this filter. */
    public Set<Integer>                      resourceIds = new LinkedHashSet<>();


    public PreferencesFilterBase(String filterName, String versionField, int activeVersion)
    {
        name = filterName;
        fields = new HashMap<String, PreferencesFilterBase.FieldDefinition>();
        fieldNames = new HashSet<String>();
        this.versionField = versionField;
        this.version = activeVersion;
        versions = new HashSet<Integer>();
        
        // Nothing can be in fields yet, so the duplicate check inside addField cannot fail here; a
        // subclass that later adds a field with the version field's name does get the exception.
        try
        {
            // add the version info field at the beginning
            addField(this.versionField,  DataType.DT_INT, String.valueOf(this.version));
        }
        catch (InvalidPreferenceException e) // should never happen
        {
            log.debug("Internal Error: Cannot create version info field '%s'.", e, this.versionField); //$NON-NLS-1$
        }
        
    }
    
    @Override
    public void loadFromFile(PropertyGroup group, ResourcePreferences prefs) throws InvalidPreferenceException
    {
        log.warn("PreferencesFilter_Base.fromFileToInternal: IN");
        Properties internalProperties = group.properties;
        PreferenceEditor editor = new PreferenceEditor(prefs.preferences);

        Set<String> intFields = getFieldNames();
        // Both flags are computed before upgrade runs. Example: active version 3 and a file
        // without the version key gives readVersion -1, so upgrade runs if the file holds any
        // other property; an empty group skips upgrade but still gets version 3 stamped.
        boolean upgradeNeeded = readVersion(internalProperties) != version && !internalProperties.isEmpty();
        boolean copyVersion   = readVersion(internalProperties) != version;
        if (upgradeNeeded)
        {
            upgrade(internalProperties);
        }
        if (copyVersion)
        {
            // Stamping the version into the properties makes the loop below copy it into
            // preferences like any other declared field.
            internalProperties.setProperty(versionField, String.valueOf(version));
        }
        
        // Only declared fields present in the file are written. Stored entries for declared fields
        // missing from the file keep their values, and undeclared keys are left to
        // copyCustomFieldsFrom.
        for (String intField : intFields)
        {
            if (!internalProperties.containsKey(intField))
            {
                continue;
            }
            
            FieldDefinition fieldDef = fields.get(intField);
            if (fieldDef == null)
            {
                continue;
            }
            
            log.warn("PreferencesFilter_Base.fromFileToInternal: FIELD: '%1$s', DT: '%2$s'", intField, fieldDef.type);  //$NON-NLS-1$
            String sValue;
            switch(fieldDef.type)
            {
            case DT_UNKNOWN:
                break;
            case DT_BOOLEAN:
                sValue = internalProperties.getProperty(intField);
                boolean bValue;
                // Boolean.parseBoolean does not throw; any text other than "true" in any letter
                // case stores false.
                try {
                    bValue = Boolean.parseBoolean(sValue);
                } catch (NumberFormatException e) {
                    throw new InvalidPreferenceException(intField, sValue, e);
                }
                editor.getEditor().putBoolean(intField, bValue);
                break;
            case DT_FLOAT:
              sValue = internalProperties.getProperty(intField);
              editor.getEditor().putString(intField, sValue);
                break;
            case DT_INT:
                editor.putString(intField, internalProperties.getProperty(intField));
                break;
            case DT_LONG:
                sValue = internalProperties.getProperty(intField);
                editor.getEditor().putString(intField, sValue);
             
                break;
            case DT_STRING:
                sValue = internalProperties.getProperty(intField);
                editor.getEditor().putString(intField, sValue);
                break;
            case DT_STRINGSET:
                // Example: "a;b" becomes the set {a, b}, which is stored as a single string built
                // by MultiSelectListPreference.
                editor.putMultiSelect(intField, internalProperties.getProperty(intField));
                break;
            case DT_STRINGSET_API_V11:
                // The text is split on ";" and stored as a real string set.
                editor.putStringSet(intField, internalProperties.getProperty(intField));
                break;
            case DT_TIME:
                sValue = internalProperties.getProperty(intField);
                editor.getEditor().putString(intField, sValue);
                break;
            default:
                break;
            }
        }
        
        log.warn("PreferencesFilter_Base.fromFileToInternal: standard fields copied");
        // If the hook throws, the method exits before editor.commit, so none of the staged
        // standard fields are written by this call.
        copyCustomFieldsFrom(group, prefs);
        
        log.warn("PreferencesFilter_Base.fromFileToInternal: custom fields copied");
        // Writes all staged standard fields in one commit; finishLoad therefore sees them stored.
        editor.commit();

        finishLoad();
        log.warn("PreferencesFilter_Base.fromFileToInternal: OUT");
    }

    /**
     * A missing or non-numeric version yields -1, which never equals a valid active version and so
     * forces the upgrade path.
     */
    public int readVersion(Properties internalProperties)
    {
        try
        {
            return Integer.parseInt(internalProperties.getProperty(versionField, "-1"));  //$NON-NLS-1$
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Reads the version as a string, matching how initialize and loadFromFile store it; a missing
     * or unparsable value falls back to -1.
     */
    public int readInternalVersion(ResourcePreferences prefs)
    {
        return AppUtils.parseIntegerOr(prefs.preferences.getString(versionField, null), Integer.valueOf(-1));
    }
    
    public final void addField(String field, DataType type, String equivalentName) throws InvalidPreferenceException
    {
        if (fields.containsKey(field))
        {
            throw new InvalidPreferenceException("Internal Exception: Preference filter '" + this.name + "' already contains field '" + field + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        
        FieldDefinition fieldDef = new FieldDefinition(field, type, equivalentName);
        fields.put(field, fieldDef);
    }

    public final void addField(String field, DataType type) throws InvalidPreferenceException
    {
        if (fields.containsKey(field))
        {
            throw new InvalidPreferenceException("Internal Exception: Preference filter '" + this.name + "' already contains field '" + field + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        
        FieldDefinition fieldDef = new FieldDefinition(field, type, null);
        fields.put(field, fieldDef);
    }

    /**
     * Moves a value from an old key to a declared field, converting it by the field's type, then
     * drops the old key. Equal names or an undeclared field throw IllegalArgumentException, but
     * only once the legacy key is known to exist.
     */
    public void replaceLegacyField(ResourcePreferences prefs, String field, String legacyField)
    {
        if (field.equals(legacyField))
        {
            throw new IllegalArgumentException("Parameters sField and sFieldLegacy must not be equal: '"+field+"'.");
        }

        if (!prefs.preferences.contains(legacyField)) // our preferences don't have a legacy value
        {
            return;
        }

        PreferenceEditor editor = new PreferenceEditor(prefs.preferences);
        FieldDefinition fieldDef = fields.get(field);
        if (fieldDef == null)
        {
            throw new IllegalArgumentException("Invalid or unknown field name: '"+field+"'.");
        }
            try
            {
                log.warn("PreferencesFilter_Base.replaceLegacyField: FIELD_LEGACY: '%1$s', FIELD: '%2$s', DT: '%3$s'", legacyField, field, fieldDef.type);  //$NON-NLS-1$
                String sValue;
                switch(fieldDef.type)
                {
                case DT_UNKNOWN:
                    break;
                case DT_BOOLEAN:
                    // Not null here, because the legacy key was checked to exist above.
                    sValue = editor.getBooleanAsString(legacyField);
                    boolean bValue;
                    try {
                        bValue = Boolean.parseBoolean(sValue);
                    } catch (NumberFormatException e) {
                        throw new InvalidPreferenceException(field, sValue, e);
                    }
                    editor.getEditor().putBoolean(field, bValue);
                    break;
                case DT_FLOAT:
                    sValue = editor.getStringValue(legacyField);
                    editor.putString(field, sValue);
                    break;
                case DT_INT:
                    sValue = editor.getStringValue(legacyField);
                    editor.putString(field, sValue);
                    break;
                case DT_LONG:
                    sValue = editor.getStringValue(legacyField);
                    editor.putString(field, sValue);
                    break;
                case DT_STRING:
                    sValue = editor.getStringValue(legacyField);
                    editor.putString(field, sValue);
                    break;
                case DT_STRINGSET:
                    // Example: a missing legacy value leads to putMultiSelect(field, ""), and
                    // "".split(";") yields one empty string, so the stored selection holds a
                    // single empty item.
                    Set<String> elements = MultiSelectListPreference.getValues(editor.preferences, legacyField);
                    if (elements == null)
                    {
                        editor.putMultiSelect(field, "");
                        break;
                    }
                    editor.putMultiSelect(field, AppUtils.joinSet(elements, ";"));  // $NON-NLS-1$
                    break;
                case DT_STRINGSET_API_V11:
                    // The set is joined with ";" and then split again by putStringSet, so items
                    // containing ";" come back as several items.
                    String joined = AppUtils.joinSet(editor.preferences.getStringSet(legacyField, new HashSet<String>()), ";");
                    editor.putStringSet(field, joined);
                    break;
                case DT_TIME:
                    sValue = editor.getStringValue(legacyField);
                    editor.putString(field, sValue);
                    break;
                default:
                    break;
                }

                // our preferences now contain a 'field' entry properly formatted -> kill the legacy field
                prefs.getEditor().remove(legacyField);
                // This commit writes the removal only when prefs has autoCommit on; otherwise the
                // removal stays staged on the prefs editor. The new field value is written
                // separately by the next line's editor.
                prefs.commit();
                editor.commit();
            }
            catch (InvalidPreferenceException e)
            {
                // The legacy key is left in place when conversion fails.
                log.info("Cannot convert the legacy field '%1$s' to field: '%2$s.", e, legacyField, field);
            }
    }



    /**
     * Does nothing when oldName is absent, and overwrites any existing value under newName.
     */
    public void renameProperty(Properties properties, String newName, String oldName)
    {
      String value = properties.getProperty(oldName);
      if (value != null)
      {
        properties.setProperty(newName, value);
        properties.remove(oldName);
      }
    }

    
    public Set<String> getFieldNames()
    {
        if (fieldNames.isEmpty())
        {
            fieldNames.addAll(fields.keySet());
        }
        return fieldNames;
    }
    
    @Override
    public void initialize(ResourcePreferences prefs)
    {
        // Migration runs only for non-empty stored preferences whose version differs. Fresh, empty
        // preferences just receive the active version.
        boolean upgradeNeeded = readInternalVersion(prefs) != version && prefs.preferences.getAll().size() > 0;
        boolean updateVersion = readInternalVersion(prefs) != version;
        if (upgradeNeeded)
        {
            migrate(prefs);
        }
        if (updateVersion)
        {
            try
            {
                    if (false)
                    {
                        throw (InvalidPreferenceException) null;
                    }
                    // This editor commits on its own, independent of the autoCommit setting of
                    // prefs.
                    PreferenceEditor editor = new PreferenceEditor(prefs.preferences);
                    editor.putString(versionField, String.valueOf(this.version));
                    editor. commit();
                }
                catch (InvalidPreferenceException e)
                {
                    log.info("Cannot write version info to field '%s'", e, versionField);
                }
        }
    }
    
    /**
     * Adds a <code>version</code> to the set of versions of the current {@link PreferencesFilter}.
     *
     * @param version a version number
     */
    public final void addResource(int xmlRes)
    {
        // Insertion order is kept and duplicate resource ids are ignored.
        resourceIds.add(xmlRes);
    }

    public final void addVersion(int version)
    {
        versions.add(version);
    }
    
    
    /**
     * Adjusts properties read from a file whose version differs from the current version.
     *
     * @param prefs the properties read from the file
     */
    public abstract void upgrade(Properties prefs);

    /**
     * Runs last in loadFromFile, after the commit; it does nothing by default.
     */
    public void finishLoad()
    {
        
    }
    
    /**
     * Adjusts the stored preferences when their version differs from the current version.
     *
     * @param prefs a preferences access object
     */
    public abstract void migrate(ResourcePreferences prefs);
    
    /**
     * Called before the standard fields are committed; an exception thrown here aborts
     * loadFromFile before that commit.
     */
    public void copyCustomFieldsFrom(PropertyGroup fileProps, ResourcePreferences prefs) throws InvalidPreferenceException
    {
        // hook for subclasses: copies custom fields from the file properties into the preferences
    }

    public void copyToFile(ResourcePreferences prefs, PropertyGroup group)
    {
        // hook for subclasses; does nothing by default
    }

}
