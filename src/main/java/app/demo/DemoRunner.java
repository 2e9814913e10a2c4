/*
 * Inventory whose validate checks an entry against a fresh copy of getSkuList, so the two-argument
 * check cannot alter that list.
 */
package app.demo;

import app.billing.LicenseEntry;
import app.billing.PurchaseInventory;

import java.util.ArrayList;

public class DemoRunner extends PurchaseInventory
{
    public DemoRunner()
    {

    }

    @Override
    public synchronized boolean validate(LicenseEntry entry)
    {
        return validate(entry, new ArrayList<String>(getSkuList()));
    }

}
