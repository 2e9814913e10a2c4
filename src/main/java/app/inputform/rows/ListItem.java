/*
 * Contract for forms-list rows: report a view type, create a tagged view, bind data to it and
 * refresh a reused view.
 */
package app.inputform.rows;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ListItem
{
	int getViewType();
	View createView(Context context, int position, ViewGroup parent);
	void bindView(Context context, View view);
	void refreshView(Context context, int position, View view);
}
