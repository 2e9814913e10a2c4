/*
 * Implements a license whose value is a purchased SKU string with an expiry, which
 * PurchaseInventory.validate fills in. validate pulls the current inventory from the billing
 * source and asks it to fill this entry. If that fails, it falls back to the source's own license
 * content, then reports to the listener.
 */
package app.billing;

import app.license.License;
import app.log.Logger;

/*
 * This class is responsible for verifying Billing subscriptions licenses
 */
public class LicenseEntry implements License<String> {

    public String           m_data      = null;
    public long             m_expiry    = -1L;
    public BillingEnvironment m_source    = null;
    public PurchaseInventory m_inventory = null;
    public String           m_message   = null;

    static {
        Logger log = BillingEnvironment.log;
    }

    @Override
    public void close() {
        m_source    = null;
        m_inventory = null;
    }

    @Override
    public int getStatus() {
        return 'B';
    }

    @Override
    public long getExpiration() {
        return m_expiry;
    }

    @Override
    public String get() {
        return m_data;
    }

    @Override
    public void set(String data) {
        m_data   = data;
        // Resetting the expiry to -1 keeps a new value from carrying the previous value's expiry.
        m_expiry = -1L;
    }

    @Override
    public boolean validate(Callback listener) {
        boolean success = false;

        // Refreshing first picks up the source's current inventory; a null source keeps whatever
        // inventory was set before.
        updateStore(m_source);
        if ((m_source != null) || (m_inventory != null)) {
            success = m_inventory.validate(this);

            if (! success) {
                License<String> license = (m_source == null ? null : m_source.getLicenseContent());
                if (license != null) {
                    success = license.validate(listener);
                }
            }

            // The listener is called whichever check decided the result, with the message the
            // inventory left in this entry.
            listener.onResult(this, m_message, null);
        }

        return success;
    }

    public final void updateStore(BillingEnvironment source) {
        if (source != null) {
            m_inventory = source.getState();
        }
    }
}
