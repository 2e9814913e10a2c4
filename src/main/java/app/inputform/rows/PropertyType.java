/*
 * Lists the properties a form field can expose, each with the kind of value it holds and the
 * layout of its editor row. FieldListAdapter inflates layoutRes for each property row, and
 * PropertyInfo checks its value against valueType. Choice data comes in two forms: a
 * ChoiceResources pair, or separate entry, entry-value and custom-entry resource ids.
 */
package app.inputform.rows;

import com.milerio.android.bluescanner.full.R;

public enum PropertyType
{
	// string:
	STR_TITLE(ValueType.String, R.layout.inputform_field_property__edittext),
	STR_LABEL(ValueType.String, R.layout.inputform_field_property__edittext),
	STR_OPTIONS(ValueType.String, R.layout.inputform_field_property__edittext_multiline),
	/**
	 * Uses a picker layout and takes its choices from a ChoiceResources pair.
	 */
	STR_VALUESEPARATOR(ValueType.String, R.layout.inputform_field_property__edittext_picker, 
			new ChoiceResources(R.array.activity_inputform_editor__list_item_propValueSeparator_entries,
			R.array.activity_inputform_editor__list_item_propValueSeparator_entryValues)),
	STR_VALUE(ValueType.String, R.layout.inputform_field_property__edittext),

	// integer:
	INT_ROWS(ValueType.Integer, R.layout.inputform_field_property__edittext),
	/**
	 * Uses a spinner layout; its entries, entry values and custom-entry text are given as separate
	 * resource ids.
	 */
	INT_IMAGESIZE(ValueType.Integer, R.layout.inputform_field_property__spinner, 
			R.array.activity_inputform_editor__list_item_propImageSize_entries,
			R.array.activity_inputform_editor__list_item_propImageSize_entryValues,
			R.string.activity_inputform_editor__list_item_propImageSize_customEntry),

	// double:
	DBL_MIN_VALUE(ValueType.Double, R.layout.inputform_field_property__edittext),
	DBL_MAX_VALUE(ValueType.Double, R.layout.inputform_field_property__edittext),

	// boolean:
	FLAG_AUTOSTART(ValueType.Boolean, R.layout.inputform_field_property__switch),
	FLAG_HIDDEN(ValueType.Boolean, R.layout.inputform_field_property__switch),
	FLAG_INPUT_REQUIRED(ValueType.Boolean, R.layout.inputform_field_property__switch),
	FLAG_MULTISELECT(ValueType.Boolean, R.layout.inputform_field_property__switch),
	FLAG_REMEMBER_VALUE(ValueType.Boolean, R.layout.inputform_field_property__switch),
	FLAG_RESETTABLE(ValueType.Boolean, R.layout.inputform_field_property__switch),
	FLAG_SEND_AS_LINK(ValueType.Boolean, R.layout.inputform_field_property__switch),
	FLAG_UPDATE_ON_SEND(ValueType.Boolean, R.layout.inputform_field_property__switch),
	;

	/**
	 * PropertyInfo.setValues checks this against the kind of value passed in.
	 */
	public ValueType valueType;
	public int layoutRes;
	public int entriesRes;
	public int entryValuesRes;
	public int customEntryRes;
	public ChoiceResources choices;
	
	public int getEntriesRes()
	{
		return this.entriesRes;
	}

	public int getEntryValuesRes()
	{
		return this.entryValuesRes;
	}
	
	public int getCustomEntryRes()
	{
		return this.customEntryRes;
	}

	/**
	 * Constants without choice resources leave the ids at 0 and choices null.
	 */
	private PropertyType(ValueType valueType, int viewItemLayout)
	{
		this.valueType = valueType;
		this.layoutRes = viewItemLayout;
		this.entriesRes = 0;
		this.entryValuesRes = 0;
		this.customEntryRes = 0;
		this.choices = null;
	}

	private PropertyType(ValueType valueType, int viewItemLayout, ChoiceResources choices)
	{
		this.valueType = valueType;
		this.layoutRes = viewItemLayout;
		this.entriesRes = 0;
		this.entryValuesRes = 0;
		this.customEntryRes = 0;
		this.choices = choices;
	}

	/**
	 * Here choices stays null, and the three ids carry the choice data.
	 */
	private PropertyType(ValueType valueType, int viewItemLayout, int entriesRes, int entryValuesRes, int customEntryRes)
	{
		this.valueType = valueType;
		this.layoutRes = viewItemLayout;
		this.entriesRes = entriesRes;
		this.entryValuesRes = entryValuesRes;
		this.customEntryRes = customEntryRes;
		this.choices = null;
	}

	public enum ValueType
	{
		String,
		Integer,
		Double,
		Boolean,
	}
	
	public static class ChoiceResources
	{
		public int entriesRes;
		public int entryValuesRes;

		public ChoiceResources(int entriesRes, int entryValuesRes)
		{
			this.entriesRes = entriesRes;
			this.entryValuesRes = entryValuesRes;
		}
	}
}
