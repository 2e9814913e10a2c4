/*
 * Models one input control of a form: a content type plus a set of optional, nullable properties
 * that can also be filled by Gson through the annotated fields. Reads and writes go through
 * PropertyType and the content type's PropertyInfo table, which decides which properties a control
 * has and supplies defaults and clamping. The control turns itself into HTML by filling
 * placeholders in an asset snippet chosen by its type. It also builds JavaScript expressions that
 * read, validate, convert, summarise, save and restore its value in the page. The Parcel format is
 * the enum type first, then the present properties in PropertyType order, so reading and writing
 * must walk the same sequence.
 */
package app.forms.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import app.common.AppUtils;
import app.inputform.rows.PropertyInfo;
import app.inputform.rows.PropertyType;
import app.inputform.rows.SpinnerItem;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milerio.android.bluescanner.full.R;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Boxed fields let null mean unset. The typed getters below then fall back to the default of the
 * content type's PropertyInfo, or clamp through it.
 */
public class FormControl implements Parcelable {
    /**
     * Parcelable factory. createFromParcel defers to the Parcel constructor, which restores the
     * type first and then only the properties that type has.
     */
    public static final Creator<FormControl> CREATOR = new Creator<FormControl>() {
        @Override
        public FormControl createFromParcel(Parcel in) {
            return new FormControl(in);
        }

        @Override
        public FormControl[] newArray(int size) {
            return new FormControl[size];
        }
    };
    @Expose
    @SerializedName("label")
    public String m_sLabel;
    /**
     * Kept as an array, but the property API exposes it as STR_OPTIONS, one newline-joined string
     * (see options_ArrayToString / options_StringToArray).
     */
    @Expose
    @SerializedName("options")
    public String[] m_arrOptions;
    @Expose
    @SerializedName("title")
    public String m_sTitle;
    @Expose
    @SerializedName("value")
    public String m_sValue;
    /**
     * Passed as a quoted JavaScript string to the selected-values helper for LIST controls in
     * genJsCommand_InputToJson.
     */
    @Expose
    @SerializedName("separator")
    public String m_sValueSeparator;
    /**
     * Read directly, not through the typed getter, in genJsCommand_TransformJsonBeforeSubmit for
     * LOCATION controls.
     */
    @Expose
    @SerializedName("sendAsMapsLink")
    public Boolean m_bSendAsLink;
    @Expose
    @SerializedName("updateOnSend")
    public Boolean m_bUpdateOnSend;
    @Expose
    @SerializedName("maxValue")
    public Double m_dMaxValue;
    @Expose
    @SerializedName("minValue")
    public Double m_dMinValue;
    @Expose
    @SerializedName("autostart")
    public Boolean m_bAutostart;
    @Expose
    @SerializedName("required")
    public Boolean m_bInputRequired;
    /**
     * Read directly in the LIST branches of the JavaScript generators. Through the typed getter it
     * also picks the "_multiselect" snippet variant in genControlTag.
     */
    @Expose
    @SerializedName("multiselect")
    public Boolean m_bMultiselect;
    @Expose
    @SerializedName("rememberValue")
    public Boolean m_bRememberValue;
    @Expose
    @SerializedName("resettable")
    public Boolean m_bResettable;
    @Expose
    @SerializedName("size")
    public Integer m_nSize;
    @Expose
    @SerializedName("hidden")
    public Boolean m_bHidden;
    @Expose
    @SerializedName("numRows")
    public Integer m_nRows;
    /**
     * A null type is reported as ContentType.UNKNOWN by getContentType. The type decides which
     * PropertyType entries exist for this control.
     */
    @Expose
    @SerializedName("type")
    public ContentType m_eType;

    /**
     * The type must be set before initPropertyValues, because that method looks up every
     * property's PropertyInfo through the type to fill in defaults.
     */
    public FormControl(ContentType eType) {
        m_eType = eType;
        initPropertyValues();
    }

    /**
     * No defaults are applied here. Fields receive only what the Parcel holds, and properties the
     * type lacks stay null.
     */
    public FormControl(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The file name is built from the lower-cased type plus optional suffixes, e.g. type
     * LIST with multiselect gives "control_input_listbox_multiselect.snip". Locale.US
     * keeps lower-casing independent of the device locale.
     */
    public static final String SNIP_FILENAME(ContentType eType, boolean bMultiselect, boolean bHidden) {
        return String.format("control_%s.snip", eType.toString().toLowerCase(Locale.US) + (bMultiselect ? "_multiselect" : "") + (bHidden ? "_hidden" : ""));
    }

    /**
     * Unlike SNIP_FILENAME, no multiselect or hidden suffix is added. A type whose toString() is
     * "DATE" gives "control_date_option.snip".
     */
    public static final String SNIP_FILENAME_OPTION(ContentType eType) {
        return String.format("control_%s_option.snip", eType.toString().toLowerCase(Locale.US));
    }

    /**
     * Builds one item per name, paired with the value at the same index, so arrItemValues must be
     * at least as long as arrItemNames. If currentValue matches no value, one extra item is
     * appended so the spinner can still show it. That item sits at index arrItemValues.length when
     * both arrays have the same length, which is what getSpinnerIndex returns for a miss.
     */
    public static <T> ArrayAdapter<SpinnerItem<T>> createSpinnerAdapter(Context context, String[] arrItemNames, T[] arrItemValues, T currentValue, int nLabelFormatResId) {
        List<SpinnerItem<T>> listItems = new ArrayList<>();
        // Used only by the search loop below.
        T val;
        for (int i = 0; i < arrItemNames.length; i++) {
            listItems.add(new SpinnerItem<T>(arrItemValues[i], arrItemNames[i]));
        }

        boolean bValueFound = false;
        // Stops at the first match. Every element of arrItemValues must be non-null, because
        // equals is called on it. A null currentValue never matches, since equals(null) is false.
        for (int i = 0; i < arrItemValues.length && !bValueFound; i++) {
            val = arrItemValues[i];
            bValueFound = val.equals(currentValue);
        }

        if (!bValueFound) {
            // A null current value gets an empty label, or the format resource applied to an empty
            // string.
            String strLabel = "";
            if (currentValue != null) {
                strLabel = String.valueOf(currentValue);
            }
            // A resource id of 0 or below means the raw value is the label. With a format resource
            // and currentValue 7, the label is context.getString(res, "7").
            if (nLabelFormatResId > 0) {
                strLabel = context.getString(nLabelFormatResId, strLabel);
            }
            listItems.add(new SpinnerItem<T>(currentValue, strLabel));
        }

        final ArrayAdapter<SpinnerItem<T>> adapter = new ArrayAdapter<SpinnerItem<T>>(context, android.R.layout.simple_spinner_item, listItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Central read switch shared by all typed getters and writePropertyToParcel. Options are
     * returned as one joined string so every String-typed property is handled alike. A property
     * missing from the switch throws instead of returning null.
     */
    private Object getPropertyValue(PropertyType ePropertyType) {
        switch (ePropertyType) {
            case STR_TITLE:
                return m_sTitle;

            case STR_LABEL:
                return m_sLabel;

            case STR_OPTIONS:
                return options_ArrayToString(m_arrOptions);

            case STR_VALUESEPARATOR:
                return m_sValueSeparator;

            case STR_VALUE:
                return m_sValue;

            case INT_ROWS:
                return m_nRows;

            case INT_IMAGESIZE:
                return m_nSize;

            case DBL_MIN_VALUE:
                return m_dMinValue;

            case DBL_MAX_VALUE:
                return m_dMaxValue;

            case FLAG_AUTOSTART:
                return m_bAutostart;

            case FLAG_HIDDEN:
                return m_bHidden;

            case FLAG_INPUT_REQUIRED:
                return m_bInputRequired;

            case FLAG_MULTISELECT:
                return m_bMultiselect;

            case FLAG_REMEMBER_VALUE:
                return m_bRememberValue;

            case FLAG_RESETTABLE:
                return m_bResettable;

            case FLAG_SEND_AS_LINK:
                return m_bSendAsLink;

            case FLAG_UPDATE_ON_SEND:
                return m_bUpdateOnSend;
        }
        throw new InvalidParameterException("Unknown property");
    }

    /**
     * Returns the index of the first equal value, or arrItemValues.length when nothing matches.
     * For values {a, b} and current c this gives 2, the slot of the item createSpinnerAdapter
     * appends. Elements must be non-null.
     */
    public static <T> int getSpinnerIndex(T[] arrItemValues, T currentValue) {
        int nIndex;
        for (nIndex = 0; nIndex < arrItemValues.length; nIndex++) {
            if (arrItemValues[nIndex].equals(currentValue)) {
                break;
            }
        }
        return nIndex;
    }

    /**
     * A null array stays null. {"a", "b"} becomes "a\nb".
     */
    public static String options_ArrayToString(String[] arr) {
        return arr != null ? TextUtils.join("\n", new ArrayList<String>(Arrays.asList(arr))) : null;
    }

    /**
     * Splits on LF or CRLF, so "a\r\nb" gives {"a", "b"}. Empty or null text gives null, which
     * clears the options. String.split drops trailing empty entries, so "a\n" gives {"a"}.
     */
    public static String[] options_StringToArray(String str) {
        return !TextUtils.isEmpty(str) ? str.split("\\r?\\n") : null;
    }

    /**
     * Reads one value with the class loader of the property's value type. It must consume exactly
     * what writePropertyToParcel wrote for the same property. A value type not listed reads
     * nothing, just as nothing is written for it.
     */
    private void readPropertyFromParcel(Parcel in, PropertyType ePropertyType) {
        switch (ePropertyType.valueType) {
            case String:
                setPropertyValue(ePropertyType, in.readValue(String.class.getClassLoader()));
                break;

            case Integer:
                setPropertyValue(ePropertyType, in.readValue(Integer.class.getClassLoader()));
                break;

            case Double:
                setPropertyValue(ePropertyType, in.readValue(Double.class.getClassLoader()));
                break;

            case Boolean:
                setPropertyValue(ePropertyType, in.readValue(Boolean.class.getClassLoader()));
                break;
        }
    }

    /**
     * Central write switch. A value of the wrong class fails the cast with ClassCastException.
     * STR_OPTIONS text is split back into the array here.
     */
    private void setPropertyValue(PropertyType ePropertyType, Object val) {
        switch (ePropertyType) {
            case STR_TITLE:
                m_sTitle = (String) val;
                return;

            case STR_LABEL:
                m_sLabel = (String) val;
                return;

            case STR_OPTIONS:
                m_arrOptions = options_StringToArray((String) val);
                return;

            case STR_VALUESEPARATOR:
                m_sValueSeparator = (String) val;
                return;

            case STR_VALUE:
                m_sValue = (String) val;
                return;

            case INT_ROWS:
                m_nRows = (Integer) val;
                return;

            case INT_IMAGESIZE:
                m_nSize = (Integer) val;
                return;

            case DBL_MIN_VALUE:
                m_dMinValue = (Double) val;
                return;

            case DBL_MAX_VALUE:
                m_dMaxValue = (Double) val;
                return;

            case FLAG_AUTOSTART:
                m_bAutostart = (Boolean) val;
                return;

            case FLAG_HIDDEN:
                m_bHidden = (Boolean) val;
                return;

            case FLAG_INPUT_REQUIRED:
                m_bInputRequired = (Boolean) val;
                return;

            case FLAG_MULTISELECT:
                m_bMultiselect = (Boolean) val;
                return;

            case FLAG_REMEMBER_VALUE:
                m_bRememberValue = (Boolean) val;
                return;

            case FLAG_RESETTABLE:
                m_bResettable = (Boolean) val;
                return;

            case FLAG_SEND_AS_LINK:
                m_bSendAsLink = (Boolean) val;
                return;

            case FLAG_UPDATE_ON_SEND:
                m_bUpdateOnSend = (Boolean) val;
                return;
        }

        throw new InvalidParameterException("Unknown property");
    }

    /**
     * writeValue stores the boxed value including null, which readValue later returns as null.
     */
    private void writePropertyToParcel(Parcel dest, PropertyType ePropertyType) {
        switch (ePropertyType.valueType) {
            case String:
            case Integer:
            case Double:
            case Boolean:
                dest.writeValue(getPropertyValue(ePropertyType));
                break;
        }
    }

    /**
     * Swaps min and max when they are reversed: min 10 and max 2 become min 2 and max 10. Both
     * values pass through the PropertyInfo clamping on read and on write.
     */
    public void autoCorrectValues() {
        try {
            Double dMinValue = getPropertyDblValue(PropertyType.DBL_MIN_VALUE);
            Double dMaxValue = getPropertyDblValue(PropertyType.DBL_MAX_VALUE);
            if (dMinValue != null && dMaxValue != null && dMinValue.doubleValue() > dMaxValue.doubleValue()) {
                setPropertyDblValue(PropertyType.DBL_MIN_VALUE, dMaxValue);
                setPropertyDblValue(PropertyType.DBL_MAX_VALUE, dMinValue);
            }
        } catch (InvalidParameterException ignored) {

        }
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Loads the per-option snippet once and produces one filled copy per option. The HTML-encoded
     * option text goes into both the value and the label placeholder. If the snippet cannot be
     * loaded or there are no options, the list is empty.
     */
    public List<String> genControlOptions(Context context, ContentType eType) {
        List<String> listOptions = new ArrayList<String>();
        String strOptionTemplate = null;
        try {
            strOptionTemplate = HtmlDocument.load(context, Form.makeAssetsSnippetPath(SNIP_FILENAME_OPTION(eType))).html;
        } catch (IOException ignored) {

        }

        if (strOptionTemplate != null && m_arrOptions != null) {
            for (String strValue : m_arrOptions) {
                if (strValue == null) {
                    // A null entry becomes an empty option rather than failing in htmlEncode.
                    strValue = "";
                }

                String strEncodedValue = TextUtils.htmlEncode(strValue);
                String strOptionItem = strOptionTemplate.replace("%OPTION_VALUE%", strEncodedValue).replace("%OPTION_LABEL%", strEncodedValue);
                listOptions.add(strOptionItem);
            }
        }

        return listOptions;
    }

    /**
     * Loads the snippet file chosen by type and by the multiselect and hidden flags, then fills
     * placeholders only for properties this type has. Placeholders for other properties are left
     * in the template as they are. Returns null when the snippet cannot be loaded.
     */
    public String genControlTag(Context context, String controlId) {
        ContentType eType = getContentType();
        HtmlDocument snipTemplate = null;
        try {
            // The hasProperty check comes first because the typed getter throws for a property the
            // type lacks.
            boolean bMultiselect = hasProperty(PropertyType.FLAG_MULTISELECT) && getPropertyBooleanValue_notNull(PropertyType.FLAG_MULTISELECT);
            boolean bHidden = hasProperty(PropertyType.FLAG_HIDDEN) && getPropertyBooleanValue_notNull(PropertyType.FLAG_HIDDEN);
            snipTemplate = HtmlDocument.load(context, Form.makeAssetsSnippetPath(SNIP_FILENAME(eType, bMultiselect, bHidden)));
        } catch (IOException ignored) {

        }

        if (snipTemplate != null) {
            // The control id is inserted without HTML encoding.
            snipTemplate.replaceText("%CONTROL_ID%", controlId);

            if (hasProperty(PropertyType.STR_TITLE)) {
                // The _notNull getter makes an empty title use the upper-cased default, and a
                // missing value become "".
                snipTemplate.replaceText("%TITLE%", TextUtils.htmlEncode(getPropertyStrValue_notNull(context, PropertyType.STR_TITLE)));
            }

            if (hasProperty(PropertyType.STR_LABEL)) {
                snipTemplate.replaceText("%LABEL%", TextUtils.htmlEncode(getPropertyStrValue_notNull(context, PropertyType.STR_LABEL)));
            }

            if (hasProperty(PropertyType.STR_OPTIONS)) {
                snipTemplate.replaceList("%OPTIONS%", genControlOptions(context, eType));
            }

            if (hasProperty(PropertyType.STR_VALUE)) {
                String strValue = getPropertyStrValue_notNull(context, PropertyType.STR_VALUE);
                // STATICTEXT values are inserted unencoded, so they take effect as markup. Every
                // other type's value is HTML-encoded.
                if (eType != ContentType.STATICTEXT) {
                    strValue = TextUtils.htmlEncode(strValue);
                }
                snipTemplate.replaceText("%VALUE%", strValue);
                // The same value fills both the current-value and default-value placeholders.
                snipTemplate.replaceText("%DEFAULT_VALUE%", strValue);
            }

            if (hasProperty(PropertyType.DBL_MIN_VALUE)) {
                // String.valueOf formats the clamped Double, so 5 becomes "5.0". Null becomes "".
                snipTemplate.replaceText("%MIN_VALUE%", getPropertyDblValue_asString(PropertyType.DBL_MIN_VALUE));
            }

            if (hasProperty(PropertyType.DBL_MAX_VALUE)) {
                snipTemplate.replaceText("%MAX_VALUE%", getPropertyDblValue_asString(PropertyType.DBL_MAX_VALUE));
            }

            if (hasProperty(PropertyType.INT_ROWS)) {
                snipTemplate.replaceText("%NUM_ROWS%", getPropertyIntValue_asString(PropertyType.INT_ROWS));
            }

            if (hasProperty(PropertyType.INT_IMAGESIZE)) {
                snipTemplate.replaceText("%SIZE%", getPropertyIntValue_asString(PropertyType.INT_IMAGESIZE));
            }

            if (hasProperty(PropertyType.FLAG_AUTOSTART)) {
                snipTemplate.replaceText("%AUTOSTART%", getPropertyBooleanValue_asString(PropertyType.FLAG_AUTOSTART));
            }

            if (hasProperty(PropertyType.FLAG_RESETTABLE)) {
                snipTemplate.replaceText("%RESETTABLE%", getPropertyBooleanValue_asString(PropertyType.FLAG_RESETTABLE));
            }

            if (hasProperty(PropertyType.FLAG_REMEMBER_VALUE)) {
                boolean bRemember = getPropertyBooleanValue_notNull(PropertyType.FLAG_REMEMBER_VALUE);
                // BARCODE snippets expect an extra call argument (", true" / ", false"). Other
                // types expect the word rememberValue or nothing at all.
                switch (m_eType) {
                    case BARCODE:
                        snipTemplate.replaceText("%REMEMBER_VALUE%", bRemember ? ", true" : ", false");
                        break;

                    default:
                        snipTemplate.replaceText("%REMEMBER_VALUE%", bRemember ? "rememberValue" : "");
                        break;
                }
            }

            return snipTemplate.html;
        } else {
            return null;
        }
    }

    /**
     * Returns a JavaScript expression that captures transient UI state for BARCODE, multiselect
     * LIST and STOPWATCH controls, or null for all others. genJsCommand_RestoreState handles the
     * same three cases.
     */
    public String genJsCommand_GetState(String controlId) {
        switch (getContentType()) {
            case BARCODE:
                return String.format("_milerio_GetBarcodePreviewAsJson(\"%s\")", controlId);

            case LIST:
                return m_bMultiselect ? String.format("_milerio_GetListMultiSelectionAsJson(\"%s\")", controlId) : null;

            case STOPWATCH:
                return String.format("_tecit_GetStopwatchAsJson(\"%s\")", controlId);
        }

        return null;
    }

    /**
     * When input is required, returns an expression whose truthiness shows whether the control
     * holds input, otherwise null. For BARCODE either a scanned entry or the text field counts.
     * Required types not listed, such as CHECKBOX or LOCATION, also give null.
     */
    public String genJsCommand_InputIsValid(String controlId) {
        boolean bRequired = hasProperty(PropertyType.FLAG_INPUT_REQUIRED) && getPropertyBooleanValue_notNull(PropertyType.FLAG_INPUT_REQUIRED);
        if (bRequired) {
            switch (getContentType()) {
                case BARCODE:
                    // controlId appears twice, once as the map key and once as the element id.
                    return String.format("_milerio_Barcodes[\"%s\"] || document.getElementById(\"%s\").value", controlId, controlId);

                case IMAGE:
                    return String.format("_tecit_Images[\"%s\"]", controlId);

                case DATE:
                case TIME:
                case DATETIME:
                case NUMBER:
                case LIST:
                case TEXT:
                    return String.format("document.getElementById(\"%s\").value", controlId);
            }
        }

        return null;
    }

    /**
     * Builds a JavaScript expression that yields an object of type, field name and value for this
     * control. DATE, TIME and DATETIME values are converted from local time to UTC strings.
     * STATICTEXT yields null, because it has no input.
     */
    public String genJsCommand_InputToJson(Context context, String controlId) {
        switch (getContentType()) {
            case BARCODE:
                return String.format("_tecit_GetBarcodeDataAsJson(\"%s\")", controlId);

            case CHECKBOX:
                return String.format("{\"type\":\"text/plain\", \"name\":_milerio_GetFieldName(\"%s\"), \"value\":document.getElementById(\"%s\").checked}", controlId, controlId);

            case DATE:
                return String.format("{\"type\":\"text/x.date\", \"name\":_milerio_GetFieldName(\"%s\"), \"value\":_milerio_LocaleToUTCDateString(document.getElementById(\"%s\").value)}", controlId, controlId);

            case DATETIME:
                return String.format("{\"type\":\"text/x.datetime\", \"name\":_milerio_GetFieldName(\"%s\"), \"value\":_milerio_LocaleToUTCDateString(document.getElementById(\"%s\").value)}", controlId, controlId);

            case IMAGE:
                return String.format("_tecit_GetImageAsJson(\"%s\")", controlId);

            case LIST:
                // JSONObject.quote makes the separator a valid string literal, so "\n" is passed
                // as the escaped "\n", not a raw line break.
                return String.format("{\"type\":\"text/plain\", \"name\":_milerio_GetFieldName(\"%s\"), \"value\":_milerio_GetSelectedListValues(\"%s\", %s)}", controlId, controlId, JSONObject.quote(m_sValueSeparator));

            case LOCATION:
                return String.format("_tecit_GetLocationAsJson(\"%s\")", controlId);

            case NUMBER:
            case TEXT:
                return String.format("{\"type\":\"text/plain\", \"name\":_milerio_GetFieldName(\"%s\"), \"value\":document.getElementById(\"%s\").value}", controlId, controlId);

            case STOPWATCH:
                return String.format("{\"type\":\"text/plain\", \"name\":_milerio_GetFieldName(\"%s\"), \"value\":document.getElementById(\"%s\").innerText}", controlId, controlId);

            case TIME:
                return String.format("{\"type\":\"text/x.time\", \"name\":_milerio_GetFieldName(\"%s\"), \"value\":_milerio_LocaleToUTCDateString(document.getElementById(\"%s\").value)}", controlId, controlId);

            case STATICTEXT:
                return null;

            default: {
                // For an unrecognised type the localised "unknown" text is used both as the
                // field-name argument and as the value.
                String strUnknown = context.getString(R.string.inputform_contentType_unknown);
                return String.format("{\"type\":\"text/plain\", \"name\":_milerio_GetFieldName(\"%s\"), \"value\":\"%s\"}", strUnknown, strUnknown);
            }
        }
    }

    /**
     * strVarName names a JavaScript variable holding an object as produced by
     * genJsCommand_InputToJson. The returned statement writes its value back into the control.
     * Multiselect LIST, STOPWATCH and unmatched types return just the variable name, an expression
     * with no effect. STATICTEXT returns null.
     */
    public String genJsCommand_JsonToInput(String strVarName, String controlId) {
        switch (getContentType()) {
            case BARCODE:
                return String.format("_milerio_SetBarcodeDataFromJson(\"%s\", %s)", controlId, strVarName);

            case CHECKBOX:
                return String.format("document.getElementById(\"%s\").checked = %s.value", controlId, strVarName);

            case DATE:
                return String.format("document.getElementById(\"%s\").value = _milerio_UTCToLocaleDateString(%s.value)", controlId, strVarName);

            case DATETIME:
                return String.format("document.getElementById(\"%s\").value = _milerio_UTCToLocaleDateTimeString(%s.value)", controlId, strVarName);

            case IMAGE:
                return String.format("_milerio_SetImageFromJson(\"%s\", %s)", controlId, strVarName);

            case LIST:
                // Single-select lists copy the value into the element. Multiselect lists are
                // handled by genJsCommand_RestoreState.
                return m_bMultiselect ? strVarName : String.format("document.getElementById(\"%s\").value = %s.value", controlId, strVarName);

            case STOPWATCH:
                return strVarName;

            case LOCATION:
                return String.format("_milerio_SetLocationFromJson(\"%s\", %s)", controlId, strVarName);

            case NUMBER:
            case TEXT:
                return String.format("document.getElementById(\"%s\").value = %s.value", controlId, strVarName);

            case STATICTEXT:
                return null;

            case TIME:
                return String.format("document.getElementById(\"%s\").value = _milerio_UTCToLocaleTimeString(%s.value)", controlId, strVarName);

            default:
                return strVarName;
        }
    }

    /**
     * Builds the expression shown in the submit summary for one field. BARCODE and LOCATION fall
     * back to a localised placeholder through || when the value is empty. IMAGE shows one of two
     * localised texts depending on whether a value exists. STATICTEXT gives null.
     */
    public String genJsCommand_JsonToSummary(Context context, String strVarName) {
        switch (getContentType()) {
            case BARCODE:
                return String.format("%s.value || \"%s\"", strVarName, context.getString(R.string.inputform_submitSummary_noBarcode));

            case CHECKBOX:
            case DATE:
            case DATETIME:
            case TIME:
            case NUMBER:
            case LIST:
            case STOPWATCH:
            case TEXT:
                return String.format("%s.value", strVarName);

            case IMAGE:
                return String.format("(%s.value) ? \"%s\" : \"%s\"", strVarName, context.getString(R.string.inputform_submitSummary_image), context.getString(R.string.inputform_submitSummary_noImage));

            case LOCATION:
                return String.format("%s.value || \"%s\"", strVarName, context.getString(R.string.inputform_submitSummary_noLocation));

            case STATICTEXT:
                return null;

            default:
                // Both branches give "-", so unmatched types always show a dash.
                return String.format("%s.value ? \"-\" : \"-\"", strVarName);
        }
    }

    /**
     * Counterpart of genJsCommand_GetState. strVarName holds the state object captured there, and
     * the same three cases restore it. Every other type gives null.
     */
    public String genJsCommand_RestoreState(String strVarName, String controlId) {
        switch (getContentType()) {
            case BARCODE:
                return String.format("_milerio_SetBarcodePreviewFromJson(\"%s\", %s)", controlId, strVarName);

            case LIST:
                return m_bMultiselect ? String.format("_milerio_SetListMultiSelectionFromJson(\"%s\", %s)", controlId, strVarName) : null;

            case STOPWATCH:
                return String.format("_milerio_InitStopwatchFromJson(\"%s\", %s)", controlId, strVarName);

            default:
                return null;
        }
    }

    /**
     * nValuesIndex is the position of this control's entry in the json array, so index 3 gives
     * "_milerio_TransformJson_MakeLocationUrl(json[3])". Locale.US keeps %d as plain ASCII digits.
     */
    public String genJsCommand_TransformJsonBeforeSubmit(int nValuesIndex) {
        switch (getContentType()) {
            case LOCATION:
                if (m_bSendAsLink) {
                    return String.format(Locale.US, "_milerio_TransformJson_MakeLocationUrl(json[%d])", nValuesIndex);
                }
                break;
        }

        return null;
    }

    /**
     * Only LOCATION controls whose update-on-send flag is true return a command. hasProperty
     * guards the getter, which would otherwise throw for other types.
     */
    public String genJsCommand_UpdateBeforeSubmit(String controlId) {
        if (hasProperty(PropertyType.FLAG_UPDATE_ON_SEND) && getPropertyBooleanValue_notNull(PropertyType.FLAG_UPDATE_ON_SEND)) {
            switch (getContentType()) {
                case LOCATION:
                    return String.format("_tecit_UpdateLocation(\"%s\")", controlId);
            }
        }

        return null;
    }

    /**
     * Uses the title with its upper-cased default fallback, so an untitled field still gets a name
     * in the message.
     */
    public String genJsMessage_InputIsValid(Context context) {
        return context.getString(R.string.inputform_hintText_field_required, getPropertyStrValue_notNull(context, PropertyType.STR_TITLE));
    }

    public ContentType getContentType() {
        return (m_eType != null) ? m_eType : ContentType.UNKNOWN;
    }

    /**
     * Returns the properties that depend on the given one for this type, or null when the type
     * lacks it.
     */
    public PropertyType[] getDependentProperties(PropertyType eType) {
        PropertyInfo propInfo = getContentType().getPropertyInfo(eType);
        return (propInfo != null) ? propInfo.dependentTypes : null;
    }

    /**
     * Throws InvalidParameterException when the property is not Boolean-typed or the type lacks
     * it. A stored null is replaced by the PropertyInfo default, which may itself be null.
     */
    public Boolean getPropertyBooleanValue(PropertyType ePropertyType) {
        if (ePropertyType.valueType == PropertyType.ValueType.Boolean) {
            PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
            if (propInfo == null) {
                throw new InvalidParameterException("Unassigned property");
            }

            Boolean bValue = (Boolean) getPropertyValue(ePropertyType);
            if (bValue == null) {
                bValue = (Boolean) propInfo.value;
            }
            return bValue;
        } else {
            throw new InvalidParameterException(String.format("%s is not a Boolean", ePropertyType));
        }
    }

    /**
     * Null gives "". Otherwise the result is "true" or "false".
     */
    public String getPropertyBooleanValue_asString(PropertyType eType) {
        Boolean bValue = getPropertyBooleanValue(eType);
        return (bValue != null) ? String.valueOf(bValue) : "";
    }

    public boolean getPropertyBooleanValue_notNull(PropertyType ePropertyType) {
        Boolean bValue = getPropertyBooleanValue(ePropertyType);
        return (bValue != null) && bValue.booleanValue();
    }

    /**
     * Unlike the Boolean getter there is no default fallback here; the stored value is only passed
     * through clampDouble.
     */
    public Double getPropertyDblValue(PropertyType ePropertyType) {
        if (ePropertyType.valueType == PropertyType.ValueType.Double) {
            PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
            if (propInfo == null) {
                throw new InvalidParameterException("Unassigned property");
            }

            return propInfo.clampDouble((Double) getPropertyValue(ePropertyType));
        } else {
            throw new InvalidParameterException(String.format("%s is not a Double", ePropertyType));
        }
    }

    public String getPropertyDblValue_asString(PropertyType eType) {
        Double dValue = getPropertyDblValue(eType);
        return (dValue != null) ? String.valueOf(dValue) : "";
    }

    public PropertyInfo getPropertyInfo(PropertyType ePropertyType) {
        return getContentType().getPropertyInfo(ePropertyType);
    }

    public PropertyInfo[] getPropertyInfos() {
        return getContentType().getPropertyInfos();
    }

    /**
     * Same checks as the Double getter. The stored value is passed through clampInt.
     */
    public Integer getPropertyIntValue(PropertyType ePropertyType) {
        if (ePropertyType.valueType == PropertyType.ValueType.Integer) {
            PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
            if (propInfo == null) {
                throw new InvalidParameterException("Unassigned property");
            }

            return propInfo.clampInt((Integer) getPropertyValue(ePropertyType));
        } else {
            throw new InvalidParameterException(String.format("%s is not an Integer", ePropertyType));
        }
    }

    public String getPropertyIntValue_asString(PropertyType eType) {
        Integer nValue = getPropertyIntValue(eType);
        return (nValue != null) ? String.valueOf(nValue) : "";
    }

    /**
     * Returns the id held by this type's PropertyInfo. Throws when the type lacks the property.
     */
    public int getPropertyLabelText(PropertyType ePropertyType) {
        PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
        if (propInfo == null) {
            throw new InvalidParameterException("Unassigned property");
        }

        return propInfo.id;
    }

    /**
     * Returns the stored value, or else the display default. For STR_TITLE an empty stored value
     * counts as unset and the default is upper-cased.
     */
    public String getPropertyStrValue(Context context, PropertyType ePropertyType) {
        if (ePropertyType.valueType == PropertyType.ValueType.String) {
            PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
            if (propInfo == null) {
                throw new InvalidParameterException("Unassigned property");
            }

            String strValue = (String) getPropertyValue(ePropertyType);
            String strDefault = (String) propInfo.getDisplayValue(context);

            // an empty title falls back to the upper-cased default
            if (ePropertyType == PropertyType.STR_TITLE) {
                if (TextUtils.isEmpty(strValue)) {
                    strValue = null;
                }
                if (strDefault != null) {
                    strDefault = strDefault.toUpperCase();
                }
            }

            // With nothing stored and a display default of "Name", STR_LABEL gives "Name" and
            // STR_TITLE gives "NAME".
            return (strValue != null) ? strValue : (strDefault != null) ? strDefault : (String) propInfo.getDisplayValue(context);
        } else {
            throw new InvalidParameterException(String.format("%s is not a String", ePropertyType));
        }
    }

    /**
     * Turns a null result into "", so callers can pass it straight to htmlEncode or string
     * formatting.
     */
    public String getPropertyStrValue_notNull(Context context, PropertyType ePropertyType) {
        String strValue = getPropertyStrValue(context, ePropertyType);
        return (strValue != null) ? strValue : "";
    }

    /**
     * A property exists for this control only when its content type has a PropertyInfo for it.
     * Parceling and genControlTag depend on this check.
     */
    public boolean hasProperty(PropertyType eType) {
        return getContentType().getPropertyInfo(eType) != null;
    }

    /**
     * Does nothing for UNKNOWN. Otherwise every unset property the type has gets its display
     * default, looked up with a null Context. Properties the type lacks are nulled. The default is
     * stored directly here, unlike setPropertyStrValue, which turns a default into null. Each
     * default must have the Java class the setPropertyValue cast expects.
     */
    public void initPropertyValues() {
        if (getContentType() != ContentType.UNKNOWN) {
            for (PropertyType eType : PropertyType.values()) {
                PropertyInfo propInfo = getContentType().getPropertyInfo(eType);
                if (propInfo != null) {
                    if (getPropertyValue(eType) == null) {
                        setPropertyValue(eType, propInfo.getDisplayValue((Context) null));
                    }
                } else {
                    setPropertyValue(eType, null);
                }
            }

            // Runs last so the swap sees the defaults just filled in.
            autoCorrectValues();
        }
    }

    /**
     * Reads the type first, because hasProperty needs it to decide which values follow. Properties
     * are then read in PropertyType.values() order. If that order or a type's property set differs
     * from the one used in writeToParcel, every later value is read into the wrong field.
     */
    public void readFromParcel(Parcel in) {
        m_eType = AppUtils.readEnum(in, ContentType.class);

        for (PropertyType ePropertyType : PropertyType.values()) {
            if (hasProperty(ePropertyType)) {
                readPropertyFromParcel(in, ePropertyType);
            }
        }
    }

    /**
     * A null argument stores the PropertyInfo default instead, so the field can hold null only
     * when that default is null.
     */
    public void setPropertyBooleanValue(PropertyType ePropertyType, Boolean bValue) {
        if (ePropertyType.valueType == PropertyType.ValueType.Boolean) {
            PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
            if (propInfo == null) {
                throw new InvalidParameterException("Unassigned property");
            }

            setPropertyValue(ePropertyType, bValue != null ? bValue : (Boolean) propInfo.value);
            return;
        }
        throw new InvalidParameterException(String.format("%s is not a Boolean", ePropertyType));
    }

    /**
     * The value is clamped before it is stored, so reads never see an out-of-range value set
     * through this method.
     */
    public void setPropertyDblValue(PropertyType ePropertyType, Double dValue) {
        if (ePropertyType.valueType == PropertyType.ValueType.Double) {
            PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
            if (propInfo == null) {
                throw new InvalidParameterException("Unassigned property");
            }

            setPropertyValue(ePropertyType, propInfo.clampDouble(dValue));
            return;
        }
        throw new InvalidParameterException(String.format("%s is not a Double", ePropertyType));
    }

    public void setPropertyIntValue(PropertyType ePropertyType, Integer nValue) {
        if (ePropertyType.valueType == PropertyType.ValueType.Integer) {
            PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
            if (propInfo == null) {
                throw new InvalidParameterException("Unassigned property");
            }

            setPropertyValue(ePropertyType, propInfo.clampInt(nValue));
            return;
        }
        throw new InvalidParameterException(String.format("%s is not an Integer", ePropertyType));
    }

    /**
     * An empty title counts as unset, and the default to compare against is upper-cased for
     * titles.
     */
    public void setPropertyStrValue(Context context, PropertyType ePropertyType, String strValue) {
        if (ePropertyType.valueType == PropertyType.ValueType.String) {
            PropertyInfo propInfo = getContentType().getPropertyInfo(ePropertyType);
            if (propInfo == null) {
                throw new InvalidParameterException("Unassigned property");
            }

            String strDefault = (String) propInfo.getDisplayValue(context);
            if (ePropertyType == PropertyType.STR_TITLE) {
                if (TextUtils.isEmpty(strValue)) {
                    strValue = null;
                }
                if (strDefault != null) {
                    strDefault = strDefault.toUpperCase();
                }
            }

            // a value equal to the default is stored as null
            if (strValue != null && strValue.equals(strDefault)) {
                strValue = null;
            }
            // With a default of "Name", setting the title to "NAME" or "" stores null, and
            // getPropertyStrValue then returns "NAME".
            setPropertyValue(ePropertyType, strValue);
            return;
        }
        throw new InvalidParameterException(String.format("%s is not a String", ePropertyType));
    }

    @Override
    public String toString() {
        // Shows the raw fields with no defaults applied, so an unset title prints as null.
        return String.format("{%s,%s,%s,%s}", m_eType, m_sTitle, m_sValue, m_bInputRequired);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the type first, because readFromParcel needs it to know which properties follow.
        // flags is not used.
        AppUtils.writeEnum(dest, m_eType);

        for (PropertyType ePropertyType : PropertyType.values()) {
            if (hasProperty(ePropertyType)) {
                writePropertyToParcel(dest, ePropertyType);
            }
        }
    }
}
