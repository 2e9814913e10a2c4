/*
 * Carries out the choice made in the form context menu for the form at the stored list position.
 */
package app.inputform.rows;

import android.content.DialogInterface;

import app.forms.model.Form;
import app.forms.model.FormEditor;

import com.milerio.android.bluescanner.inputform.activity.InputFormsActivity;

/**
 * Handles menu choice on form (edit, delete, share, export).
 */
public class FormMenuClickListener implements DialogInterface.OnClickListener
{
	public final InputFormsActivity activity;
	public final boolean editable;
	public final int position;
	
	public FormMenuClickListener(InputFormsActivity activity, boolean editable, int position)
	{			
		this.activity = activity;
		this.editable = editable;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (editable)
		{
			// Index 0 opens the editor through onItemAction, 1 requests deletion, 2 shares through
			// the form's editor and 3 exports HTML; other indices do nothing.
			switch (which)
			{
				case 0:		activity.onItemAction(position);
							return;
							
				case 1:		activity.requestDelete(position);
							return;
							
				case 2:		FormListAdapter adapter = activity.formAdapter;
							Form form = adapter.getFormAt(position);
							FormEditor editor = form.getEditor();
							editor.share(activity);
							return;
							
				case 3:		activity.exportHtml(position);
							return;
			}
		}
		else
		{
			// only 'delete' is offered
			activity.requestDelete(position);
		}
	}
}
