package app.forms.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.milerio.android.bluescanner.full.R;

import java.io.File;

/**
 * Signals a failure when processing a file- and/or form-related task.
 */
public class FormException extends Exception {

    /** Internal error code to distinguish different types of I/O failures. */
    public FormErrorCode errorCode;
    /** Optional file name of the form or file-related object this exception was thrown for. */
    public String fileName;

    /**
     * Specific code for possible failures of a file- related operation.
     *
     */
    public enum FormErrorCode {
        /**
         * Each constant carries the string resource shown to the user by showError.
         */
        IO_READ_FAILED(R.string.inputform_file_exception_read_failed),
        IO_WRITE_FAILED(R.string.inputform_file_exception_write_failed),
        CONVERSION_FAILED(R.string.inputform_file_exception_conversion_failed),
        INVALID_FILE_FORMAT(R.string.inputform_file_invalid_format),
        UNSUPPORTED_URI_SCHEME(R.string.inputform_file_unsupported_uri_scheme);

        public int messageResId;

        private FormErrorCode(int messageResId) {
            this.messageResId = messageResId;
        }

        public int getMessageResId() {
            return messageResId;
        }
    }

    /**
     * Creates a new I/O exception with an optional cause/origin.
     * 
     * @param errCode
     *            Specific error code. Must not be <code>null</code>.
     * @param filePath
     *            Path of the file that caused the exception. Must not be <code>null</code>.
     * @param cause
     *            Optional cause (another exception) that caused this one.
     */
    public FormException(FormErrorCode errCode, File filePath, Throwable cause) {
        // The exception message is the enum constant name, not the localized text; the localized
        // message is resolved only in showError, where a Context is available.
        super(errCode.toString(), cause);
        this.errorCode = errCode;
        this.fileName = filePath.getName();
    }

    /**
     * Creates a new I/O exception with an optional cause/origin.
     * 
     * @param errCode
     *            Specific error code. Must not be <code>null</code>.
     * @param sourceUri
     *            URI of the source that caused the exception. Its last path segment is only kept as file name if it
     *            ends with ".sto".
     * @param cause
     *            Optional cause (another exception) that caused this one.
     */
    public FormException(FormErrorCode errCode, Uri sourceUri, Throwable cause) {
        super(errCode.toString(), cause);
        this.errorCode = errCode;
        this.fileName = sourceUri.getLastPathSegment();
        // Only .sto names are kept, so a URI whose last segment is an opaque id or other file
        // shows the generic substitute name instead; a null segment is treated the same way.
        if (fileName == null || !fileName.endsWith(".sto")) {
            this.fileName = null;
        }
    }

    /**
     * Creates a new I/O exception with an optional cause/origin.
     * 
     * @param errCode
     *            Specific error code. Must not be <code>null</code>.
     * @param fileName
     *            Optional name of the file that caused the exception.
     * @param cause
     *            Optional cause (another exception) that caused this one.
     */
    public FormException(FormErrorCode errCode, String fileName, Throwable cause) {
        super(errCode.toString(), cause);
        this.errorCode = errCode;
        this.fileName = fileName;
    }

    /** Shows a toast with a message describing the error code and possible detailed cause. */
    public void showError(Context context) {
        String msg;
        // Both null and empty names fall back to the localized substitute, so the toast never
        // starts with a bare colon.
        String fileName = !TextUtils.isEmpty(this.fileName)
            ? this.fileName
            : context.getString(R.string.inputform_file_exception_filename_substitute);

        // The cause's message is appended in parentheses only when a cause exists; a cause with a
        // null message still yields "(null)".
        if (this.getCause() != null) {
            msg = String.format("%s: %s (%s)", fileName, context.getString(errorCode.getMessageResId()),
                getCause().getMessage());
        } else {
            msg = String.format("%s: %s", fileName, context.getString(errorCode.getMessageResId()));
        }

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
    
}
