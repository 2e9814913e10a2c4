/*
 * Click handler that asks the given editor activity to open its add-field dialog each time the
 * clicked view is tapped.
 */
package app.inputform.rows;

import android.view.View;

import com.milerio.android.bluescanner.inputform.activity.InputFormEditorActivity;

public class EditorClickListener implements View.OnClickListener
{
	public final InputFormEditorActivity activity;
	
	public EditorClickListener(InputFormEditorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		this.activity.openAddFieldDialog();
	}
}
