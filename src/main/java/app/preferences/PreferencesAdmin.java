/*
 * Moves application preferences between a ResourcePreferences store and XML PreferencesFile
 * objects. Filters are registered through addFilter, and their field names must be unique across
 * all filters. savePreferences goes through every filter, turns stored or default field values
 * into one PropertyGroup and writes it to a file. loadPreferences reads a file into a
 * PropertyGroup and hands it to each filter's loadFromFile. The constructor fixes the download,
 * export and import paths once, and the filters and field-name set it creates are shared by all
 * three operations.
 */
package app.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import app.common.AppUtils;
import app.support.PropertyGroup;
import app.support.StorageDirs;

import app.log.LogManager;
import app.log.Logger;
import storage.xml.XmlFileException;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PreferencesAdmin
{

    // ---------------------------------------------------------------------------------------------
    // STATIC
    // ---------------------------------------------------------------------------------------------

    public static Logger log = LogManager.getLogger("TEC-IT Preferences"); //$NON-NLS$
    /**
     * getInstance returns this field as it stands, so it yields null until some code assigns it.
     */
    public static PreferencesAdmin instance = null;

    public static PreferencesAdmin getInstance()
    {
        return instance;
    }

    // ---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ---------------------------------------------------------------------------------------------

    public PreferencesAdmin(TApplication ctx, ResourcePreferences prefs)
    {
        context = ctx;

        // The same file name is used for the download location, the export location and the cache
        // fallback.
        String filename = context.getString(R.string.commons_preference_file_name);
        downloadPath = StorageDirs.getInstance().getDownloadFile(filename).getAbsolutePath();
        log.debug("PreferencesAdmin.PreferencesAdmin: m_sFileDownload='%s'", downloadPath); //$NON-NLS-1$

        //Create standard EXPORT/IMPORT file
        try
        {
            // mkdirs can fail without throwing, so the isDirectory check decides whether the
            // product folder is usable. When it isn't, the IOException sends the export path to
            // the cache file instead.
            File exportFile = StorageDirs.getInstance().getRootFile(ctx.getProductFolderName());
            exportFile.mkdirs();
            if (!exportFile.isDirectory())
                throw new IOException(ctx.getString(R.string.commons_message_fileutil_cannot_create_dir, ctx.getProductFolderName()));

            exportFile = new File(exportFile, filename);
            exportPath = exportFile.getAbsolutePath();
        }
        catch (IOException e)
        {
            exportPath = AppUtils.getCacheFileForName(filename).getAbsolutePath();
        }
        log.debug("PreferencesAdmin.PreferencesAdmin: m_sFileExport='%s'", exportPath); //$NON-NLS-1$

        // Import reads from the same file that export writes.
        importPath = exportPath;
        log.debug("PreferencesAdmin.PreferencesAdmin: m_sFileImport='%s'", importPath); //$NON-NLS-1$

        // Both files are created right away, and create also loads each file's cached state for
        // its path.
        downloadPreferences = PreferencesFile.create(ctx, downloadPath);
        exportPreferences = PreferencesFile.create(ctx, exportPath);
        store = prefs;
        loadListener = null;

        filters = new HashMap<>();
        // fieldNames is the union of the field names of all registered filters; addFilter checks
        // it to reject duplicates.
        fieldNames = new HashSet<>();
    }

    // ---------------------------------------------------------------------------------------------
    // API
    // ---------------------------------------------------------------------------------------------

    public String getExportPath()
    {
        return exportPath;
    }

    /**
     * All checks run before any state changes, so a rejected filter leaves filters and fieldNames
     * untouched. For example, if filter A already registered field "x" and filter B also lists
     * "x", B is refused with InvalidPreferenceException.
     */
    public void addFilter(PreferencesFilter filter) throws InvalidPreferenceException
    {
        // The cast requires every filter passed here to also extend PreferencesFilterBase; any
        // other implementation throws ClassCastException.
        PreferencesFilterBase filterBase = (PreferencesFilterBase) filter;

        String filterName = filterBase.name;
        if (filters.containsKey(filterName))
            throw new InvalidPreferenceException("Internal Exception: Preference filter with name '" + filterName + "' already exists.");

        //-- check field names

        Set<String> actFieldNames = filterBase.getFieldNames();
        for (String fieldName : actFieldNames)
        {
            if (fieldNames.contains(fieldName))
                throw new InvalidPreferenceException("Internal Exception: Field name already exists: Filter: '" + filterName + "' Field Name:'" + fieldName + "'");
        }
        // Names are added only after the whole set has passed the duplicate check.
        fieldNames.addAll(actFieldNames);

        //-- OK
        filters.put(filterName, filter);
        // initialize runs after the filter is recorded. The defaults from each of its resource ids
        // are then applied; with readAgain true, Android reads the defaults again but does not
        // overwrite values that are already set.
        filter.initialize(store);

        //Init filter defaults
        for (Integer id : filterBase.resourceIds)
            PreferenceManager.setDefaultValues(context, id, true);
    }

    /**
     * Creates the export file first and then saves into it. A failure to create the file is
     * reported as InvalidPreferenceException without the IOException as cause.
     */
    public void saveDefault() throws InvalidPreferenceException
    {
        try
        {
            AppUtils.createFile(exportPreferences.path, false);
        }
        catch (IOException e)
        {
            throw new InvalidPreferenceException("Cannot create the preference file '" + exportPreferences.path + "'"); //$NON-NLS$
        }
        savePreferences(exportPreferences);
    }

    /**
     * Builds one flat PropertyGroup from all filters. For each field, a value present in the store
     * is turned into a string according to its declared type; a field missing from the store gets
     * its default; then the filter's copyToFile adds its own entries. The group is written only if
     * it is not empty, and any text left in file.lastText afterwards makes the method throw.
     */
    public void savePreferences(PreferencesFile file) throws InvalidPreferenceException
    {
        log.debug("PreferencesAdmin.savePreferences: IN"); //$NON-NLS$

        String fileName = file.path;

        ResourcePreferences store = this.store;
        PropertyGroup fileGroup = new PropertyGroup();

        Set<String> fNames;
        Properties fileProps = fileGroup.properties;
        String fName, fValue;
        // Filters are visited in HashMap iteration order, which is not fixed.
        for (String key : filters.keySet())
        {
            PreferencesFilter filter = filters.get(key);
            if (filter == null)
                continue;

            PreferencesFilterBase filterBase;
            filterBase = (PreferencesFilterBase) filter;

            PreferencesFilterBase.log.warn("PreferencesFilter_Base.fromInternalToFile: IN"); //$NON-NLS$

            fNames = filterBase.getFieldNames();

            // A fresh PreferenceEditor over the store's preferences turns each stored value into
            // the string written to the file.
            PreferenceEditor editor = new PreferenceEditor(store.preferences);
            for (String fieldName : fNames)
            {
                fName = fieldName;
                fValue = "";

                // A field in the store that has no FieldDefinition in this filter is skipped and
                // writes nothing.
                if (store.contains(fName))
                {
                    //StandardField
                    PreferencesFilterBase.FieldDefinition fDefinition = filterBase.fields.get(fName);
                    if (fDefinition == null)
                        continue;

                    PreferencesFilterBase.log.warn("PreferencesFilter_Base.fromInternalToFile: FIELD: '%1$s', DT: '%2$s'", fName, fDefinition.type); //$NON-NLS$

                    // Int, long, float, string and time values all go through getStringValue. The
                    // two string-set types use separate encoders, and any other type skips the
                    // field.
                    switch (fDefinition.type)
                    {
                        case DT_BOOLEAN:
                            fValue = editor.getBooleanAsString(fName);
                            break;

                        case DT_INT:
                        case DT_LONG:
                        case DT_FLOAT:
                        case DT_STRING:
                        case DT_TIME:
                            fValue = editor.getStringValue(fName);
                            break;

                        case DT_STRINGSET:
                            fValue = editor.getMultiSelect(fName);
                            break;

                        case DT_STRINGSET_API_V11:
                            fValue = editor.getStringSetJoined(fName);
                            break;

                        default:
                            continue;
                    }

                    // A null result becomes an empty string because Properties rejects null
                    // values.
                    if (fValue == null)
                        fValue = "";
                    fileProps.setProperty(fName, fValue);
                }
                else
                {
                    //Not stored: write the field's default value, if any
                    if (filterBase.fields.containsKey(fName))
                    {
                        PreferencesFilterBase.FieldDefinition fDefinition = filterBase.fields.get(fName);
                        if (fDefinition != null && fDefinition.getDefaultValue() != null)
                        {
                            fileProps.setProperty(fName, fDefinition.getDefaultValue());
                        }
                    }
                }
            }
            PreferencesFilterBase.log.warn("PreferencesFilter_Base.fromInternalToFile: standard fields copied"); //$NON-NLS$

            //Custom filter
            filterBase.copyToFile(store, fileGroup);
            PreferencesFilterBase.log.warn("PreferencesFilter_Base.fromInternalToFile: custom fields copied"); //$NON-NLS$

            PreferencesFilterBase.log.warn("PreferencesFilter_Base.fromInternalToFile: OUT"); //$NON-NLS$
        }

        // When the group is empty, nothing is written and the file on disk is not touched.
        if (!fileGroup.isEmpty())
        {
            PreferencesFile.log.warn("PreferencesFile.savePreferences: IN, File='%s'", fileName); //$NON-NLS-1$
            try
            {
                // cleanup sits in finally so the writer is released even when write throws. An
                // XmlFileException is stored in lastText instead of being rethrown, and the check
                // below turns it into InvalidPreferenceException.
                file.rootGroup = fileGroup;
                try
                {
                    file.openWrite(fileName);
                    file.write();
                }
                finally
                {
                    file.cleanup();
                }
            }
            catch (XmlFileException ex)
            {
                file.lastText = "Error occurred: " + ex.getMessage() + "\n"; //$NON-NLS$
            }
            PreferencesFile.log.warn("PreferencesFile.savePreferences: OUT"); //$NON-NLS-1$
        }

        if ((file.lastText != null) && (file.lastText.length() != 0))
        {
            fileName = String.format("PreferencesAdmin.savePreferences: Properties could not be saved:\n%s", file.lastText); //$NON-NLS$
            log.trace(fileName);
            throw new InvalidPreferenceException(fileName);
        }

        String path = exportPreferences.path;
        AppUtils.scanMediaFile(context, path);

        log.debug("PreferencesAdmin.savePreferences: OUT"); //$NON-NLS$
    }

    /**
     * Calls the listener's onReset first, then reads the file in MODE_LOADPREFERENCES and passes
     * the resulting group to every filter's loadFromFile. If the read fails or no section matches
     * the product, the group is empty and InvalidPreferenceException is thrown with file.lastText
     * as its message; onReset has already been called by then.
     */
    public final void loadPreferences(PreferencesFile file) throws InvalidPreferenceException
    {
        log.debug("PreferencesAdmin.loadPreferences: IN");
        PropertyGroup fileRoot = null;
        String fileName;

        //Reset preference values
        if (loadListener != null)
            loadListener.onReset();

        fileName = file.path;

        PreferencesFile.log.warn("PreferencesFile.loadPreferences: IN, File='%s'", fileName); //$NON-NLS$

        try
        {
            // rootGroup is cleared so values from an earlier read don't mix in, and the mode makes
            // parseElement read only the first section whose product matches.
            file.rootGroup.clear();
            file.mode = PreferencesFile.LoadMode.MODE_LOADPREFERENCES;
            file.readFile(fileName);
            fileRoot = file.rootGroup;
            file.stateStore.reset();
        }
        catch (XmlFileException ex)
        {
            fileRoot = new PropertyGroup();
            file.lastText = "Error occurred: " + ex.getMessage() + "\n"; //$NON-NLS$
        }
        PreferencesFile.log.warn("PreferencesFile.loadPreferences: OUT");

        // An empty group covers both a read error and a file with no matching product section; the
        // message is whatever lastText holds.
        if (fileRoot.isEmpty())
        {
            throw new InvalidPreferenceException(file.lastText);
        }

        log.debug("PreferencesAdmin.loadPreferences: Properties loaded");
        if (!fileRoot.isEmpty())
        {
            ResourcePreferences store = this.store;
            for (String key : filters.keySet())
            {
                PreferencesFilter filter = filters.get(key);
                if (filter != null)
                    filter.loadFromFile(fileRoot, store);
            }
        }

        // Logs every key now in the store and marks whether a registered filter claims it.
        Map<String, ?> afterImport = this.store.preferences.getAll();
        for (String key : afterImport.keySet())
        {
            if (!fieldNames.contains(key))
            {
                log.info("+++ MISSING +++ '%s'", key); //$NON-NLS$
            }
            else
            {
                log.error("+++ FOUND   +++ '%s'", key); //$NON-NLS$
            }
        }

        log.debug("PreferencesAdmin.loadPreferences: OUT");
    }

    // ----------------------------------------------------------------------------------------------
    // INTERNALS ...
    // ----------------------------------------------------------------------------------------------

    public String downloadPath;
    public String exportPath;
    public String importPath;

    public Context context;
    /**
     * Null after construction; loadPreferences calls onReset only when a listener has been set.
     */
    public PreferencesListener loadListener;
    public ResourcePreferences store;

    /**
     * Maps each filter's name to the filter; addFilter keeps names unique.
     */
    public Map<String, PreferencesFilter> filters;
    public Set<String> fieldNames;

    /**
     * The constructor builds the download and export files; pendingFile is not assigned in this
     * class.
     */
    public PreferencesFile downloadPreferences;
    public PreferencesFile exportPreferences;
    public PreferencesFile pendingFile;

    // ----------------------------------------------------------------------------------------------
    // Helper Classes
    // ----------------------------------------------------------------------------------------------

    public interface PreferencesListener
    {
        /**
         * Called at the start of loadPreferences, before the file is read.
         */
        void onReset();
    }
}
