/*
 * Reads and writes preferences as XML through XmlFileBase. Under the preference_file root (tag 0),
 * each product section (tag 1) carries a product number that is compared with
 * productInfo.getSize(), and holds setting elements (tag 3) and nested named groups (tag 2). In
 * MODE_LOADPREFERENCES, parseElement fills rootGroup from the first matching section; in
 * MODE_FINDPRODUCT it only records whether a matching section exists. Writing emits one section
 * for the current product from rootGroup. create builds ready instances, and reset must clear the
 * match flags before a new read.
 */
package app.preferences;

import android.content.Context;

import app.support.PropertyGroup;

import app.log.Logger;

import com.milerio.android.TApplication;

import data.model.RecordInfo;
import storage.xml.CachedFileState;
import storage.xml.XmlFileBase;
import storage.xml.XmlFileException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * XML preference file: one milerio_preferences element per product size, holding settings and nested
 * named groups.
 */
public class PreferencesFile extends XmlFileBase
{

    // ----------------------------------------------------------------------------------------------
    // STATIC
    // ----------------------------------------------------------------------------------------------

    public static Logger log = PreferencesAdmin.log; //TODO: Specialized Logger???

    // ---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ---------------------------------------------------------------------------------------------

    public PreferencesFile(Context context, RecordInfo productInfo)
    {
        // Starts with no state store, an empty rootGroup and MODE_INVALID; create then sets the
        // path and state store.
        super(log);
        this.context = context;
        this.productInfo = productInfo;
        stateStore = null;
        rootGroup = new PropertyGroup();
        mode = LoadMode.MODE_INVALID;
    }

    /**
     * The application object serves as both the Context and the RecordInfo. A null name leaves
     * path, file and stateStore null; otherwise path is absolute and a CachedFileState named
     * state_preferences.pref is loaded for the file.
     */
    public static PreferencesFile create(TApplication ctx, String fname)
    {
        //Initialize
        PreferencesFile file = new PreferencesFile(ctx, ctx);
        // reset clears the match flags and the base state before the path fields are set.
        file.reset();

        if (fname == null)
        {
            file.path = null;
            file.file = null;

            file.stateStore = null;
        }
        else
        {
            file.file = new File(fname);
            file.path = file.file.getAbsolutePath();

            file.stateStore = new CachedFileState(file.context, "state_preferences.pref", file.file, log);
            file.stateStore.load();
        }

        return file;
    }

    // ---------------------------------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------------------------------

    public String path;
    public RecordInfo productInfo;
    public File file;

    public Context context;
    public CachedFileState stateStore;

    // ---------------------------------------------------------------------------------------------
    // Preferences
    // ---------------------------------------------------------------------------------------------

    public PropertyGroup rootGroup;

    /**
     * Chooses what parseElement does with each product section. MODE_INVALID falls to the default
     * branch, which parses every section and never checks a match flag.
     */
    public enum LoadMode {MODE_INVALID, MODE_LOADPREFERENCES, MODE_FINDPRODUCT} //$NON-NLS-1$
    public LoadMode mode;
    /**
     * Each flag is set once a section's product matches, so later sections are skipped; reset
     * clears both.
     */
    public boolean matchedPreferences, matchedGroups;

    // ----------------------------------------------------------------------------------------------
    // BASE METHODS
    // ----------------------------------------------------------------------------------------------

    @Override
    public void writeContent(XmlSerializer serializer) throws XmlFileException
    {
        log.warn("PreferencesFile.writePreferences: IN"); //$NON-NLS$
        try
        {
            // Tag id 1 is registered as milerio_preferences below; the product attribute is what
            // parsePreferences checks against on reading.
            String eName = tagNameOf(1);
            // Each write emits exactly one section, tagged with the current product's size and
            // holding the whole rootGroup.
            serializer.startTag(null, eName);
            serializer.attribute(null, "product", String.valueOf(productInfo.getSize())); //$NON-NLS$

            // Index 0 with useName false writes rootGroup's settings and children straight into
            // the section, without a group wrapper.
            writeGroup(serializer, rootGroup, 0, false);

            serializer.endTag(null, eName);
        }
        catch (IllegalArgumentException e)
        {
            // All three serializer error types are wrapped in XmlFileException so callers handle a
            // single type.
            throw new XmlFileException(e.getMessage(), e);
        }
        catch (IllegalStateException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        log.warn("PreferencesFile.writePreferences: OUT"); //$NON-NLS$
    }

    @Override
    public int getRootTag()
    {
        // Tag id 0 is the preference_file element registered below.
        return 0;
    }

    @Override
    public double getVersion()
    {
        return 1.0;
    }

    @Override
    public void registerTags()
    {
        // These ids are what tagIdOf and tagNameOf map between: 0 for the root, 1 for a product
        // section, 2 for a group and 3 for a setting.
        registerTag("preference_file", 0); //$NON-NLS$
        registerTag("milerio_preferences", 1); //$NON-NLS$
        registerTag("group", 2); //$NON-NLS$
        registerTag("setting", 3); //$NON-NLS$
    }

    @Override
    @SneakyThrows
    public void parseElement(XmlPullParser parser)
    {
        log.warn("PreferencesFile.parseRoot: IN"); //$NON-NLS$
        try
        {
            boolean done = false;
            int event = parser.getEventType();

            while (!done && event != XmlPullParser.END_DOCUMENT)
            {
                // next() is called before the switch, so the START_TAG the parser is on at entry
                // is never handled again.
                event = parser.next();

                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        switch (tagIdOf(parser))
                        {
                            case 1:
                                switch (mode)
                                {
                                    case MODE_LOADPREFERENCES:
                                        // Only the first milerio_preferences element whose product
                                        // matches is read; any later one is skipped.
                                        if (!matchedPreferences)
                                        {
                                            parsePreferences(parser);
                                            break;
                                        }
                                        skipElement(parser);
                                        break;

                                    // In find mode, the first matching section sets matchedGroups.
                                    // Every section is skipped without its content being read.
                                    case MODE_FINDPRODUCT:
                                        if (!matchedGroups)
                                        {
                                            parseProductGroup(parser);
                                            break;
                                        }
                                        skipElement(parser);
                                        break;

                                    default:
                                        // MODE_INVALID hands each section to parsePreferences,
                                        // which checks only the product number.
                                        parsePreferences(parser);
                                }
                                break;

                            default:
                                skipElement(parser);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Nested elements are fully consumed by the handlers above, so an END_TAG
                        // at this level closes the element being parsed.
                        done = true;
                        break;
                }
            }
        }
        catch (XmlPullParserException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }

        log.warn("PreferencesFile.parseRoot: OUT"); //$NON-NLS$
    }

    @Override
    public void reset()
    {
        // Without clearing, a section matched in an earlier read would make every section be
        // skipped in MODE_LOADPREFERENCES.
        matchedPreferences = matchedGroups = false;
        super.reset();
    }

    // ----------------------------------------------------------------------------------------------
    // PARSING
    // ----------------------------------------------------------------------------------------------

    public final void parsePreferences(XmlPullParser parser) throws XmlFileException
    {
        log.warn("PreferencesFile.parsePreferences: IN"); //$NON-NLS$
        String numberAttribute;

        // A missing product attribute counts as 0, and an unparsable one leaves id at 0, so such a
        // section matches only when productInfo.getSize() is 0. For example, with size 3,
        // product="3" is read into rootGroup and product="x" is skipped.
        int id = 0;
        try
        {
            numberAttribute = parser.getAttributeValue(null, "product"); //$NON-NLS$
            if (numberAttribute == null)
                numberAttribute = "0"; //$NON-NLS$
            id = Integer.parseInt(numberAttribute);
        }
        catch (NumberFormatException ex)
        {
            //Intentionally ignored
        }

        // The flag is set only after parseGroup returns, so a section whose parsing throws does
        // not count as matched.
        if (id == productInfo.getSize())
        {
            parseGroup(parser, rootGroup, false);
            matchedPreferences = true;
        }
        else
            skipElement(parser);
        log.warn("PreferencesFile.parsePreferences: OUT"); //$NON-NLS$
    }

    /**
     * Uses the same product test as parsePreferences but never reads the content; the section is
     * skipped whether or not it matches.
     */
    public final void parseProductGroup(XmlPullParser parser) throws XmlFileException
    {
        String numberAttribute;
        int id = 0;
        try
        {
            numberAttribute = parser.getAttributeValue(null, "product"); //$NON-NLS$
            if (numberAttribute == null)
                numberAttribute = "0"; //$NON-NLS$
            id = Integer.parseInt(numberAttribute);
        }
        catch (NumberFormatException ex)
        {
            //Intentionally ignored
        }

        if (id == productInfo.getSize())
            matchedGroups = true;
        skipElement(parser);
    }

    /**
     * Reads settings into group.properties and nested groups into group.children. It recurses with
     * useName true, so every nested group must carry a non-empty name attribute; other elements
     * are skipped. The loop stops at the group's own END_TAG because each child element is fully
     * consumed by its handler.
     */
    @SneakyThrows
    public void parseGroup(XmlPullParser parser, PropertyGroup group, boolean useName)
    {
        log.warn("PreferencesFile.parseGroup: IN"); //$NON-NLS$
        try
        {
            String attr;
            PropertyGroup newGroup;

            if (useName)
            {
                attr = parser.getAttributeValue(null, "name"); //$NON-NLS$
                group.name = (attr == null ? "" : attr); //$NON-NLS$

                // A missing name attribute becomes an empty string and is rejected the same way.
                if (group.name.length() == 0)
                    throw new XmlFileException("Empty group name not allowed!"); //$NON-NLS$
            }

            boolean done = false;
            int event = parser.getEventType();

            while (!done && event != XmlPullParser.END_DOCUMENT)
            {
                event = parser.next();
                switch (event)
                {
                    //Handle file elements ...
                    case XmlPullParser.START_TAG:

                        int id = tagIdOf(parser);
                        if (id == 3)
                        {
                            //Read a preference
                            parsePreference(parser, group.properties);
                        }
                        else if (id == 2)
                        {
                            //Read a sub group
                            newGroup = new PropertyGroup();
                            parseGroup(parser, newGroup, true);
                            // Children are appended in file order; the index attribute written by
                            // writeGroup is not read back.
                            group.children.add(newGroup);
                        }
                        else
                        {
                            skipElement(parser);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        done = true;
                        break;
                }
            }
        }
        catch (XmlPullParserException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        log.warn("PreferencesFile.parseGroup: OUT"); //$NON-NLS$
    }

    // ----------------------------------------------------------------------------------------------
    // WRITING
    // ----------------------------------------------------------------------------------------------

    public void writeGroup(XmlSerializer serializer, PropertyGroup group, int index, boolean useName) throws XmlFileException
    {
        log.warn("PreferencesFile.writeGroup: IN"); //$NON-NLS$

        try
        {
            String eName = null;
            if (useName)
            {
                eName = tagNameOf(2);
                serializer.startTag(null, eName);
                // The group start tag is already open when an empty name throws, so the caller's
                // XmlFileException handling deals with the partly written output.
                if ((group.name == null) || (group.name.length() == 0))
                    throw new XmlFileException("A sub group may not have an empty name."); //$NON-NLS$
                serializer.attribute(null, "name", group.name);

                serializer.attribute(null, "index", String.valueOf(index)); //$NON-NLS$
            }

            //Write preferences
            Properties pList;
            pList = group.properties;
            String[] keys;

            //Sort keys
            keys = pList.keySet().toArray(new String[] {});
            // Sorting keeps the order of settings the same from one save to the next, independent
            // of the order in which Properties stores its keys.
            Arrays.sort(keys);

            for (String key : keys)
            {
                writePreference(serializer, key, pList.getProperty(key));
            }

            //Write sub groups
            for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++)
            {
                writeGroup(serializer, group.getChild(childIndex), childIndex + 1, true);
            }

            if (useName)
                serializer.endTag(null, eName);
        }
        catch (IOException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }

        log.warn("PreferencesFile.writeGroup: OUT"); //$NON-NLS$
    }

    /**
     * Reads one setting: the name attribute and the text content up to its END_TAG. Only the last
     * TEXT event is kept, and an element with no text gives an empty string. A setting without a
     * name is dropped. For example, a setting named "a" with text 1 puts a=1 into dest.
     */
    @SneakyThrows
    public final void parsePreference(XmlPullParser parser, Properties dest)
    {
        log.warn("PreferencesFile.parsePreference: IN"); //$NON-NLS$

        String name;
        name = parser.getAttributeValue(null, "name"); //$NON-NLS$
        if (name == null)
            name = ""; //$NON-NLS$

        try
        {
            String value;
            value = ""; //$NON-NLS$

            boolean done = false;
            int event = parser.getEventType();

            while (!done && event != XmlPullParser.END_DOCUMENT)
            {
                event = parser.next();

                switch (event)
                {
                    case XmlPullParser.TEXT:
                        // ==> save text for tag
                        value = parser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        done = true;
                        break;

                }
            }

            if (name.length() > 0)
            {
                // A later setting with the same name replaces the earlier one in dest.
                dest.put(name, value);
            }

            log.warn("PreferencesFile.parsePreference: NAME/VALUE='%1$s/%2$s'", name, value); //$NON-NLS$
        }
        catch (XmlPullParserException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        log.warn("PreferencesFile.parsePreference: OUT"); //$NON-NLS$
    }

    /**
     * The name goes into the name attribute and the value is written as escaped text content,
     * which parsePreference reads back.
     */
    public final void writePreference(XmlSerializer serializer, String name, String value) throws XmlFileException
    {
        log.warn("PreferencesFile.writePreference: IN"); //$NON-NLS$
        String eName;
        try
        {
            //Open preference tag
            eName = tagNameOf(3);
            serializer.startTag(null, eName);
            serializer.attribute(null, "name", name); //$NON-NLS$

            //Write content
            serializer.text(value);

            //Close preference tag
            serializer.endTag(null, eName);
        }
        catch (IllegalArgumentException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        catch (IllegalStateException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new XmlFileException(e.getMessage(), e);
        }
        log.warn("PreferencesFile.writePreference: OUT"); //$NON-NLS$
    }

}
