/*
 * Item-click handler on the forms list that forwards the tapped position to the activity's
 * onFormChosen.
 */
package app.inputform.rows;

import android.view.View;
import android.widget.AdapterView;

import com.milerio.android.bluescanner.inputform.activity.InputFormsActivity;

/**
 * Opens a form when its list row is clicked.
 */
public class FormItemClickListener implements AdapterView.OnItemClickListener
{
	public final InputFormsActivity formsActivity;
	
	public FormItemClickListener(InputFormsActivity formsActivity)
	{
		this.formsActivity = formsActivity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final int position2 = position;

		FormListAdapter adapter = this.formsActivity.formAdapter; 
		ListItem item = adapter.getItem(position2);
		
		// Only form rows (view type 0) react; header and action rows are ignored.
		if (item.getViewType() == 0)
		{
			this.formsActivity.onFormChosen(position2);
		}
	}
}
