/*
 * Checked exception for preference errors; one constructor puts the key and rejected value into
 * its message and keeps the cause.
 */
package app.preferences;

public class InvalidPreferenceException extends Exception
{
    //CONSTRUCTOR
    public InvalidPreferenceException(String key, String value, Throwable cause) {
        super("Invalid value '" + value + "' for preference " + key, cause);
    }

    public InvalidPreferenceException(String message) {
        super(message);
    }
}

//InvalidPreferenceException
