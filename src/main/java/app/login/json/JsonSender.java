/*
 * One-method contract for building a request from an object plus optional extras.
 */
package app.login.json;

import android.os.Bundle;

public interface JsonSender {

    void send(Object anObject, Bundle aBundle);
}
