/*
 * When a range row's field loses focus, checks the min/max pair of decimal fields and blanks one
 * of them if min exceeds max. The two rows may be given in either order; the branch taken sets
 * which text is passed as min and which side gets cleared.
 */
package app.inputform.rows;

import android.view.View;
import android.widget.EditText;

public class RangeFocusListener implements View.OnFocusChangeListener {

        public final PropertyRows.PropertyRowHolder minRow;
        public final PropertyRows.PropertyRowHolder maxRow;

        public RangeFocusListener(PropertyRows.PropertyRowHolder minRow, PropertyRows.PropertyRowHolder maxRow) {
            this.minRow = minRow;
            this.maxRow = maxRow;
        }

        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                if (this.minRow.property == PropertyType.DBL_MIN_VALUE && this.maxRow.property == PropertyType.DBL_MAX_VALUE) {
                    // The min field was left: an invalid pair clears max; for example, min 10 and
                    // max 5 empties max.
                    this.minRow.clampRange((EditText) this.minRow.valueView, (EditText) this.maxRow.valueView, false);
                }
                else if (this.minRow.property == PropertyType.DBL_MAX_VALUE && this.maxRow.property == PropertyType.DBL_MIN_VALUE) {
                    // The max field was left: the arguments are swapped so the min text is still
                    // passed first, and clearMin true empties the min field instead.
                    this.minRow.clampRange((EditText) this.maxRow.valueView, (EditText) this.minRow.valueView, true);
                }
            }
        }
    }
