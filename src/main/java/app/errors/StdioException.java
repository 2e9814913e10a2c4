package app.errors;

/**
 * Internal Error Exception.
 */
public class StdioException extends Exception
{
    /**
     * Constructor.
     * 
     * @param message the error message
     */
    public StdioException(String message)
    {
        // The message is the only state kept; no cause is chained.
        super(message);
    }
}
