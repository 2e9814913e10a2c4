/*
 * Carries an AdapterState as result and uses that state's toString as the exception message.
 */
package device.error;

import app.stdio.provider.AdapterState;

public class ResultException extends Exception {
    public AdapterState result;

    public ResultException(AdapterState result) {
        super(result.toString());

        this.result = result;
    }
}
