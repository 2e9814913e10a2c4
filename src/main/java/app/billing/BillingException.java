package app.billing;

/**
 * Exception thrown when something goes wrong with Billing.
 * This is never to be thrown by clients. It's a private exception
 * used internally.
 */
public class BillingException extends Exception {
    
    public BillingException(String message) {
        super(message);
    }
    
    @Override
    public String getMessage() {
        String newMessage;
        
        Throwable cause = getCause();
        String message =  super.getMessage();
        // When a cause is present its message is appended after a blank line.
        if (cause != null) {
            newMessage = new StringBuilder()
                    .append(message)
                    .append("\n\n")
                    .append(cause.getMessage()).toString();
        } else {
            newMessage = message;
        }

        return newMessage;
    }
}
