/*
 * Row holders and input helpers for editing the properties of one form field in a draggable list.
 * A DragListHolder owns a FieldItemHolder, which owns one PropertyRowHolder per property and links
 * each row back to itself. bindItem fills every row from a FormControl and shows only the
 * properties that control has. Edits flow back through listeners: PropertyTextWatcher writes text
 * into the control, the input filters reject keystrokes that would not parse, and switch rows
 * enable or disable dependent rows. unbindRows removes these listeners so a recycled view stops
 * writing into the previous control.
 */
package app.inputform.rows;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.milerio.android.bluescanner.full.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.lang.ref.WeakReference;

import app.forms.model.ContentType;
import app.forms.model.FormControl;

public class PropertyRows {
    /**
     * Accepts an edit only if the whole resulting text parses as an int, with a lone minus sign
     * allowed while a negative number is being typed.
     */
    public static class IntegerInputFilter implements InputFilter {

        /**
         * Null means no lower bound; only the sign of this value is used, to decide whether a lone
         * '-' may be typed.
         */
        public Integer minValue;

        /**
         * Bounds arrive as Objects and are cast, so a bound that is not an Integer throws
         * ClassCastException.
         */
        public IntegerInputFilter(Object minValue, Object maxValue) {
            this.minValue = (minValue != null) ? (Integer) minValue : null;
            if (maxValue != null) {
                Integer maxValue1 = (Integer) maxValue;
            }
        }

        /**
         * Builds the text as it would look after the edit: the kept prefix, the inserted source,
         * then the kept suffix. Returning null accepts the edit and returning an empty string
         * drops the insertion; for example, typing 'a' after '12' gives '12a', which fails to
         * parse and is dropped.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String newValue = dest.subSequence(0, dstart).toString()
                + source
                + dest.subSequence(dend, dest.length());

            // A lone '-' does not parse yet, so it is let through when negatives are possible (no
            // minimum, or a negative one); with a minimum of 0 it is rejected.
            if ((this.minValue == null || this.minValue.intValue() < 0) && "-".equals(newValue)) {
                return null;
            }

            // Parsing also rejects values outside int range, such as '3000000000'. Deleting all
            // text gives an empty result that fails to parse, but the returned "" equals the empty
            // replacement, so the deletion still goes through.
            try {
                Integer.parseInt(newValue);
                return null;
            }
            catch (NumberFormatException nfe) {
                return "";
            }
        }

    }

    /**
     * Same rule as the integer filter but checked with Double.parseDouble, so '1.' parses as 1.0
     * and is kept, while a lone '.' fails and is dropped.
     */
    public static class DecimalInputFilter implements InputFilter {

        /**
         * Null means no lower bound; only its sign matters, for the lone '-' case below.
         */
        public Double minValue;

        public DecimalInputFilter(Object minValue, Object maxValue) {
            this.minValue = (minValue != null) ? (Double) minValue : null;
            if (maxValue != null) {
                Double maxValue1 = (Double) maxValue;
            }
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String newValue = dest.subSequence(0, dstart).toString()
                + source
                + dest.subSequence(dend, dest.length());

            // A lone '-' is allowed only when there is no minimum or the minimum is negative.
            if ((minValue == null || this.minValue < 0) && "-".equals(newValue)) {
                return null;
            }

            try {
                Double.parseDouble(newValue);
                return null;
            }
            catch (NumberFormatException nfe) {
                return "";
            }
        }

    }

    /**
     * Views of one property row: a label, a value view whose class (EditText, Spinner or Switch)
     * decides how it is bound, and an optional picker button. itemHolder is filled in by the
     * FieldItemHolder constructor, not here.
     */
    public static class PropertyRowHolder {
        public PropertyType property;
        public FieldItemHolder itemHolder;
        public TextView labelView;
        public View valueView;
        public Button pickerButton;

        public PropertyRowHolder(View view, PropertyType property) {
            this.property = property;
            this.labelView = view.findViewById(R.id.inputform_field_property__label);
            this.valueView = view.findViewById(R.id.inputform_field_property__value);
            this.pickerButton = view.findViewById(R.id.inputform_field_property__picker);
        }

        /**
         * Reconfigures an EditText for the property's format. Both the filters and the key
         * listener are replaced on every call, so nothing from a previous binding survives on a
         * reused view. A null info, as unbindRows passes, resets the field to plain text input.
         */
        public final void applyInputType(EditText editText, PropertyInfo info) {
            PropertyInfo.InputFilter2 format = (info != null) ? info.format : null;
            if (format == null) {
                format = PropertyInfo.InputFilter2.None;
            }
            switch (format) {
                case CapChars:
                    editText.setFilters(new InputFilter[0]);
                    editText.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.CHARACTERS));
                    break;
                // info is non-null in this case, because a null info maps to None above; signed
                // decimal keys plus the decimal filter keep the text a parseable number.
                case Decimal:
                    editText.setFilters(new InputFilter[] {
                            new DecimalInputFilter(info.minValue, info.maxValue) });
                    editText.setKeyListener(DigitsKeyListener.getInstance(true, true));
                    break;
                // Signed digits without a decimal point, checked by the integer filter.
                case Integer:
                    editText.setFilters(new InputFilter[] {
                            new IntegerInputFilter(info.minValue, info.maxValue) });
                    editText.setKeyListener(DigitsKeyListener.getInstance(true, false));
                    break;
                default:
                    editText.setFilters(new InputFilter[0]);
                    editText.setKeyListener(TextKeyListener.getInstance());
                    break;
            }
        }

        /**
         * Only the first row's value view gets the listener, so the range check runs when that
         * field loses focus; RangeFocusListener works out from the two properties which field
         * holds the minimum.
         */
        public static void attachRangeListener(PropertyRowHolder minRow, PropertyRowHolder maxRow) {
            minRow.valueView.setOnFocusChangeListener(new RangeFocusListener(minRow, maxRow));
        }

        /**
         * Removes whatever focus listener the row's value view has, not only a range listener.
         */
        public static void detachRangeListener(PropertyRowHolder rowHolder) {
            rowHolder.valueView.setOnFocusChangeListener(null);
        }

        /**
         * Parses both fields and, when min is greater than max, clears one side; for example, min
         * 10 and max 5 with clearMin false empties the max field. If either field is empty or not
         * a number, parsing throws and both fields stay unchanged.
         */
        public final void clampRange(EditText minText, EditText maxText, boolean clearMin) {
            try {
                double min = Double.parseDouble(minText.getText().toString());
                double max = Double.parseDouble(maxText.getText().toString());
                if (min > max) {
                    if (clearMin) {
                        minText.setText(null);
                    } else {
                        maxText.setText(null);
                    }
                }
            }
            catch (NumberFormatException e) {
                // ignore invalid input
            }
        }
    }

    /**
     * Header views of one field item plus its property rows. The constructor sets each row's
     * itemHolder, which lets a row's listeners reach sibling rows.
     */
    public static class FieldItemHolder {
        public ImageView typeIcon;
        public TextView typeLabel;
        public ImageView deleteIcon;
        public PropertyRowHolder[] rows;

        public FieldItemHolder(View view, PropertyRowHolder[] rows) {
            this.typeIcon = view.findViewById(R.id.activity_inputform_editor__list_item_ivType);
            this.typeLabel = view.findViewById(R.id.activity_inputform_editor__list_item_tvType);
            this.deleteIcon = view.findViewById(R.id.activity_inputform_editor__list_item_ivDelete);
            this.rows = rows;
            for (PropertyRowHolder propertyRow : this.rows) {
                propertyRow.itemHolder = this;
            }
        }

        /**
         * Static form of applyDependentEnabled for callers that hold only the item holder.
         */
        public static void setDependentsEnabled(FieldItemHolder itemHolder, FormControl editor, PropertyType changedProperty, boolean enabled) {
            itemHolder.applyDependentEnabled(editor, changedProperty, enabled);
        }

        /**
         * Fills the header from the control's content type, then every row in order. The value
         * view's class and the property's value type together choose how the stored value is
         * shown.
         */
        public final void bindItem(Context context, FormControl editor) {
            ContentType contentType = editor.getContentType();
            if (typeIcon != null) {
                this.typeIcon.setImageResource(contentType.getImageResource());
            }
            if (typeLabel != null) {
                this.typeLabel.setText(contentType.getLocalizedName(context).toUpperCase()); // ALL CAPS
            }
            for (PropertyRowHolder propertyRow : this.rows) {
                boolean hasProperty = editor.hasProperty(propertyRow.property);
                if (propertyRow.labelView != null) {
                    propertyRow.labelView.setVisibility(hasProperty ? View.VISIBLE : View.GONE);
                }
                if (propertyRow.valueView != null) {
                    propertyRow.valueView.setVisibility(hasProperty ? View.VISIBLE : View.GONE);
                }
                if (propertyRow.pickerButton != null) {
                    propertyRow.pickerButton.setVisibility(hasProperty ? View.VISIBLE : View.GONE);
                }
                // A row whose property the control lacks has its label, value and picker hidden,
                // and is skipped without being bound.
                if (!hasProperty) {
                    continue;
                }
                // A visible row must have a label view, since it is used here without a null
                // check.
                propertyRow.labelView.setText(editor.getPropertyLabelText(propertyRow.property));
                // EditText rows show the value as text, using the getter that matches the value
                // type; other value types leave the text as it was.
                if (propertyRow.valueView instanceof EditText) {
                    switch (propertyRow.property.valueType) {
                    case String:
                        ((EditText) propertyRow.valueView).setText(
                                editor.getPropertyStrValue_notNull(context, propertyRow.property));
                        break;
                    case Integer:
                        ((EditText) propertyRow.valueView).setText(
                                editor.getPropertyIntValue_asString(propertyRow.property));
                        break;
                    case Double:
                        ((EditText) propertyRow.valueView).setText(
                                editor.getPropertyDblValue_asString(propertyRow.property));
                        break;
                    default:
                        break;
                    }
                }
                else if (propertyRow.valueView instanceof Spinner) {
                    // Spinner rows get a fresh adapter built from the property's parallel title
                    // and value resources plus an optional custom entry, then select the index
                    // getSpinnerIndex finds for the current value.
                    switch (propertyRow.property.valueType) {
                    case String:
                    {
                        String currentValue = editor.getPropertyStrValue_notNull(context, propertyRow.property);
                        String[] titles = context.getResources().getStringArray(propertyRow.property.getEntriesRes());
                        String[] values = context.getResources().getStringArray(propertyRow.property.getEntryValuesRes());
                        ((Spinner) propertyRow.valueView).setAdapter(
                                FormControl.createSpinnerAdapter(context, titles, values, currentValue, propertyRow.property.getCustomEntryRes()));
                        ((Spinner) propertyRow.valueView).setSelection(
                                FormControl.getSpinnerIndex(values, currentValue));
                        break;
                    }
                    case Integer:
                    {
                        Integer currentValue = editor.getPropertyIntValue(propertyRow.property);
                        String[] titles = context.getResources().getStringArray(propertyRow.property.getEntriesRes());
                        // Integer choices come from an int-array resource and are boxed so they
                        // can be compared with the boxed current value.
                        int[] valuesRaw = context.getResources().getIntArray(propertyRow.property.getEntryValuesRes());
                        Integer[] values = new Integer[valuesRaw.length];
                        for (int i = 0; i < valuesRaw.length; i++) {
                            values[i] = Integer.valueOf(valuesRaw[i]);
                        }
                        ((Spinner) propertyRow.valueView).setAdapter(
                                FormControl.createSpinnerAdapter(context, titles, values, currentValue, propertyRow.property.getCustomEntryRes()));
                        ((Spinner) propertyRow.valueView).setSelection(
                                FormControl.getSpinnerIndex(values, currentValue));
                        break;
                    }
                    default:
                        break;
                    }
                }
                else if (propertyRow.valueView instanceof Switch) {
                    // Switch rows handle only Boolean properties; after the state is set,
                    // dependent rows are enabled to match it, the same step CheckedChangeListener
                    // takes when the switch is toggled later.
                    if (propertyRow.property.valueType == PropertyType.ValueType.Boolean) {
                        boolean currentValue = editor.getPropertyBooleanValue_notNull(propertyRow.property);
                        ((Switch)propertyRow.valueView).setChecked(currentValue);
                        setDependentsEnabled(propertyRow.itemHolder, editor, propertyRow.property, currentValue);
                    }
                }
            }
        }

        /**
         * Enables or disables the rows of every property the control lists as depending on
         * changedProperty. A null list does nothing.
         */
        public final void applyDependentEnabled(FormControl editor, PropertyType changedProperty, boolean enabled) {
            PropertyType[] dependents = editor.getDependentProperties(changedProperty);
            if (dependents != null) {
                for (PropertyType dependent : dependents) {
                    PropertyRowHolder rowHolder = null;
                    // Linear search that stops at the first row whose property matches; a
                    // dependent with no row in this item is skipped.
                    for (int i = 0; i < this.rows.length && rowHolder == null; i++) {
                        if (this.rows[i].property == dependent) {
                            rowHolder = this.rows[i];
                        }
                    }
                    if (rowHolder != null) {
                        if (rowHolder.labelView != null) {
                            rowHolder.labelView.setEnabled(enabled);
                        }
                        if (rowHolder.valueView != null) {
                            rowHolder.valueView.setEnabled(enabled);
                        }
                        if (rowHolder.pickerButton != null) {
                            rowHolder.pickerButton.setEnabled(enabled);
                        }
                    }
                }
            }
        }
    }

    /**
     * ViewHolder for the draggable field list; the drag handle view id goes to the base class, and
     * the field views and property rows are wrapped in a FieldItemHolder.
     */
    public static class DragListHolder extends DragItemAdapter.ViewHolder {

        public FieldItemHolder itemHolder;
        /**
         * Held weakly so this holder does not keep the listener alive; once the reference is
         * cleared, clicks do nothing.
         */
        public WeakReference<ListActionTarget> listener;

        public DragListHolder(View view, PropertyRowHolder[] propertyRows, ListActionTarget listener) {
            super(view, R.id.activity_inputform_editor__list_item_ivDragHandle, false);
            this.itemHolder = new FieldItemHolder(view, propertyRows);
            this.listener = new WeakReference<ListActionTarget>(listener);
        }

        /**
         * Detaches the listeners of every row so that a recycled view stops writing into its
         * previous control. For EditText rows the TextWatcher is read from the value view's tag,
         * and the tag and input type are reset only when a watcher was found.
         */
        public void unbindRows() {
            PropertyRowHolder minValueRow = null;
            PropertyRowHolder maxValueRow = null;
            for (PropertyRowHolder row : this.itemHolder.rows) {
                if (row.valueView instanceof EditText) {
                    TextWatcher tw = (TextWatcher) row.valueView.getTag();
                    if (tw != null) {
                        ((EditText) row.valueView).removeTextChangedListener(tw);
                        row.valueView.setTag(null);
                        row.applyInputType((EditText) row.valueView, null);
                    }
                }
                else if (row.valueView instanceof Spinner) {
                    ((Spinner) row.valueView).setOnItemSelectedListener(null);
                }
                else if (row.valueView instanceof Switch) {
                    ((Switch) row.valueView).setOnCheckedChangeListener(null);
                }
                if (row.pickerButton != null) {
                    row.pickerButton.setOnClickListener(null);
                }
                // Remembers the min and max decimal rows while looping, for the range cleanup
                // after it.
                if (row.property == PropertyType.DBL_MIN_VALUE) {
                    minValueRow = row;
                }
                else if (row.property == PropertyType.DBL_MAX_VALUE) {
                    maxValueRow = row;
                }
            }
            // Focus listeners are cleared only when both the DBL_MIN_VALUE and DBL_MAX_VALUE rows
            // are present in this item.
            if (minValueRow != null && maxValueRow != null) {
                PropertyRowHolder.detachRangeListener(minValueRow);
                PropertyRowHolder.detachRangeListener(maxValueRow);
            }
        }

        /**
         * Reacts only to the delete icon, compared by view id. The position is read at click time,
         * so it reflects moves made by dragging; during a layout change it can be -1, and it is
         * passed on as is.
         */
        @Override
        public void onItemClicked(View view) {
            if (view.getId() == this.itemHolder.deleteIcon.getId() &&
                    this.listener.get() != null) {
                ListActionTarget listener = this.listener.get();
                final int position = this.getAdapterPosition();
                listener.onDeleteItem(position);
            }
        }
    }

    /**
     * Writes an EditText's text into the control after each change, converting it by the
     * property's value type.
     */
    public static class PropertyTextWatcher implements TextWatcher {

        public Context context;
        public FormControl editor;
        public PropertyType property;

        public PropertyTextWatcher(Context context, FormControl editor, PropertyType property) {
            this.context = context;
            this.editor = editor;
            this.property = property;
        }

        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            // ignore
        }

        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // ignore
        }

        /**
         * Unparseable input is stored as null rather than being ignored, so clearing a field
         * clears the stored value.
         */
        public void afterTextChanged(Editable editable) {
            switch (this.property.valueType) {
            case String:
            {
                String newValue = null;
                // Titles are trimmed and inner whitespace runs collapsed; for example, '  My
                // form ' is stored as 'My form'.
                if (this.property == PropertyType.STR_TITLE) {
                    newValue = editable.toString().trim().replaceAll("\\s+", " "); // all whitespace to single-space
                } else {
                    newValue = editable.toString();
                    PropertyInfo info = this.editor.getPropertyInfo(this.property);
                    PropertyInfo.InputFilter2 format = (info != null) ? info.format : null;
                    // For String properties with a numeric format, text that does not parse is
                    // stored as null, while parseable text is stored as typed, without trimming.
                    if (format != null) {
                        switch (format) {
                        case Integer:
                            try {
                                Integer.parseInt(editable.toString().trim());
                            } catch (NumberFormatException e) {
                                newValue = null;
                            }
                            break;
                        case Decimal:
                            try {
                                Double.parseDouble(editable.toString().trim());
                            } catch (NumberFormatException e) {
                                newValue = null;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                this.editor.setPropertyStrValue(this.context, this.property, newValue);
                break;
            }
            case Integer:
            {
                Integer newValue;
                try {
                    // Empty or non-numeric text gives null, which is stored as is.
                    newValue = Integer.parseInt(editable.toString().trim());
                } catch (NumberFormatException e) {
                    newValue = null;
                }
                this.editor.setPropertyIntValue(this.property, newValue);
                // If the control keeps a different value than the one parsed, for example 500
                // typed but 100 read back, the text is replaced with '100'. That replacement runs
                // this watcher again, and the text is reparsed.
                Integer storedValue = this.editor.getPropertyIntValue(this.property);
                if (newValue != null && !newValue.equals(storedValue)) {
                    editable.replace(0, editable.length(), String.valueOf(storedValue));
                }
                break;
            }
            case Double:
            {
                Double newValue;
                try {
                    newValue = Double.parseDouble(editable.toString().trim());
                } catch (NumberFormatException e) {
                    newValue = null;
                }
                this.editor.setPropertyDblValue(this.property, newValue);
                Double storedValue = this.editor.getPropertyDblValue(this.property);
                // The comparison uses Double.equals, so typing '5' parses to 5.0 and the text is
                // left as typed when the control keeps 5.0.
                if (newValue != null && !newValue.equals(storedValue)) {
                    editable.replace(0, editable.length(), String.valueOf(storedValue));
                }
                break;
            }
            default:
                break;
            }
        }
    }

    public FormControl editor;

    public PropertyRows(FormControl editor) {
        this.editor = editor;
    }
}
