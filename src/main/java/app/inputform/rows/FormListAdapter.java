/*
 * Builds the rows of the forms screen from three form collections of InputFormManager. Custom
 * forms come first under a header, followed by an add-form action row. Uploaded and standard forms
 * follow, each under its own header only when that collection is non-empty. The view type of each
 * row (0 form, 1 action, 2 header) drives clickability, view reuse, and the edit and add actions,
 * which go to the ItemActionListener. removeFormItem and insertUploadedForm keep the collections
 * and rows in step by computing row positions from this fixed layout.
 */
package app.inputform.rows;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.forms.model.AssetForm;
import app.forms.model.Form;
import app.forms.model.HtmlForm;
import app.forms.model.InputFormManager;
import app.forms.model.JsonForm;

import com.milerio.android.bluescanner.full.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FormListAdapter extends ArrayAdapter<ListItem>
{
	// state fields
	
	public InputFormManager.DefaultFormList standardForms;
	public InputFormManager.UploadedFormList uploadedForms;
	public InputFormManager.CustomFormList customForms;
	
	public ItemActionListener clickListener;

	public FormListAdapter(Context context, ItemActionListener clickListener)
	{
		super(context, 0);
		
		final InputFormManager manager = InputFormManager.getInstance();
		
		// initialize the data set: form classes
		
		this.standardForms = manager.getDefaultForms();
		// The uploaded and custom lists are created here and reloaded, while the default list is
		// taken from the manager as is.
		this.uploadedForms = manager.new UploadedFormList();
		this.uploadedForms.reload();
		this.customForms = manager.new CustomFormList();
		this.customForms.reload();

		// - list rows
		
		addAll(this.getViewType());
		this.clickListener = clickListener;
	}

	/**
	 * Builds the full row list. For two custom forms, no uploaded forms and one standard form it
	 * yields: header, form 1, form 2, add row, header, form 1.
	 */
	public final List<ListItem> getViewType()
	{
		List<ListItem> list = new ArrayList<>();

		// row: custom header
		
		List<JsonForm> forms = this.customForms.forms;
		
		list.add(new HeaderItem(this.getContext().getString(R.string.activity_inputforms__list_category_custom)));
		
		for (int i = 0; i < forms.size(); i++)
		{
			list.add(new FormItem(forms.get(i), i + 1));
		}

		// rows: action row for adding custom form

		list.add(new ActionRowAdapter(ActionRowAdapter.ActionType.ADD_FORM));
		
		// row: uploaded header

		List<HtmlForm> forms2 = this.uploadedForms.forms;
		if (!forms2.isEmpty())
		{
			list.add(new HeaderItem(this.getContext().getString(R.string.activity_inputforms__list_category_uploaded)));
			
			for (int i = 0; i < forms2.size(); i++)
			{
				list.add(new FormItem(forms2.get(i), i + 1));
			}
		}

		// row: standard header
		
		List<AssetForm> forms3 = this.standardForms.forms;
		if (!forms3.isEmpty())
		{
			list.add(new HeaderItem(this.getContext().getString(R.string.activity_inputforms__list_category_standard)));
	
			for (int i = 0; i < forms3.size(); i++)
			{
				list.add(new FormItem(forms3.get(i), i + 1));
			}
		}
		
		return list;
	}

	/**
	 * Removes the form at the given list position, if it is a custom or uploaded form.
	 * @param position position in the list
	 * @return true if the form was removed
	 */
	public boolean removeFormItem(int position)
	{
		boolean result = false;
		
		ListItem item = this.getItem(position);
		if (item.getViewType() == 0)
		{
			FormItem item2 = (FormItem) item;
			
			boolean removeHeader = false;
			
			final int type = item2.form.getType().ordinal();
			switch (type)
			{
				// custom:
				
				case 2:
					// Custom forms start right after the first header, so row 1 is custom form 0.
					result = this.customForms.removeForm(position - 1);
					break;

				// uploaded:
					
				case 1:
					// Uploaded forms follow the custom header, the custom forms, the add row and
					// the uploaded header, so with 2 custom forms, row 5 is uploaded form 0.
					int position2 = position - this.customForms.getCount() - 3;
					// Checked before removal: if this was the only uploaded form, its header must
					// go too.
					removeHeader = this.uploadedForms.getCount() == 1;
					result = this.uploadedForms.removeForm(position2);
					break;

				// other:
				
				default:
					result = false;
			}
			if (result)
			{
				this.remove(item);

				// numbers are rearranged
				
				int k = 0;
				// Numbers restart at 1 after each non-form row, so each section is counted
				// separately.
				for (int i = 0; i < this.getCount(); i++)
				{
					if (this.getItemViewType(i) == 0)
					{
						FormItem formItem = (FormItem) this.getItem(i);
						formItem.number = ++k;
					}
					else
					{
						k = 0;
					}
				}
				
				if (removeHeader)
				{
					// After the form is removed, the row just above its old position is the header
					// of the now-empty section.
					ListItem headerItem = this.getItem(position - 1);
					this.remove(headerItem);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return this.getItem(position).getViewType();
	}

	@Override
	public int getViewTypeCount()
	{
		// Must cover the view types 0, 1 and 2 that getItemViewType returns.
		return 3;
	}

	public interface ItemActionListener {
		void onItemAction(int position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ListItem item = this.getItem(position);
		View view = convertView;
		if (view == null)
		{
			// A recycled view comes from a row of the same view type, because getItemViewType is
			// overridden.
			view = item.createView(getContext(), position, parent);
		}
		else
		{
			item.refreshView(getContext(), position, view);
		}

		// action: edit icon
		if (getItem(position).getViewType() == 0) {
			final FormItem.FormViewHolder formViewHolder = (FormItem.FormViewHolder) view.getTag();
			// The listener is set on every call because a reused view may last have belonged to
			// another position.
			formViewHolder.editView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.onItemAction((int) position);
				}
			});
		}

		// action: add form
		if (getItem(position).getViewType() == 1) {
			final ActionRowAdapter.ActionViewHolder viewHolder = (ActionRowAdapter.ActionViewHolder) view.getTag();
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.onItemAction((int) position);
				}
			});
		}

		item.bindView(getContext(), view);
		return view;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Only form rows are clickable; headers and the add row are not.
		return this.getItem(position).getViewType() == 0;
	}

	public Form getFormAt(int position)
	{
		Form result = null;
		
		// Out-of-range positions and non-form rows give null.
		if (position >= 0 && position < this.getCount())
		{
			ListItem listItem = this.getItem(position);
			
			if (listItem instanceof FormItem)
			{
				FormItem formItem = (FormItem) listItem;
				
				result = formItem.form;
			}
		}
		
		return result;
	}

	public int indexOfForm(Form form)
	{
		int result = -1;
		
		if (form != null)
		{
			// Scanning stops at the first matching row.
			for (int i = 0; i < this.getCount() && result == -1; i++)
			{
				Form form2 = this.getFormAt(i);
				if (form.equals(form2))
				{
					result = i;
				}
			}
		}
		
		return result;
	}

	public int indexOfFile(File file)
	{
		int result = -1;
		if (file != null)
		{
			for (int i = 0; i < this.getCount()
					&& result == -1 
					; i++)
			{
				ListItem row2 = this.getItem(i);
				if (row2.getViewType() == 0)
				{
					FormItem row = (FormItem) row2;
					
					File file2 = row.form.getFile();
					if (file.equals(file2))
					{
						result = i;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Adds the given HTML form to the list, as a new uploaded form.
	 * @param htmlForm HTML form
	 * @return index of the item in the list; -1 if the form was not added
	 */
	public int insertUploadedForm(HtmlForm htmlForm)
	{
		int result = -1;
		
		int k0 = this.uploadedForms.getCount();
		// Nothing is added when addExisting refuses the form.
		if (this.uploadedForms.addExisting(htmlForm))
		{
			FormItem item = new FormItem(htmlForm, k0 + 1);
			// Row index of the uploaded header, which comes after the first header, the custom
			// forms and the add row.
			int index = (1 + this.customForms.getCount() + 1);
			
			if (this.uploadedForms.getCount() == 1) // added first item => has no header yet => add it
			{
				this.insert(new HeaderItem(getContext().getString(R.string.activity_inputforms__list_category_uploaded)), index);
			}

			// The new form goes after the header and the k0 existing uploaded rows. With 2 custom
			// forms and 1 uploaded form, index is 4 and the new form lands at row 6.
			result = index + k0 + 1;
			this.insert(item, result);
		}
		
		return result;
	}
}
