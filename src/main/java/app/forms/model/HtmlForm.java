/*
 * Form backed by an HTML file. When the form is loaded, its title, content types and location flag
 * come from the file's head through HtmlDocument. Publishing copies the file to a target path and
 * returns that path as a file URL. Content types and the location flag are transient, so they
 * reach other components only through the Parcel methods, which append them after the base fields.
 */
package app.forms.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HtmlForm extends Form {

	// Members
	public transient List<ContentType> contentTypes = new ArrayList<>();
	/**
	 * Both fields travel only through writeToParcel and readFromParcel.
	 */
	public transient boolean locationNeeded = false;


	public HtmlForm() {
	}
	
	public HtmlForm(File file, String name, List<ContentType> icons, boolean needsLocation) {
		super(FormType.HTML, file, name);
		this.contentTypes = icons;
		this.locationNeeded = needsLocation;
	}

	public HtmlForm(HtmlForm f) {
		super(f);
		// The copy shares the same contentTypes list object, so changes to the list show in both
		// the copy and the source.
		this.contentTypes = f.contentTypes;
		this.locationNeeded = f.locationNeeded;
	}
	
	/**
	 * Used by CREATOR; it reads the base fields and then the HTML fields, in writeToParcel order.
	 */
	private HtmlForm(Parcel in) {
		this.readFromParcel(in);
	}


	/*
	 * Factory Methods
	 */
	
	public static HtmlForm loadFromFile(File file) throws FormException {
		try {
			String html = app.core.main.config.AppUtils.readFileText(file);
			HtmlDocument.Metadata meta = new HtmlDocument(html).parseMetadata();
			return new HtmlForm(file, meta.title, meta.icons, meta.needsLocation);
		} catch (IOException e) {
			// Read errors are thrown again as FormException with IO_READ_FAILED and the file.
			throw new FormException(FormException.FormErrorCode.IO_READ_FAILED, file, e);
		}
	}
	
	
	/*
	 * Form Member Interface
	 */
	
	@Override
	public Form getCopy() {
		return new HtmlForm(this);
	}
	
	@Override
	public String getFileExt() {
		return ".html";
	}
	
	@Override
	public void save(Context context) throws IOException {
		throw new IOException("not supported!");
	}
	
	@Override
	public List<ContentType> getContentTypes() {
		return contentTypes;
	}
	
	@Override
	public boolean needsLocation() {
		return locationNeeded;
	}
	
	@Override
	public String publish(Context context, File saveAsFile) {
		logger.error("publish()");
		File htmlFile = getFile();
		String htmlFilePath = null;

		try {
			// Copy file to the desired place
			AppUtils.copyFile(htmlFile, saveAsFile);
			// On success it returns URL_PREFIX plus the target path; if the copy fails, the error
			// is shown through FormException and null is returned.
			htmlFilePath = URL_PREFIX + saveAsFile.getPath();
		}
		catch (IOException e) {
			logger.info("Failed to copy HTML file", e);
			new FormException(FormException.FormErrorCode.CONVERSION_FAILED, saveAsFile, e).showError(context);
		}
		return htmlFilePath;
	}


	/*
	 * Override for Conversion
	 */
	
	@Override
	public String toString() {
		return String.format("FILE='%s', TITLE='%s', ICONS=%s",
				getFile() != null ? getFile().getName() : "",
				getTitle(),
				contentTypes
			);
	}

	
	/*
	 * Parcelable Interface
	 */
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Content types are written as their ordinals
		List<Integer> enumInts = new ArrayList<>();
		for (ContentType c : contentTypes) {
			// Ordinals depend on ContentType's declaration order, so the writer and the reader
			// must share it.
			enumInts.add(c.ordinal());
		}
		out.writeList(enumInts);
		out.writeInt(locationNeeded ? 1 : 0);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		contentTypes = new ArrayList<>();
		List<Integer> enumInts = new ArrayList<>();
		// Content types are read back from their ordinals, followed by locationNeeded.
		in.readList(enumInts, null);
		for (int contentTypeInt : enumInts) {
			// An ordinal outside values() throws ArrayIndexOutOfBoundsException.
			ContentType c = ContentType.values()[contentTypeInt];
			contentTypes.add(c);
		}
		locationNeeded = in.readInt() != 0;
	}
	
	public static final Parcelable.Creator<HtmlForm> CREATOR = new Parcelable.Creator<HtmlForm>() {
		public HtmlForm createFromParcel(Parcel in) {
			return new HtmlForm(in);
		}
		
		public HtmlForm[] newArray(int size) {
			return new HtmlForm[size];
		}
	};
}
