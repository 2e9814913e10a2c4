package app.forms.model;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface FormEditor {
	public String getTitle();
	public void setTitle(String title);

	public List<FormControl> getFields();
	public void setFields(List<FormControl> fields);
	
	/** Update any path/state data members from the content, returning true if title changed */
	public boolean updateDataMembers_onEdit(Context context);
	public void share(Activity activity);
}
