package app.billing;

import app.log.Logger;

/**
 * Dedicated log for in-app-billing related widgets & operations
 */
public class BillingLog {
    
    /**
     * Shares the billing environment's logger rather than creating its own.
     */
    public static Logger log = BillingEnvironment.log;
}
