package app.forms.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.core.main.config.AppUtils;
import app.inputform.rows.PropertyType;


import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import com.milerio.android.bluescanner.full.R;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents JSON forms - i.e. forms defined in a "*.sto" file.
 * <p>
 * The 'm_lstFields' list is initialized in constructor.
 * </p>
 */
@SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"})
public class JsonForm extends Form implements Parcelable, Serializable, FormEditor {

    /**
     * JSON file format version.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Date format for JSON elements.
     */
    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    /**
     * File extension of input form files.
     */
    public static final String FILE_EXT = ".sto";

    /**
     * Name of the "snippet" file used when publishing a form.
     */
    public static final String SNIP_FILENAME = "form.snip";

    /**
     * {@link Parcelable} implementation
     */
    public static final Creator<JsonForm> CREATOR = new Creator<JsonForm>() {
        @Override
        public JsonForm createFromParcel(Parcel source) {
            return new JsonForm(source);
        }

        @Override
        public JsonForm[] newArray(int size) {
            return new JsonForm[size];
        }
    };

    /**
     * Form file format version.
     */
    @Expose
    @SerializedName("version")
    public int m_nFormatVersion;

    /**
     * Form creation date.
     */
    @Expose
    @SerializedName("creation")
    public Date m_dtCreation;

    /**
     * List of the form's fields/controls.
     */
    @Expose
    @SerializedName("fields")
    public List<FormControl> m_lstFields;

    /**
     * Creates a new {@link JsonForm}.
     * <p>
     * Note: The file of the returned form is not set.
     * </p>
     *
     * @param pnstrFormTitle The form title.
     */
    public static JsonForm createNew(String pnstrFormTitle) {
        return new JsonForm(null, pnstrFormTitle);
    }

    /**
     * Generates unique IDs for the form fields in order to produce meaningful names in the HTML controls of the form.
     *
     * @param list Fields in the given form.
     * @return Field IDs for HTML.
     */
    private String[] generateUniqueControlIds(List<FormControl> list) {
        // IDs are unique per content type: one BARCODE field gives "barcode_id", while three TEXT
        // fields give "text1_id", "text2_id", "text3_id" in list order.
        String[] astrIds = new String[list.size()];
        // Every slot in the array is filled only if every field's content type is one of the
        // ContentType values; a field whose type is null keeps a null ID.
        for (ContentType contentType : ContentType.values()) {
            // Get all fields of the same type.
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getContentType() == contentType) {
                    indexes.add(i);
                }
            }
            // Generate unique ID.
            String name = contentType.toString().toLowerCase(Locale.US);
            // The numbering suffix is used only when a type occurs more than once, so adding a
            // second field of a type renames the first field's ID too.
            for (int i = 0; i < indexes.size(); i++) {
                String fullName = indexes.size() == 1
                        ? name
                        : name + (i + 1);
                astrIds[indexes.get(i)] = String.format("%s_id", fullName);
            }
        }
        return astrIds;
    }

    /**
     * Load the JSON input form from a content URI.
     * <p>
     * NOTE: You own object ("file" property) not set with this method.
     *
     * @param context The context.
     * @param pUri    The content URI.
     * @return The form object.
     * @throws FormException Exception while loading from the URI.
     */
    public static JsonForm loadFromContentUri(Context context, Uri pUri) throws FormException {
        BufferedReader reader = null;
        try {
            // The reader uses the platform default charset; openInputStream can also throw
            // FileNotFoundException, which the Throwable branch reports as a read failure.
            reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(pUri)));
            return read(reader);
        } catch (JsonSyntaxException exc) {
            String errmsg = "Failed to load .sto file: " + exc.getMessage();
            logger.error(errmsg);
            throw new FormException(FormException.FormErrorCode.INVALID_FILE_FORMAT, pUri, exc);
        } catch (EOFException exc) {
            String errmsg = "Failed to load .sto file: " + exc.getMessage();
            logger.error(errmsg);
            throw new FormException(FormException.FormErrorCode.IO_READ_FAILED, pUri, exc);
        } catch (Throwable exc) {
            throw new FormException(FormException.FormErrorCode.IO_READ_FAILED, pUri, exc);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Load the JSON input form.
     *
     * @param pFile File with the JSON form.
     * @return The form object.
     * @throws FormException Exception while loading from the file.
     */
    public static JsonForm loadFromFile(File pFile) throws FormException {
        BufferedReader reader = null;
        try {
            // Load the form.
            reader = new BufferedReader(new FileReader(pFile));
            JsonForm form = read(reader);
            // The file is set only after a successful parse, so a failed load never yields a form
            // pointing at the file.
            form.setFile(pFile);
            return form;
        } catch (JsonSyntaxException exc) {
            String errmsg = "Failed to load .sto file: " + exc.getMessage();
            logger.error(errmsg);
            throw new FormException(FormException.FormErrorCode.INVALID_FILE_FORMAT, pFile, exc);
        } catch (EOFException exc) {
            String errmsg = "Failed to load .sto file: " + exc.getMessage();
            logger.error(errmsg);
            throw new FormException(FormException.FormErrorCode.IO_READ_FAILED, pFile, exc);
        } catch (Throwable exc) {
            throw new FormException(FormException.FormErrorCode.IO_READ_FAILED, pFile, exc);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Make sure all field titles are unique to avoid problems in HTML code.
     *
     * @param context The context.
     * @return True if title was changed, false otherwise.
     */
    private boolean makeUniqueFieldTitles(Context context) {
        int nFields = m_lstFields.size();
        // Map field titles to a set of indexes
        Map<String, List<Integer>> map = new HashMap<>();
        for (int i = 0; i < nFields; i++) {
            FormControl field = m_lstFields.get(i);
            if (field.hasProperty(PropertyType.STR_TITLE)) {
                // Titles are grouped case-insensitively with the default locale, so "Name" and
                // "name" count as duplicates.
                String strTitle = field.getPropertyStrValue_notNull(context, PropertyType.STR_TITLE).toLowerCase();
                if (map.containsKey(strTitle)) {
                    map.get(strTitle).add(i);
                } else {
                    // Create dynamic array with current field index.
                    List<Integer> lst = new ArrayList<>();
                    lst.add(i);
                    map.put(strTitle, lst);
                }
            }
        }
        // For each title with more than one set of fields, rename all but the first field.
        boolean fTitleChanged = false;
        // HashMap iteration order is unspecified, but each group's indexes stay in field order, so
        // the first occurrence keeps its title.
        for (Map.Entry<String, List<Integer>> entry : map.entrySet()) {
            List<Integer> indexes = entry.getValue();
            if (indexes.size() > 1) {
                // Rename 2nd, 3rd, etc. field with same title.
                for (int i = 1; i < indexes.size(); i++) {
                    FormControl field = m_lstFields.get(indexes.get(i));
                    String strTitle = field.getPropertyStrValue_notNull(context, PropertyType.STR_TITLE);
                    // The suffix is the position within the duplicate group: three fields titled
                    // "Qty" become "Qty", "Qty 2", "Qty 3". The new titles are not checked again,
                    // so "Qty 2" may clash with an existing field of that title.
                    String strTitleNew = String.format("%s %d", strTitle, i + 1);
                    field.setPropertyStrValue(context, PropertyType.STR_TITLE, strTitleNew);
                }
                // Set flag to indicate rename happened.
                fTitleChanged = true;
            }
        }
        // Show notification to user that titles have changed.
        if (fTitleChanged) {
            // Showing a Toast requires a context with a looper, normally the UI thread.
            Toast.makeText(context, context.getString(R.string.activity_inputform_editor__toast_fields_renamed), Toast.LENGTH_LONG).show();
        }
        return fTitleChanged;
    }

    /**
     * Reads a JSON form file and generates a new object.
     *
     * @param pReader The character stream for the JSON form file.
     * @return A new object with the data read from file.
     * @throws EOFException The char stream is empty.
     */
    public static JsonForm read(Reader pReader) throws EOFException {
        // Read JSON form file with GSON library.
        Gson gson = new GsonBuilder()
                .setDateFormat(JSON_DATE_FORMAT)
                .create();
        // Use lenient setup while reading.
        JsonReader jsonReader = gson.newJsonReader(pReader);
        // The reader's original lenient flag is saved and restored in the finally block, so
        // lenient parsing applies only to reading the form object.
        boolean lenient = jsonReader.isLenient();
        jsonReader.setLenient(true);
        boolean isEmpty = true;
        Object obj;
        try {
            // "null" is returned only for empty file.
            jsonReader.peek();
            isEmpty = false;
            TypeAdapter<JsonForm> adapter = gson.getAdapter(TypeToken.get(JsonForm.class));
            obj = adapter.read(jsonReader);
        } catch (EOFException exc) {
            // An EOFException after the first token means a truncated document, which is a syntax
            // error rather than an empty file.
            if (!isEmpty) {
                throw new JsonSyntaxException(exc);
            }
            obj = null;
        } catch (IllegalStateException exc) {
            throw new JsonSyntaxException(exc);
        } catch (IOException exc) {
            throw new JsonSyntaxException(exc);
        } catch (AssertionError e) {
            // The AssertionError is rethrown with extra text in its message; the original error is
            // kept as the cause.
            String msg = "AssertionError (GSON 2.8.5): " + e.getMessage();
            throw new AssertionError(msg, e);
        } finally {
            jsonReader.setLenient(lenient);
        }
        if (obj != null) {
            try {
                // After the object is read, any trailing content other than end of document is
                // rejected, so two concatenated forms do not load silently.
                if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                    throw new JsonIOException("JSON document was not fully consumed.");
                }
            } catch (MalformedJsonException lenientException) {
                throw new JsonSyntaxException(lenientException);
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
        }
        JsonForm form = (JsonForm) obj;

        if (form == null) {
            // Only an empty stream reaches this point with null, which read reports as
            // EOFException; callers map it to IO_READ_FAILED.
            throw new EOFException("0 bytes");
        }
        // Update data for an object just created from JSON.
        form.updateDataMembers_onLoad();
        // Update file format if necessary
        if (form.getFormatVersion() != FORMAT_VERSION) {
            form.updateFormatVersion();
        }
        return form;
    }

    /**
     * Updates the form to current file format version.
     */
    private void updateFormatVersion() {
        // Update the file format
        if (getFormatVersion() == 1) {
        }
        // The version is set to current after any conversion, so save writes FORMAT_VERSION.
        m_nFormatVersion = FORMAT_VERSION;
    }

    /**
     * Creates a new form.
     *
     * @param pstrFormTitle Title of form.
     */
    public JsonForm(File file, String pstrFormTitle) {
        // The file may be null, as in createNew; save and share need it to be set first.
        super(FormType.JSON, file, pstrFormTitle);
        m_nFormatVersion = FORMAT_VERSION;
        m_dtCreation = new Date();
        m_lstFields = new ArrayList<>();
    }

    /**
     * Creates a copy of the given form.
     *
     * @param pInputFormCopy Form to copy.
     */
    public JsonForm(JsonForm pInputFormCopy) {
        super(pInputFormCopy);
        m_nFormatVersion = pInputFormCopy.m_nFormatVersion;
        m_dtCreation = pInputFormCopy.m_dtCreation;
        // SHALLOW COPY OF LIST.
        m_lstFields = pInputFormCopy.m_lstFields;
    }

    /**
     * Creates a form object from the data in the given {@link Parcel}.
     */
    public JsonForm(Parcel in) {
        // Field values come only from the parcel; the order must match writeToParcel.
        readFromParcel(in);
    }

/*******************************************************************************************************************
 * METHODS                                                                                                         *
 ******************************************************************************************************************/

    public void addField(FormControl pField) {
        m_lstFields.add(pField);
    }

    /**
     * Generate the HTML page from the snippet file stored in the app's assets.
     * <p>
     * Content of the snippet (SNIP_FILENAME) is read, replacements are performed and the result is written to the
     * given file.
     * </p>
     *
     * @param pCtx  The app's context.
     * @param file  The HTML file to generate.
     * @throws IOException Failed to create the HTML file.
     */
    public void generateHtmlPage(Context pCtx, File file) throws IOException {
        // Prepare data
        String[] astrFieldIds = generateUniqueControlIds(getFields());
        List<String> lstFormControl = new ArrayList<>();
        List<String> lstGetState = new ArrayList<>();
        List<String> lstRestoreState = new ArrayList<>();
        List<String> lstInputIsValid = new ArrayList<>();
        List<String> lstInputToJson = new ArrayList<>();
        List<String> lstJsonToInput = new ArrayList<>();
        List<String> lstJsonToSummary = new ArrayList<>();
        List<String> lstUpdateBeforeSubmit = new ArrayList<>();
        List<String> lstTransformJsonBeforeSubmit = new ArrayList<>();
        List<String> lstLocationIdsToUpdate = new ArrayList<>();
        // Get HTML document snippet from assets.
        String assetPath = makeAssetsSnippetPath(SNIP_FILENAME);
        HtmlDocument doc = HtmlDocument.load(pCtx, assetPath);
        // Replace variables in template
        doc.replaceText("%TITLE%", TextUtils.htmlEncode(getTitle()));
        // Icons hold one content type per field, with duplicates and in field order, lowercased
        // with Locale.US so the result does not depend on the device locale.
        doc.replaceText("%ICONS%", TextUtils.join(",", getContentTypes()).toLowerCase(Locale.US));
        doc.replaceText("%NEEDS_LOCATION%", String.valueOf(needsLocation()));
        // nJsonPos is the index of the last value pushed by inputToJson, with -1 before any push.
        // Summary and transform code use it, so for a field that pushes nothing it points at an
        // earlier field's value.
        int nJsonPos = -1;
        for (int i = 0; i < getFields().size(); i++) {
            FormControl field = getFields().get(i);
            String id = astrFieldIds[i];
            // HTML fragment defining the control.
            String strFormControl = field.genControlTag(pCtx, id);
            if (strFormControl != null) {
                lstFormControl.add(strFormControl);
            }
            // Parameter of "inputIsValid()" function.
            String strInputIsValid = field.genJsCommand_InputIsValid(id);
            if (strInputIsValid != null) {
                String strMsgValid = field.genJsMessage_InputIsValid(pCtx);
                // Each failed check sets the message only if none is set yet, so the first invalid
                // field's message is shown.
                lstInputIsValid.add(String.format("if (!(%s))", strInputIsValid));
                lstInputIsValid.add(String.format("  message = message || \"%s\";", strMsgValid));
            }
            // Expression in "inputToJson()" function.
            String strInputToJson = field.genJsCommand_InputToJson(pCtx, id);
            if (strInputToJson != null) {
                lstInputToJson.add(String.format("json.push(%s);", strInputToJson));
                // The counter is raised after the push, so the current field's value sits at
                // json[nJsonPos]: the first pushing field gets 0.
                ++nJsonPos;
            }
            // Statement in "jsonToInput()" function.
            String strJsonToInput = field.genJsCommand_JsonToInput("json.shift()", id);
            if (strJsonToInput != null) {
                lstJsonToInput.add(String.format("%s;", strJsonToInput));
            }
            // Statement in "jsonToSummary()" function.
            String strJsonToSummary = field.genJsCommand_JsonToSummary(pCtx, "json[" + nJsonPos + "]");
            if (strJsonToSummary != null) {
                lstJsonToSummary.add(String.format("text.push(%s);", strJsonToSummary));
            }
            // Parameter of "getState()" function.
            String strGetState = field.genJsCommand_GetState(id);
            if (strGetState != null) {
                lstGetState.add(String.format("json.push(%s);", strGetState));
            }
            // Statement in "restoreState()" function.
            String strRestoreState = field.genJsCommand_RestoreState("json.shift()", id);
            if (strRestoreState != null) {
                lstRestoreState.add(String.format("%s;", strRestoreState));
            }
            // Statement in "updateBeforeSubmit()" function.
            String strUpdateBeforeSubmit = field.genJsCommand_UpdateBeforeSubmit(id);
            if (strUpdateBeforeSubmit != null) {
                // IDs are joined unquoted into a JavaScript array literal, so they are emitted as
                // identifiers.
                lstLocationIdsToUpdate.add(id);
                lstUpdateBeforeSubmit.add(String.format("%s;", strUpdateBeforeSubmit));
            }
            // Statement in "transformJsonBeforeSubmit()" function.
            String strTransformJSON = field.genJsCommand_TransformJsonBeforeSubmit(nJsonPos);
            if (strTransformJSON != null) {
                lstTransformJsonBeforeSubmit.add(String.format("%s;", strTransformJSON));
            }
        }
        doc.replaceList("%FORM_CONTROLS%", lstFormControl);
        doc.replaceList("%FN_INPUT_IS_VALID%", lstInputIsValid);
        doc.replaceList("%FN_INPUT_TO_JSON%", lstInputToJson);
        doc.replaceList("%FN_JSON_TO_INPUT%", lstJsonToInput);
        doc.replaceList("%FN_JSON_TO_SUMMARY%", lstJsonToSummary);
        doc.replaceList("%FN_GET_STATE%", lstGetState);
        doc.replaceList("%FN_RESTORE_STATE%", lstRestoreState);
        // The updateBeforeSubmit function is emitted only when some field needs it; otherwise the
        // placeholder is removed.
        if (!lstUpdateBeforeSubmit.isEmpty()) {
            lstUpdateBeforeSubmit.add(0, "function updateBeforeSubmit() {");
            lstUpdateBeforeSubmit.add(1, String.format("locationIdsToUpdate = [%s];", TextUtils.join(", ", lstLocationIdsToUpdate)));
            lstUpdateBeforeSubmit.add("}");
            doc.replaceList("%FN_UPDATE_BEFORE_SUBMIT%", lstUpdateBeforeSubmit);
        } else {
            doc.replaceText("%FN_UPDATE_BEFORE_SUBMIT%", "");
        }
        doc.replaceList("%FN_TRANSFORM_JSON_BEFORE_SUBMIT%", lstTransformJsonBeforeSubmit);
        // Store the HTML file.
        AppUtils.writeFileText(file, doc.html);
    }

    /**
     * Returns all content types of the fields.
     *
     * @return A list of content types.
     */
    @Override
    public List<ContentType> getContentTypes() {
        List<ContentType> list = new ArrayList<>();
        for (FormControl field : m_lstFields) {
            list.add(field.getContentType());
        }
        return list;
    }

    /**
     * Creates a copy of the current form.
     *
     * @return A copy of the current object.
     * @see android.os.Parcelable
     */
    @Override
    public Form getCopy() {
        return new JsonForm(this);
    }

    /**
     * Returns the form creation date.
     *
     * @return The creation date.
     */
    public Date getCreationDate() {
        return m_dtCreation;
    }

    /**
     * Returns the list of fields in this form.
     * <p>
     * Note: The returned list is the actual list used inside this object. <br>
     * Have in mind that this does a shallow copy of the object. Changes for this list affect all existing clones of
     * this form.
     * </p>
     */
    @Override
    public List<FormControl> getFields() {
        return m_lstFields;
    }

    /**
     * Returns the file format version.
     */
    public int getFormatVersion() {
        return m_nFormatVersion;
    }

    /**
     * (Query method) Tests if the form uses a location control.
     */
    @Override
    public boolean needsLocation() {
        return getContentTypes().contains(ContentType.LOCATION);
    }

    /**
     * Generate a form file and return the file URL.
     *
     * @param pCtx The context.
     * @param file The HTML file to generate.
     * @return File URL, or null if the file could not be generated.
     */
    @Override
    public String publish(Context pCtx, File file) {
        logger.debug("publish()");
        String strUrl = null;
        try {
            generateHtmlPage(pCtx, file);
            strUrl = "file:///" + file.getPath();
        } catch (IOException exc) {
            logger.error("Failed to generate HTML file", exc);
            // On failure the error is shown to the user and null is returned.
            new FormException(FormException.FormErrorCode.CONVERSION_FAILED, file, exc).showError(pCtx);
        }
        return strUrl;
    }

    /**
     * Reads the object state from the given {@link Parcel}.
     * <p>
     * The order in which object data is read from the {@link Parcel} must be the same of writing to it.
     * <p/>
     *
     * @param in The {@link Parcel} to read object data from.
     * @see android.os.Parcelable
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        m_nFormatVersion = in.readInt();
        m_dtCreation = (Date) in.readSerializable();
        // The list read from the parcel replaces the one created in the constructor, so earlier
        // sharing with other copies ends.
        m_lstFields = in.readArrayList(FormControl.class.getClassLoader());
    }

    public void removeField(int pnIndex) {
        m_lstFields.remove(pnIndex);
    }

    /**
     * Saves the form to file.
     *
     * @param pCtx The context.
     * @throws IOException Failed to create or store the form file.
     */
    @Override
    public void save(Context pCtx) throws IOException {
        // Create JSON with GSON library.
        Gson gson = new GsonBuilder()
                .setDateFormat(JSON_DATE_FORMAT)
                .create();
        // Write JSON to file.
        File file = getFile();
        StringWriter writer = new StringWriter();
        try {
            JsonWriter jWriter = gson.newJsonWriter(writer);
            // Only fields marked @Expose are treated as such here if Gson is configured for that;
            // this builder does not exclude non-exposed fields.
            gson.toJson(this, JsonForm.class, jWriter);
        } catch (IOException exc) {
            throw new JsonIOException(exc);
        }
        // getFile() must be non-null, or writing the file fails.
        AppUtils.writeFileText(file, writer.toString());
        // Force media scanner to scan the file immediately
        app.common.AppUtils.scanMediaFile(pCtx, getFile().getAbsolutePath());
    }

    @Override
    public void setFields(List<FormControl> pListFields) {
        // The list is cleared first, so passing the form's own list empties it. The clear also
        // affects every copy that shares the list.
        m_lstFields.clear();
        for (FormControl field : pListFields) {
            addField(field);
        }
    }

    /**
     * Sets the title of this form.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Shares the form file through a chooser.
     */
    @Override
    public void share(Activity pActivity) {
        Uri attachment
                = FileProvider.getUriForFile(pActivity, pActivity.getApplicationContext().getPackageName() + ".provider", getFile());
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, attachment);
        shareIntent.putExtra(Intent.EXTRA_TEXT, pActivity.getString(R.string.inputform_share_intent_text));
        shareIntent.setType("application/sto");
        // The read grant lets the chosen app open the content URI without storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pActivity.startActivity(Intent.createChooser(shareIntent, pActivity.getResources().getText(R.string.menu_inputform_edit_itShare_title)));
    }

    /**
     * Returns the (computer oriented) text/string representation of this form.
     */
    @Override
    public String toString() {
        String strFile = (getFile() != null) ? getFile().getName() : "";
        return String.format("FILE='%s', TITLE='%s', FIELDS=%s", strFile, getTitle(), getFields());
    }

    /**
     * Update the data members of this object to ensure consistent object state after editing this form.
     * <p>
     * Makes the titles of all fields unique.
     * </p>
     *
     * @see #updateDataMembers_onLoad()
     */
    @Override
    public boolean updateDataMembers_onEdit(Context pCtx) {
        return makeUniqueFieldTitles(pCtx);
    }

    /**
     * Update the data members of this object (that are not stored in file) to ensure consistent object state.
     * <p>
     * This method must be invoked after creating an object from file.
     * </p>
     *
     * @see #updateDataMembers_onEdit(Context)
     */
    public void updateDataMembers_onLoad() {
        // The type is not stored in the file, so it is set again after every load.
        setType(FormType.JSON);
        // Initialize the property values of all fields.
        for (FormControl field : m_lstFields) {
            field.initPropertyValues();
        }
    }

    /**
     * Writes the object state to the given {@link Parcel}.
     * <p>
     * To ensure consistency, the order in which object data is written to the {@link Parcel} must be the same of
     * reading from it.
     * </p>
     *
     * @param out   Parcel to receive the object state.
     * @param flags Class flag. Ignored.
     * @see android.os.Parcelable
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(m_nFormatVersion);
        out.writeSerializable(m_dtCreation);
        // The field order here must mirror readFromParcel: format version, creation date, then
        // fields.
        out.writeList(m_lstFields);
    }

    /**
     * {@inheritDoc}
     *
     * @see Form#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getFileExt() {
        return FILE_EXT;
    }

    public void moveField(int from, int to) {
        // Does nothing.
    }
}
