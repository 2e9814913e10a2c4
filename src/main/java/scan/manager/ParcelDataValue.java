/*
 * Carries a text value and its charset through a Parcel, and sends large values by way of a
 * temporary file. The wire format is the charset string, then an int flag, then either the value
 * or a file path. writeToParcel and readFromParcel must keep this order in step. A long value is
 * written to a file in java.io.tmpdir and only its path goes into the parcel. The reader loads the
 * text only from a file that sits directly in that folder and has the expected name prefix, and
 * deletes the file once it has read it.
 */
package scan.manager;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.main.config.AppUtils;
import app.log.LogManager;
import app.log.Logger;
import scan.model.TextValue;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Text value that can carry large data values through parcels.
 * Uses a file cache when writing the parcel.
 */
public class ParcelDataValue extends TextValue {
    public static final Logger LOG = LogManager.getLogger("LogDataValue");
	/**
	 * Threshold in characters: a value of 65536 characters or more goes to a cache file, and
	 * anything shorter goes inline.
	 */
	private static final int CACHE_SIZE = 0x10000;

    /**
     * Matches plain files whose name starts with the prefix that writeToParcel passes to
     * File.createTempFile.
     */
    public static final FileFilter CACHE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isDirectory() && file.getName().startsWith("parcel_DataValue_");
        }
    };

    /**
     * Set to the most recent file written or read. It still points at a file that readFromParcel
     * has since deleted.
     */
    public File cacheFile = null;

    public ParcelDataValue() {
    }

    public ParcelDataValue(String charset) {
        super(charset);
    }

    public ParcelDataValue(String value, String charsetName) {
        super(value, charsetName);
    }

    public ParcelDataValue(TextValue other) {
        super(other);
    }

    public ParcelDataValue(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        charset = in.readString();
        // Non-zero means the next string is a cache file path rather than the value itself.
        boolean isCacheFile = in.readInt() != 0;
        if (isCacheFile) {
            String cacheFileName = in.readString();
            // When the writer could not create the file, it wrote a null path. In that case
            // neither value nor cacheFile is assigned here.
            if (cacheFileName != null) {
                cacheFile = new File(cacheFileName);
                if (isInCacheFolder(cacheFile)) {
                    try {
                        value = AppUtils.readFileText(cacheFile);
                        // The file is used once: reading it consumes it, so the same parcel cannot
                        // be read twice from the file.
                        cacheFile.delete();
                        LOG.warn("delete parcel cache file: " + cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        value = null;
                    }
                } else {
                    value = null;
                }
            }
        } else {
            value = in.readString();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. With tmpdir
     * /data/cache, /data/cache/parcel_DataValue_12 passes, but /data/cache/sub/parcel_DataValue_12
     * fails because its parent is not the temp folder.
     */
    private static boolean isInCacheFolder(File file) {
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (tmpDir == null) {
            return false;
        }
        try {
            File base = new File(tmpDir).getCanonicalFile();
            File canonical = file.getCanonicalFile();
            return base.equals(canonical.getParentFile()) && CACHE_FILTER.accept(canonical);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts the escaped prefix and suffix around the current value; a null prefix or suffix is
     * skipped. For example, value "123" with prefix "A" and suffix "B" gives "A123B" if escaping
     * leaves them unchanged. A null value stays null, so callers that want wrapping set "" first.
     */
    public void wrapValue(String prefix, String suffix) {
        if (value != null) {
            StringBuilder sb = new StringBuilder();
            if (prefix != null) {
                sb.append(AppUtils.escapeText(prefix));
            }
            sb.append(value);
            if (suffix != null) {
                sb.append(AppUtils.escapeText(suffix));
            }

            this.value = sb.toString();
        } else {
            this.value = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getCharset());
        // For example, a 70000-character value sets the flag and is sent by file, while a
        // 100-character value is written inline.
        boolean isCahceFile = (value != null && value.length() >= CACHE_SIZE);
        out.writeInt(isCahceFile ? 1 : 0);

        if (isCahceFile) {
            try {
                // The empty suffix keeps the name at the prefix plus a generated part, so
                // CACHE_FILTER on the reading side still matches it.
                cacheFile = File.createTempFile("parcel_DataValue_", "");
                AppUtils.writeFileText(cacheFile, value);
                out.writeString(cacheFile.getAbsolutePath());
                LOG.warn("create parcel cache file: " + cacheFile.getAbsolutePath());
            } catch (IOException e) {
                // The flag is already written as 1, so a null path is written to keep the layout
                // readable; the reader then leaves the value unset.
                out.writeString(null);
            }
        } else {
            out.writeString(value);
        }
    }

    /**
     * Parcelable requires this creator so that Parcel.readParcelable and Bundle.getParcelable can
     * rebuild instances.
     */
    public static final Parcelable.Creator<ParcelDataValue> CREATOR = new Parcelable.Creator<ParcelDataValue>() {
        @Override
        public ParcelDataValue createFromParcel(Parcel in) {
            return new ParcelDataValue(in);
        }

        @Override
        public ParcelDataValue[] newArray(int size) {
            return new ParcelDataValue[size];
        }
    };

}
