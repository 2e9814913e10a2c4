package app.forms.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.main.config.AppUtils;

import com.milerio.android.bluescanner.full.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the predefined forms stored in the app's assets.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AssetForm extends HtmlForm {

    /**
     * {@link Parcelable} implementation
     */
    public static final Parcelable.Creator<AssetForm> CREATOR = new Parcelable.Creator<AssetForm>() {
        @Override
        public AssetForm createFromParcel(Parcel source) {
            return new AssetForm(source);
        }

        @Override
        public AssetForm[] newArray(int size) {
            return new AssetForm[size];
        }
    };

    /**
     * The predefined form templates.
     */
    public enum PresetType {
        NONE,
        form_img,
        form_bc_bc,
        form_bc_img,
        form_bc_qty,
        form_bc_txt,
        form_bc_qty_img,
        form_bc_txt_img,
        form_bc_txt_qty,
        form_more,
        form_test,
        form_unit_test;

        /**
         * Gets the HTML file name of this preset.
         *
         * @return The HTML file name, or null for {@link #NONE}.
         */
        public String getHtmlFileName() {
            if (this != NONE) {
                // The file name is the constant name as declared, for example form_bc_qty gives
                // "form_bc_qty.html".
                return this.toString() + ".html";
            }
            return null;
        }
    }

    /**
     * The selected preset.
     */
    public PresetType preset;

    /**
     * Creates a new form.
     *
     * @param preset      The preset type.
     * @param file        HTML snippet file.
     * @param title       Page title.
     * @param contentType Set of all content types used in the page.
     */
    public AssetForm(PresetType preset, File file, String title, List<ContentType> contentType, boolean fNeedsLocation) {
        super(file, title, contentType, fNeedsLocation);
        // The type is set after the super constructor, overriding whatever type HtmlForm assigns.
        setType(FormType.STANDARD);
        this.preset = preset;
    }

    // With this constructor preset is null, so getFileNameForConfig throws until preset is set.
    public AssetForm() {
        preset = null;
    }

    /**
     * Creates a copy of the given form.
     *
     * @param pInputFormCopy Form to copy.
     */
    public AssetForm(AssetForm pInputFormCopy) {
        super(pInputFormCopy);
        this.preset = pInputFormCopy.preset;
    }

    /**
     * Creates a form object from the data in the given {@link Parcel}.
     */
    private AssetForm(Parcel in) {
        // The preset is read from the parcel together with the base state.
        readFromParcel(in);
    }

    /**
     * Returns the set of content types determined by the given preset.
     *
     * @param pPreset The preset with all the content types.
     * @return The list of content types.
     */
    public static ArrayList<ContentType> contentTypesOf(PresetType pPreset) {
        ArrayList<ContentType> lst = new ArrayList<>();
        // A null preset throws NullPointerException on the switch.
        switch (pPreset) {
            case NONE:
                lst.add(ContentType.BARCODE);
                break;
            case form_more:
                lst.add(ContentType.MORE);
                break;
            case form_test:
            case form_unit_test:
                lst.add(ContentType.UNKNOWN);
                break;
            default:
                // Content types according to the parts of the preset name, e.g.:
                //   - form_bc_bc -> BARCODE, BARCODE
                //   - form_bc_qty -> BARCODE, NUMBER
                String[] astrParts = pPreset.toString().split("_");
                // Part 0 is the "form" prefix and is skipped: form_bc_txt_img gives BARCODE, TEXT,
                // IMAGE, and form_img gives IMAGE. An unrecognised part adds UNKNOWN, so there is
                // still one entry per part.
                for (int i = 1; i < astrParts.length; i++) {
                    if (astrParts[i].equals("bc")) {
                        lst.add(ContentType.BARCODE);
                    } else if (astrParts[i].equals("img")) {
                        lst.add(ContentType.IMAGE);
                    } else if (astrParts[i].equals("qty")) {
                        lst.add(ContentType.NUMBER);
                    } else if (astrParts[i].equals("txt")) {
                        lst.add(ContentType.TEXT);
                    } else {
                        lst.add(ContentType.UNKNOWN);
                    }
                }
                break;
        }
        return lst;
    }

    /**
     * Creates a new form from the given snippet file.
     *
     * @param pCtx  The context needed for resources.
     * @param file  Selected report form snippet.
     * @return A new form object.
     * @throws FormException Failed to load the form template.
     */
    public static AssetForm loadPreset(Context pCtx, File file) throws FormException {
        String strTitle;
        List<ContentType> lstIcons;
        boolean fNeedsLocation;
        PresetType preset = PresetType.NONE;
        if (file != null) {
            try {
                String name = AppUtils.getFileBaseName(file.getName());
                if (name != null) {
                    try {
                        // A file whose base name is not a constant name stays NONE instead of
                        // failing the load.
                        preset = PresetType.valueOf(name);
                    } catch (IllegalArgumentException ignore) {
                    }
                }
                // Extract title and icons from input form.
                HtmlDocument hDoc = HtmlDocument.load(pCtx, file.getPath());
                HtmlDocument.Metadata metadata = hDoc.parseMetadata();
                strTitle = metadata.title;
                // List of icons must not be empty
                lstIcons = metadata.icons;
                // Icons come from the preset only when the page metadata declares none, so a form
                // always has at least one icon.
                if (lstIcons.size() == 0) {
                    lstIcons = contentTypesOf(preset);
                }
                fNeedsLocation = metadata.needsLocation;
            } catch (IOException exc) {
                throw new FormException(FormException.FormErrorCode.IO_READ_FAILED, file, exc);
            }
        } else {
            // With no file, the form is the NONE preset, with a BARCODE icon and no location.
            strTitle = pCtx.getString(R.string.inputform_title_NONE);
            lstIcons = contentTypesOf(preset);
            fNeedsLocation = false;
        }

        return new AssetForm(preset, file, strTitle, lstIcons, fNeedsLocation);
    }

/*******************************************************************************************************************
 * METHODS                                                                                                         *
 ******************************************************************************************************************/

    /**
     * {@inheritDoc}
     *
     * @see Form#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates a copy of the current form.
     *
     * @return A copy of the current object.
     * @see Parcelable
     */
    @Override
    public Form getCopy() {
        return new AssetForm(this);
    }

    /**
     * Gets the name to store the form's configuration.
     *
     * @return The name to use for the configuration file.
     */
    @Override
    public String getFileNameForConfig() {
        // This throws if preset is null, as after the no-argument constructor or unparcelling such a form.
        return preset.toString();
    }

    /**
     * Returns the asset URL of the form file.
     *
     * @param pCtx The context.
     * @param file Not used by this form.
     * @return File URL, or null if no preset or file is set.
     */
    @Override
    public String publish(Context pCtx, File file) {
        logger.debug("publish()");
        // Generate the file path.
        String strUrl = null;
        File fileSnip = getFile();
        // A NONE preset has no asset page, so no URL is returned even if a file is set.
        if (preset != PresetType.NONE && fileSnip != null) {
            strUrl = new StringBuilder()
                    .append("file:///android_asset/")
                    .append(fileSnip.getPath())
                    .toString();
        }
        return strUrl;
    }

    /**
     * Reads the object state from the given {@link Parcel}.
     * <p>
     * The order in which object data is read from the {@link Parcel} must be the same of writing to it.
     * </p>
     *
     * @param in The {@link Parcel} to read object data from.
     * @see Parcelable
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The preset is stored as its ordinal, or -1 when not set.
        int iPreset = in.readInt();
        preset = iPreset >= 0 ? PresetType.values()[iPreset] : null;
    }

    /**
     * Returns the (computer oriented) text/string representation of this form.
     */
    @Override
    public String toString() {
        String strFile = (getFile() != null ? getFile().getName() : "");
        return String.format("FILE='%s', TITLE='%s', ICONS=%s", strFile, getTitle(), contentTypes);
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
     * @see Parcelable
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base state is written first, followed by the preset ordinal (-1 when not set).
        super.writeToParcel(out, flags);
        out.writeInt(preset != null ? preset.ordinal() : -1);
    }
}
