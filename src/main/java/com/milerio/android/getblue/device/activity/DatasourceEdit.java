/*
 * Base editor activity for a single data source entry. onCreate takes the input or output mode and
 * the initial entry from the launching intent. Subclasses render the entry through showEntry and
 * read it back through readEntry. save then persists it under the source name and returns it to
 * the caller. Subclasses set the button ids and the progress flag before onCreate runs, because
 * onCreate reads them there.
 */
package com.milerio.android.getblue.device.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.milerio.android.TApplication;
import com.milerio.android.getblue.device.DatasourceStorage;
import com.milerio.android.res.StringResources;
import com.milerio.getblue.android.service.Datasource;

public abstract class DatasourceEdit extends Activity {

	private DatasourceStorage dataStorage;
	private boolean inputMode;
	private int layoutId;

	/**
	 * These start at -1, and onCreate looks both views up by these ids.
	 */
	protected int saveButtonId;
	protected int cancelButtonId;
	protected boolean indeterminateProgress;

	private String sourceName;
	
	/**
	 * Constructor for editor
	 * @param layoutId layout identifier
	 * @param sourceName name of data source. This is used for preferences / persistent storage
	 */
	public DatasourceEdit(int layoutId, String sourceName) {
		this.layoutId = layoutId;
		saveButtonId = -1;
		cancelButtonId = -1;
		indeterminateProgress = false;
		this.sourceName = sourceName;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window feature has to be requested before setContentView, so the flag is checked
        // first.
        if (indeterminateProgress) {
        	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        setContentView(layoutId);
        
    	Bundle extra = getIntent().getExtras();

    	dataStorage = new DatasourceStorage(this);
    	
    	Datasource entry = null;
        // With no extras the editor opens in input mode, and showEntry receives null.
        if (extra == null) {
        	inputMode = true;
        } else {
        	inputMode = extra.getBoolean("input");
            entry = extra.getParcelable("to");
            // An entry passed under "to" wins. Otherwise the stored entry for this source name and
            // mode is loaded.
            if (entry == null) {
            	entry = dataStorage.load(sourceName, inputMode);
            }
        }
        showEntry(entry);
        
    	((Button) super.findViewById(saveButtonId)).setOnClickListener(new SaveClickListener(this));
    	((Button) super.findViewById(cancelButtonId)).setOnClickListener(new CancelClickListener(this));
   } 
   
   protected final void save() {
	   
       Datasource entry = readEntry();
       // A null entry from readEntry leaves the activity open and saves nothing.
       if (entry != null) {
	       
	    	if (dataStorage.save(sourceName, inputMode, entry)) {
				Intent data = new Intent();
				// The entry goes back under the same "to" key that onCreate reads, so the caller
				// can pass it into a later edit.
				data.putExtra("to", entry);
				setResult(RESULT_OK, data);
				finish();
	    	} else {
	    		// Dialog 12 maps to the save-failed message in onCreateDialog, and the activity
	    		// stays open.
	    		showDialog(12);
	    	}
       }

   }
   
    
   @Override
   protected Dialog onCreateDialog(int id) {
   	Dialog dialog = null;
   	TApplication app = (TApplication) super.getApplication();
   	switch(id) {
   	case 13:
			dialog = new AlertDialog.Builder(this).setTitle(app.getAppTitle()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(StringResources.editAlertMessage13).setCancelable(true).setPositiveButton(android.R.string.ok, null).create();
			break;
		case 12: 
			dialog = new AlertDialog.Builder(this).setTitle(app.getAppTitle()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(StringResources.saveFailedMessage).setCancelable(true).setPositiveButton(android.R.string.ok, null).create();
			break;
		case 11:
			dialog = new AlertDialog.Builder(this).setTitle(app.getAppTitle()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(StringResources.editAlertMessage11).setCancelable(true).setPositiveButton(android.R.string.ok, null).create();
			break;
	}
  		// Ids not handled in the switch fall through to the Activity default.
  		if (dialog == null) {
  			dialog = super.onCreateDialog(id);
  		}
  		
		return dialog;
   }

    
    /**
     * This may receive null when the editor was started without extras.
     */
    protected abstract void showEntry(Datasource entry);
    protected abstract Datasource readEntry();
 
}
