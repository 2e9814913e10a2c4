/*
 * Long-click handler on the forms list. For a form row whose form is editable or deletable, it
 * builds a menu from the allowed options and shows it in a dialog, and FormMenuClickListener
 * handles the choice.
 */
package app.inputform.rows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import app.forms.model.Form;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.inputform.activity.InputFormsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the edit/delete/share/export options for a form list item.
 */
public class FormItemLongClickListener implements AdapterView.OnItemLongClickListener
{
	public final InputFormsActivity formsActivity;
	
	public FormItemLongClickListener(InputFormsActivity formsActivity)
	{
		this.formsActivity = formsActivity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		boolean result = false;

		FormListAdapter adapter = this.formsActivity.formAdapter; 
		ListItem item = adapter.getItem(position);
		// Only form rows react; any other row leaves the result false.
		if (item.getViewType() == 0)
		{
			InputFormsActivity c = this.formsActivity;
			
			final Form form = c.formAdapter.getFormAt(position);
			
			// show menu only for editable or deletable forms
			
			final boolean editable = form.isEditable();
			final boolean deletable = form.isDeletable();
			if (deletable || editable)
			{
				// - supported menu options: check for above mentioned cases (may never be empty)
				
				List<CharSequence> options = new ArrayList<>();
				// Options are added in the order edit, delete, share, export. Share and export
				// need an editable form, and delete needs a deletable one.
				if (editable)
					options.add(c.getString(R.string.activity_inputforms__context_menu_edit));
				if (deletable)
					options.add(c.getString(R.string.activity_inputforms__context_menu_delete));
				if (editable)
					options.add(c.getString(R.string.activity_inputforms__context_menu_share));
				if (editable)
					options.add(c.getString(R.string.activity_inputforms__context_menu_export));
				
				// - menu popup:
				
				AlertDialog.Builder builder = new AlertDialog.Builder(c);
				CharSequence[] items = options.toArray(new CharSequence[0]);
				// The listener gets the editable flag and the position so it can map the chosen
				// index back to an action.
				DialogInterface.OnClickListener menuListener = new FormMenuClickListener(c, editable, position);
				builder.setItems(items, menuListener);
				builder.show();
				
				// Returning true marks the long click as consumed.
				result = true;
			}
		}
		
		return result;
	}
}
