/*
 * Wraps either a store product or a license entry as one list item, and the type field tells which
 * reference is set. The comparator sorts a mixed list so SKU items come before license items, with
 * SKUs ordered by position.
 */
package app.billing;

import java.util.Comparator;

/**
 * This class should handle either In App Purchases (SKU) or licenses
 * (Manually or from Google Play), identified thanks to its type {@link ItemType}.
 *
 */
public class LicenseItem {

    public enum ItemType {
        INVALID,
        SKU,
        MOAS
    }

    public ItemType    type;
    public SkuItem     sku;
    public LicenseInfo license;

    public LicenseItem(LicenseInfo license) {
        this.type    = ItemType.MOAS;
        this.sku     = null;
        this.license = license;
    }

    public LicenseItem(SkuItem sku) {
        this.type    = ItemType.SKU;
        this.sku     = sku;
        this.license = null;
    }

    /*
     * Inner classes
     */
    public static class LicenseItemComparator implements Comparator<LicenseItem> {

        @Override
        public int compare(LicenseItem first, LicenseItem second) {
            int result = 0;

            if (first.type != second.type) {
                // Items of different types sort by enum order INVALID, SKU, MOAS, so an SKU item
                // compared with a MOAS item gives -1.
                result = (first.type.ordinal() < second.type.ordinal() ? -1 : 1);
            } else {
                switch (first.type) {
                    case INVALID:
                        break;

                    case SKU:
                        result = (new SkuItem.SkuItemComparator()).compare(first.sku, second.sku);
                        break;

                    // Two MOAS items, like two INVALID ones, compare as equal.
                    case MOAS:
                        break;
                }
            }

            return result;
        }
    }
}
