package app.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.Comparator;

import org.json.JSONException;

/**
 * This class handles information for SKU products coming from Google Play In App Purchases.
 * It inherits from {@link SkuDetails} but adds extra-information values,
 * such as position in the rendered list and type of item (e.g. In App or Subscription).
 */
public class SkuItem extends SkuDetails {

    public enum SkuType {
        INAPP,
        SUBSCRIPTION,
        INVALID
    }

    public int position;
    public boolean flagged;
    public SkuType type;


    public SkuItem(SkuDetails details, int position) throws JSONException {
        // Built from the wrapped JSON of the details; the type is read separately from the parsed
        // object.
        super(details.getOriginalJson());

        this.position = position;
        this.flagged = false;

        // "inapp" and "subs" are the only recognized types; a missing or other value gives
        // INVALID.
        String strType = details.json.optString("type");
        switch (strType) {
            case "inapp":
                this.type = SkuItem.SkuType.INAPP;
                break;
            case "subs":
                this.type = SkuItem.SkuType.SUBSCRIPTION;
                break;
            default:
                this.type = SkuItem.SkuType.INVALID;
                break;
        }
    }

    public int getPosition() {
        return this.position;
    }

    public SkuType getType() {
        return this.type;
    }

    public SkuItem copy() {
        SkuItem item;
        try {
            item = new SkuItem(this);
        } catch (JSONException je) {
            // A copy that fails to parse yields null, so callers must check the result.
            item = null;
        }

        return item;
    }

    public SkuItem(SkuItem other) throws JSONException {
        // Re-parses the source JSON, so position, flag and type are copied explicitly afterwards.
        super(other.getOriginalJson());

        this.position = other.position;
        this.flagged = other.flagged;
        this.type = other.type;
    }

    /*
     * Inner classes
     */
    public static class SkuItemComparator implements Comparator<SkuItem> {

        @Override
        public int compare(SkuItem first, SkuItem second) {
            // Orders by rendered list position, ascending.
            return Integer.compare(first.getPosition(), second.getPosition());
        }
    }
}
