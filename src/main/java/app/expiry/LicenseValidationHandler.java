/*
 * Turns each license validation result into a Handler message and replays it to one
 * LicenseListener on the Handler's Looper thread. onResult packs a code derived from the
 * expiration, the license status and the detail text into a message and posts it. handleMessage
 * later unpacks these and calls onLicenseResult. If no listener is set when the message is
 * handled, the result is only logged.
 */
package app.expiry;

import android.os.Handler;
import android.os.Message;

import app.license.License;
import app.log.LogManager;
import app.log.Logger;

/**
 * Forwards license validation results to a listener on the thread of this
 * Handler.
 * 
 */
public class LicenseValidationHandler extends Handler implements License.Callback {

    public static Logger log = LogManager.getLogger("LicenseValidationHandler");

    public interface LicenseListener {

        void onLicenseResult(int state, int code, String detail, Throwable exception);
    }

    // --------------------------------------------------------------------------

    public LicenseListener listener;
    /**
     * When true, onResult closes every license it receives right after posting its result.
     */
    public boolean disposeAfter;

    // --------------------------------------------------------------------------

    public LicenseValidationHandler(final boolean disposeAfter) {
        this.disposeAfter = disposeAfter;
    }

    @Override
    public void onResult(License<?> license, String detail, Throwable exception) {
        final long expiration = license.getExpiration();
        final Message message;

        // message codes: 0 = valid expiration, 1 = error, 2 = no license, 3 = reset
        if (expiration > 0) {
            message = this.obtainMessage(0);
            message.arg1 = license.getStatus();
            message.obj = detail;

        } else if (expiration == -2) {
            message = this.obtainMessage(2);
            message.arg1 = license.getStatus();
            message.obj = detail;

        } else if (expiration == -1) {
            // An expiration of -1 gives code 3 when AndroidLicense recognizes the detail as a
            // reset command, otherwise code 2, the same as -2.
            message = this.obtainMessage(AndroidLicense.isResetCommand(detail)
                    ? 3
                    : 2);
            message.arg1 = license.getStatus();
            message.obj = detail;

        } else {
            // Reached for an expiration of 0 or any negative value other than -1 and -2; for
            // example, -3 gives code 1.
            message = this.obtainMessage(1);
            message.arg1 = license.getStatus();
            message.obj = detail;
        }

        // Status and detail are already copied into the message, so the close below does not
        // change what the listener receives.
        message.sendToTarget();

        // handles exception
        if (exception != null) {
            log.info("License validation exception: %s", exception, detail);
        }

        // Releases the license file if there is not a pending validation.
        if (disposeAfter) {
            log.warn("disposing license %s", license.toString());
            license.close();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Read once into a local, so the null check and the call use the same listener.
        final LicenseListener listener = this.listener;
        final int state = message.arg1;
        final Throwable exception;
        final String detail;

        if (listener == null) {
            log.warn("No license validation listener");
            return;
        }

        switch (message.what) {
        case 0:
            exception = null;
            detail = (String) message.obj;

            break;

        case 2:
        case 3:
            exception = null;
            detail = (String) message.obj;
            break;

        case 1:
            // Code 1 accepts null, a Throwable or any other object in obj; a Throwable supplies
            // both the exception and, through its message, the detail.
            final Object obj = message.obj;
            if (obj == null) {
                exception = null;
                detail = "No detail";
            } else if (obj instanceof Throwable) {
                exception = (Throwable) message.obj;
                detail = exception.getMessage();
            } else {
                exception = null;
                detail = obj.toString();
            }
            break;

        default:
            // Unknown codes return without calling the listener.
            return;
        }

        listener.onLicenseResult(state, message.what, detail, exception);
    }
}
