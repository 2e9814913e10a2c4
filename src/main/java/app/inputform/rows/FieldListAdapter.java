/*
 * Backs a draggable list of form-field editors, where each row pairs a unique long id with the
 * PropertyRows of one field. The constructor wraps the fields of the form's editor.
 * onCreateViewHolder builds a row layout with one property row per PropertyInfo of the field's
 * content type, and onBindViewHolder wires text, spinner, switch and picker listeners to that
 * field's editor. insertFieldItem adds rows later, and getFields reads the edited fields back in
 * the current list order. The constructor and insertFieldItem share the nextId counter, so ids
 * stay unique for the adapter's lifetime.
 */
package app.inputform.rows;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import app.forms.model.ContentType;
import app.forms.model.Form;
import app.forms.model.FormControl;
import app.forms.model.FormEditor;

import com.milerio.android.bluescanner.full.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class FieldListAdapter extends DragItemAdapter<Pair<Long, PropertyRows>, DragItemAdapter.ViewHolder>
{
	// state fields

	public Context context;
	/**
	 * Next row id to hand out. It starts at 0 and only grows, so a later insert never reuses the
	 * id of a removed row.
	 */
	public long nextId;
	/**
	 * Passed unchanged to every DragListHolder built in onCreateViewHolder.
	 */
	public ListActionTarget addButton;

	/**
	 * Initializes the adapter with the fields of the given form's editor.
	 * @param context context used to inflate the item views
	 * @param formDefinition form whose editor fields are listed
	 * @param target passed on to the item view holders
	 */
    public FieldListAdapter(Context context, Form formDefinition, ListActionTarget target)
    {
        this.context = context;
        this.nextId = 0;
        this.addButton = target;

        // create field items, generating their IDs in the adapter
        
        List<PropertyRows> fieldRowsList = new ArrayList<>();
        // A form without an editor yields an empty list rather than an error.
        FormEditor editor = formDefinition.getEditor();
        if (editor != null)
        {
        	for (FormControl field : editor.getFields())
        	{
    			fieldRowsList.add(new PropertyRows(field));
        	}
        }
        
        mItemList = new ArrayList<>();
        for (PropertyRows item : fieldRowsList)
        {
            // Ids follow field order: three fields get 0, 1 and 2, which leaves nextId at 3.
            mItemList.add(new Pair<>(nextId++, item));
        }
        notifyDataSetChanged();
    }

    public PropertyRows getFieldItem(int position)
    {
    	return mItemList.get(position).second;
    }
    
    @Override
    public int getItemViewType(int position)
    {
    	// The view type is the ordinal of the field's content type. Holders are therefore only
    	// reused between fields of the same content type, whose property rows match.
    	return mItemList.get(position).second.editor.getContentType().ordinal();
    }

    @Override
    public long getUniqueItemId(int position)
    {
        return mItemList.get(position).first;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
		Context context = this.context;
		ListActionTarget addButton = this.addButton;
		
    	LayoutInflater inflater = LayoutInflater.from(context);

    	final View field = inflater.inflate(R.layout.activity_inputform_editor__list_item_field, parent, false);

		// Turns the view type back into the content type that getItemViewType encoded.
		ContentType contentType = ContentType.values()[viewType];
    	
    	List<PropertyRows.PropertyRowHolder> rowHolderList = new ArrayList<>();
    	
    	LinearLayout propertiesLayout = field.findViewById(R.id.activity_inputform_editor__llProperties);
    	PropertyInfo[] propertyInfos = contentType.getPropertyInfos();
    	
    	// One row view per property of the content type, in the order of getPropertyInfos; the
    	// layout of each row comes from its PropertyType.
    	for (PropertyInfo pi : propertyInfos)
    	{
    		PropertyType pt = pi.getType();

    		LayoutInflater inflater2 = LayoutInflater.from(context);
    		final View propertyRow = inflater2.inflate(pt.layoutRes, null);
    		propertiesLayout.addView(propertyRow);
    		
    		PropertyRows.PropertyRowHolder rowHolder = new PropertyRows.PropertyRowHolder(propertyRow, pt);
    		rowHolderList.add(rowHolder);
    	}

    	PropertyRows.PropertyRowHolder[] rowHolders = rowHolderList.toArray(new PropertyRows.PropertyRowHolder[0]);
    	
    	ViewHolder viewHolder = new PropertyRows.DragListHolder(field, rowHolders, addButton);
    	return viewHolder;
    }

    // update API for lists
    
    public void insertFieldItem(int position, PropertyRows item)
    {
        // The id is taken before inserting, so the new row never shares an id with an existing
        // one.
        Pair<Long, PropertyRows> pair = new Pair<>(nextId++, item);
        this.addItem(position, pair);
    }

    @Override
    public void onBindViewHolder(DragItemAdapter.ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        Pair<Long, PropertyRows> item = this.mItemList.get(position);
        PropertyRows fieldRows = item.second;

        PropertyRows.DragListHolder dragHolder = (PropertyRows.DragListHolder) holder;
        // The holder may have shown another field before, so its rows are unbound before this
        // field's listeners are attached.
        dragHolder.unbindRows();
        {
			Context context = this.context;
        	dragHolder.itemHolder.bindItem(context, fieldRows.editor);
      
			for (PropertyRows.PropertyRowHolder rowHolder : dragHolder.itemHolder.rows)
			{
				// text changes:
				
				if (rowHolder.valueView instanceof EditText)
				{
					PropertyRows.PropertyTextWatcher watcher = new PropertyRows.PropertyTextWatcher(context, fieldRows.editor, rowHolder.property);
					// The watcher is also kept as the view's tag, so it can be reached from the
					// view later.
					rowHolder.valueView.setTag(watcher);
					final EditText editText = (EditText) rowHolder.valueView;
					editText.addTextChangedListener(watcher);
					
					final PropertyInfo pi = fieldRows.editor.getPropertyInfo(rowHolder.property);
					// Applies the input settings derived from this property's PropertyInfo in the
					// field's editor.
					rowHolder.applyInputType(editText, pi);
				}

				else if (rowHolder.valueView instanceof Spinner)
				{
					SpinnerSelectionListener listener = new SpinnerSelectionListener(rowHolder, fieldRows.editor, context);
					((Spinner)rowHolder.valueView).setOnItemSelectedListener(listener);
				}
				
				else if (rowHolder.valueView instanceof Switch)
				{
					Switch switchView = (Switch) rowHolder.valueView;
					switchView.setOnCheckedChangeListener(new CheckedChangeListener(rowHolder, fieldRows.editor));				}
				
				// picker button:

				if (rowHolder.pickerButton != null)
				{
					// Only rows whose layout provides a picker button get a picker listener.
					rowHolder.pickerButton.setOnClickListener(new PickerClickListener(rowHolder, context));
				}
			}

			// min/max values of numeric range are linked (either edit field may adjust the other):
			
			PropertyRows.PropertyRowHolder rowHolderMin = null;
			PropertyRows.PropertyRowHolder rowHolderMax = null;
			
			for (PropertyRows.PropertyRowHolder rowHolder : dragHolder.itemHolder.rows)
			{
				if (rowHolder.property == PropertyType.DBL_MIN_VALUE)
				{
					rowHolderMin = rowHolder;
				}
				else if (rowHolder.property == PropertyType.DBL_MAX_VALUE)
				{
					rowHolderMax = rowHolder;
				}
			}
			
			// Linking happens only when the content type has both a minimum and a maximum row;
			// each side gets a listener that points at the other.
			if (rowHolderMin != null && rowHolderMax != null)
			{
				PropertyRows.PropertyRowHolder.attachRangeListener(rowHolderMin, rowHolderMax);
				PropertyRows.PropertyRowHolder.attachRangeListener(rowHolderMax, rowHolderMin);
			}

			// item button
			
			dragHolder.itemHolder.deleteIcon.setOnClickListener(new ItemClickListener(dragHolder));
		}
    }

    @Override
    public void onViewRecycled(DragItemAdapter.ViewHolder holder)
    {
        super.onViewRecycled(holder);
        
        PropertyRows.DragListHolder dragHolder = (PropertyRows.DragListHolder) holder;
        // A recycled holder is unbound the same way as before a new bind.
        dragHolder.unbindRows();
    }
    
    /**
     * Collects the fields of the adapter, in list order.
     * @return field sequence
     */
    public List<FormControl> getFields()
    {
    	// Walks mItemList in order and collects each row's editor, so the result follows the order
    	// the list currently holds.
    	List<FormControl> fields = new ArrayList<>();
    	
    	for (int i = 0; i < this.mItemList.size(); i++)
    	{
    		PropertyRows item = this.getFieldItem(i);
    		fields.add(item.editor);
    	}
    	
    	return fields;
    }
}
