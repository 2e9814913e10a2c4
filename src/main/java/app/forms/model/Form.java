/*
 * Base model for a form kept in a file: it holds the form's type, file and title. It turns the
 * title into a file name, finds a free path for it, and deletes or renames the file on disk.
 * Subclasses supply the extension, saving, publishing, copying, content types and location need. A
 * subclass that also implements FormEditor becomes editable, because getEditor casts this. Title
 * is the only Gson field; type and file are passed along only by the Parcel methods, which
 * subclasses extend by calling super first. Equality and hashing use type and file only.
 */
package app.forms.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.log.LogManager;
import app.log.Logger;
import app.common.AppUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class Form implements Parcelable {

    public enum FormType {
        STANDARD, HTML, JSON
    }
    
    public static final Logger logger = LogManager.getLogger("InputForm");
    public static final String ASSETS_URL_PREFIX = "file:///android_asset/";
    /**
     * HtmlForm.publish puts URL_PREFIX in front of the saved path to build its returned URL.
     */
    public static final String URL_PREFIX = "file:///";
    
    // Members
    
    @Expose
    @SerializedName("title")
    public String 		m_sTitle = null;
    /**
     * Transient, so Gson and Java serialization skip type and file; only the title is written to
     * JSON, while the Parcel methods carry all three.
     */
    public transient FormType 	m_eType = null;
    public transient File 		m_file = null;
    
    
    public Form() {
    }
    
    public Form(FormType type, File file, String title) {
        this.m_eType = type;
        this.m_file = file;
        this.m_sTitle = title;
    }

    public Form(Form f) {
        this.m_eType = f.m_eType;
        this.m_file = f.m_file;
        this.m_sTitle = f.m_sTitle;
    }
    
    
    /*
     * Factory Methods
     */
    
    public static String makeAssetsSnippetPath(String fileNameOnly) {
        // A null name gives null rather than a path under the snippets folder.
        return fileNameOnly != null ? "webform_external/custom_forms/snippets/" + fileNameOnly : null;
    }
    
    /**
     * Nothing is created here; the caller writes or renames to the returned path.
     */
    public static File generateNewFilePath(String folderPath, Form form) {
        String autoFileName = form.autoGenerateFileName();
        File newFile = new File(folderPath, autoFileName);
        // When the generated name is taken, the counter starts at 2 because it is incremented
        // before first use; e.g. if splitFileName yields "Trip" and ".html", candidates run "Trip
        // (2).html", "Trip (3).html" and so on until one does not exist.
        if (newFile.exists()) {
            String filePath = newFile.getParent();
            String[] parts = app.core.main.config.AppUtils.splitFileName(newFile.getName());
            int copyNumber = 1;
            do {
                copyNumber += 1;
                newFile = new File(filePath, parts[0] + String.format(" (%d)", copyNumber) + parts[1]);
            }
            while (newFile.exists());
        }
        logger.error("InputForm.generateNewFilePath(): " + newFile.getName());
        return newFile;
    }
    
    
    /*
     * Form Operations
     */
    
    public FormEditor getEditor() {
        // Editing is available only to subclasses that also implement FormEditor; isEditable and
        // editor_checkAndUpdateFields both rely on this cast.
        if (this instanceof FormEditor) {
            return (FormEditor) this;
        }
        return null;
    }
    public abstract Form getCopy();
    
    
    /*
     * Form Member Interface
     */
    
    public FormType getType() {
        return m_eType;
    }

    public File getFile() {
        return m_file;
    }

    public String getTitle() {
        // A null title reads as the empty string, so autoGenerateFileName never gets null from
        // here.
        return m_sTitle != null ? m_sTitle : "";
    }


    public abstract String getFileExt();


    /*
     * Operations
     */
    
    public boolean isEditable() {
        return (getEditor() != null);
    }
    
    public boolean usesWebView() {
        // True for every non-STANDARD form, and for a STANDARD form only when it has a file.
        return (m_eType != Form.FormType.STANDARD || m_file != null);
    }
    
    /** Lets the editor update the form's data members, returning its result. */
    public boolean editor_checkAndUpdateFields(Context context) {
        // Forms without an editor return false and nothing is updated.
        boolean ret = false;
        FormEditor editor = getEditor();
        if (editor != null) {
            ret = editor.updateDataMembers_onEdit(context);
        }
        return ret;
    }

    public void saveAs(Context context, File file) throws IOException {
        // The file is set before save so the subclass writes to the new location; it stays set
        // even if save throws.
        setFile(file);
        save(context);
    }

    public abstract void save(Context context) throws IOException;
    public abstract String publish(Context context, File saveAsFile);
    
    
    /*
     * Menu
     */
    
    public boolean isDeletable() {
        // Only STANDARD forms are kept from deletion.
        return (m_eType != FormType.STANDARD);
    }
    
    
    /**
     * @return content types the form can fill
     */
    public abstract List<ContentType> getContentTypes();

    
    /**
     * @return true if form requires a physical location
     */
    public abstract boolean needsLocation();


    /*
     * Setters
     */
    public void setType(FormType type) {
        this.m_eType = type;
    }

    public void setFile(File file) {
        this.m_file = file;
    }

    public void setTitle(String title_) {
        this.m_sTitle = title_;
    }
    
    
    /*
     * File
     */
    
    public long getFileLastModified() {
		// Gives 0 when no file is attached; File.lastModified also gives 0 for a file that does
		// not exist.
		return m_file != null ? m_file.lastModified() : 0;
	}
    public String getFileNameForConfig() {
        // Requires m_file to be non-null.
        return m_file.getName();
    }
    public boolean deleteFile(Context context) {
        boolean ok = false;
        File file = getFile();
        // An unset or missing file returns false and nothing is deleted.
        if (file != null && file.exists()) {
            logger.error("InputForm.deleteFile(): " + file.getName());
            ok = file.delete();
            if (ok) {
                AppUtils.scanMediaFile(context, file.getAbsolutePath());
            }
        }
        return ok;
    }
    public boolean autoRenameFile(Context context) {
        logger.error("InputForm.autoRenameFile()");

        File file = getFile();

        // Rename only when the name without copy suffix changes
        String stripedFileName = app.core.main.config.AppUtils.stripCopySuffix(file.getName());
        // The current file exists, so an unchanged title yields a candidate with a copy suffix;
        // comparing suffix-stripped names keeps the file from being renamed to a copy of its own
        // name. Requires a file with a parent folder.
        File newFile = generateNewFilePath(file.getParent(), this);
        String newStripedName = app.core.main.config.AppUtils.stripCopySuffix(newFile.getName()); 

        return newStripedName.equals(stripedFileName) ? false : renameFile(context, newFile);
    }
    public boolean renameFile(Context context, File newFile) {
        
        boolean ok = false;
        File file = getFile();
        if (file != null && file.exists()) {
            logger.error(String.format("InputForm.renameFile(): %s --> %s", file.getName(), newFile.getName()));
            // The local file still holds the old path after renameTo, so both old and new paths go
            // to scanMediaFile; on failure m_file keeps the old file.
            ok = file.renameTo(newFile);
            if (ok) {
                m_file = newFile;
                AppUtils.scanMediaFile(context, file.getAbsolutePath());
                AppUtils.scanMediaFile(context, newFile.getAbsolutePath());
            }
        }
        
        return ok;
    }
    public String autoGenerateFileName() {
        // E.g. title "A/B: test" with ".html" gives "AB test.html"; an empty title gives just the
        // extension.
        String fileName = this.getTitle() + getFileExt();
        if (fileName != null) {
            fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "");   // Remove illegal file name characters
        }
        else {
            fileName = "unnamed";
        }
        logger.error("InputForm.autoGenerateFileName(): " + fileName);
        return fileName;
    }

    
    @Override
    public int describeContents() {
        return 0;
    }
    
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order type, file, title must match readFromParcel; subclasses append their own
		// fields after calling super.
		AppUtils.writeEnum(out, m_eType);
		out.writeSerializable(m_file);
		out.writeString(m_sTitle);
	}
    
	public void readFromParcel(Parcel in) {
		m_eType = AppUtils.readEnum(in, FormType.class);
		m_file = (File) in.readSerializable();
		m_sTitle = in.readString();
	}
    
    @Override
    public int hashCode() {
    	
        int prime = 53;
        int result = 0;
        
        // E.g. an HTML form (ordinal 1) hashes to 53 plus its file's hash; the title is left out,
        // matching equals.
        result = m_eType.ordinal() * prime;
        result += (m_file != null ? m_file.hashCode() : 0);
        
        return result;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        // Any two Form subclasses with the same type and file compare equal, since the check is
        // against Form and not the runtime class; titles are ignored.
        if (obj == null)
            return false;
        else if (!Form.class.isAssignableFrom(obj.getClass()))
            return false;

        Form check = (Form) obj;
        if (m_eType != check.m_eType)
            return false;
        else if (m_file == null ? check.m_file != null : !m_file.equals(check.m_file))
            return false;

        return true;
    }
    
}
