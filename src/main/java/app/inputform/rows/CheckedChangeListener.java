/*
 * Writes a switch's new checked state into the form control's boolean property. It then enables or
 * disables the rows that depend on that property, reaching them through the row's owning field
 * item holder.
 */
package app.inputform.rows;

import android.widget.CompoundButton;

import app.forms.model.FormControl;

public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        public final PropertyRows.PropertyRowHolder rowHolder;
        public final FormControl editor;

        public CheckedChangeListener(PropertyRows.PropertyRowHolder rowHolder, FormControl editor) {
            this.rowHolder = rowHolder;
            this.editor = editor;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            this.editor.setPropertyBooleanValue(this.rowHolder.property, isChecked);
            this.rowHolder.itemHolder.applyDependentEnabled(this.editor, this.rowHolder.property, isChecked);
        }
    }
