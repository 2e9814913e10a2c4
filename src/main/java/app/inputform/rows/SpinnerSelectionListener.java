/*
 * Saves a spinner's selection into the form control as the row property's value. The spinner items
 * are SpinnerItem objects whose value field holds the value to store, and its type must match the
 * property's value type, so a String property expects a String and an Integer property an Integer;
 * a mismatch throws ClassCastException.
 */
package app.inputform.rows;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import app.forms.model.FormControl;

public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

        public final PropertyRows.PropertyRowHolder rowHolder;
        public final FormControl editor;
        public final Context context;

        public SpinnerSelectionListener(PropertyRows.PropertyRowHolder rowHolder, FormControl editor, Context context) {
            this.rowHolder = rowHolder;
            this.editor = editor;
            this.context = context;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (this.rowHolder.property.valueType) {
                case String:
                {
                    // The selected item is read from the parent instead of the position argument,
                    // so the adapter's item order decides the value.
                    SpinnerItem selectedItem = (SpinnerItem) parent.getSelectedItem();
                    this.editor.setPropertyStrValue(this.context, this.rowHolder.property, (String) selectedItem.value);
                    break;
                }
                case Integer:
                {
                    SpinnerItem selectedItem = (SpinnerItem) parent.getSelectedItem();
                    this.editor.setPropertyIntValue(this.rowHolder.property, (Integer) selectedItem.value);
                    break;
                }
                // Spinners for other value types change nothing.
                default:
                    break;
            }
        }

        /**
         * Losing the selection leaves the stored value unchanged.
         */
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
