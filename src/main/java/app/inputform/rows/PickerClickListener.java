/*
 * Opens a list dialog of a property's predefined choices and writes the picked value into the
 * row's text field. Titles and values come from two parallel string-array resources named by the
 * property's choices, so a tap at index which shows titles[which] but stores values[which].
 */
package app.inputform.rows;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public class PickerClickListener implements View.OnClickListener {

        public final PropertyRows.PropertyRowHolder rowHolder;
        public final Context context;

        public PickerClickListener(PropertyRows.PropertyRowHolder rowHolder, Context context) {
            this.rowHolder = rowHolder;
            this.context = context;
        }

        public void onClick(View view) {
            final String[] values;
            String[] titles = this.context.getResources().getStringArray(this.rowHolder.property.choices.entriesRes);
            values = this.context.getResources().getStringArray(this.rowHolder.property.choices.entryValuesRes);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setItems(titles, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((EditText) rowHolder.valueView).setText(values[which]);
                }
            });
            builder.show();
        }
    }
