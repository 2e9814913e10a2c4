/*
 * Lets the user edit the active input form. onResume loads the form from the AppConfig singleton
 * and fills the title box and a draggable field list through FieldListAdapter. buildCurrentForm
 * copies that form and writes the UI title and fields into the copy. saveForm writes the copy to
 * its file, renames the file and updates the config entry when the title changed, then keeps the
 * copy as the current form. Saving runs on every pause, or on back press, after which skipSave
 * stops the following pause from saving again; fields are added through a type-choice dialog and
 * removed through a confirmation dialog.
 */
package com.milerio.android.bluescanner.inputform.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.config.AppConfig;
import app.forms.model.ContentType;
import app.forms.model.Form;
import app.forms.model.FormControl;
import app.forms.model.FormException;
import app.inputform.rows.EditorClickListener;
import app.inputform.rows.FieldListAdapter;
import app.inputform.rows.ListActionTarget;
import app.inputform.rows.PropertyRows;

import com.milerio.android.bluescanner.full.R;
import com.woxthebox.draglistview.DragListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class InputFormEditorActivity extends Activity {

    // Feldtypen in alphabetischer Reihenfolge.
    private final Comparator<ContentType> CONTENTTYPE_COMPARATOR = new Comparator<ContentType>() {

        public int compare(ContentType a, ContentType b) {
            return a
                    .getLocalizedName(InputFormEditorActivity.this)
                    .compareTo(b.getLocalizedName(InputFormEditorActivity.this));
        }
    };

    // Define an Adapter to fill the list of available content types to add
    public class ContentTypeAdapter extends ArrayAdapter<ContentType> {

        /**
         * Caches a row's two child views so a recycled row can be refilled without looking its
         * views up again.
         */
        public class ViewHolder {

            public TextView nameView;
            public ImageView iconView;
        }

        public ContentTypeAdapter(Context context, List<ContentType> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder holder;

            if (convertView == null) {
                // A new row is inflated and its holder is stored as the view's tag, so the else
                // branch below can fetch it when Android passes the same view back for reuse.
                convertView = getLayoutInflater().inflate(R.layout.activity_inputform_contenttype__list_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.activity_inputform_contenttype__list_item_tvName);
                holder.iconView = (ImageView) convertView.findViewById(R.id.activity_inputform_contenttype__list_item_ivIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Lookup view for data population
            if (holder != null) {
                // Populate the data into the template view using the data object
                holder.nameView.setText(getItem(position).getLocalizedName(getContext()));
                holder.iconView.setImageResource(getItem(position).getImageResource());
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }


    /**
     * Passed to FieldListAdapter in onResume; a delete request from a row goes to
     * confirmDeleteField, which asks the user before anything is removed.
     */
    public final ListActionTarget noOpCallback = new ListActionTarget() {
        @Override
        public void onDeleteItem(int position) {
            confirmDeleteField(position);
        }
    };


    /**
     * Set in onResume and replaced by each successful saveForm; buildCurrentForm and the share
     * menu read it, so both rely on onResume having run first.
     */
    public Form form = null;
    public EditText titleEdit = null;
    public DragListView fieldList = null;
    public FieldListAdapter fieldAdapter = null;
    /**
     * Becomes true only in onBackPressed, after that method has already saved; onPause reads it to
     * avoid a second save.
     */
    public boolean skipSave = false;
    public View addButton;


    @Override
    public void onBackPressed() {
        // The form is saved before super.onBackPressed, and skipSave is set so the onPause that
        // follows as the activity leaves does not build and save the form a second time.
        saveForm(buildCurrentForm());
        skipSave = true;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputform_editor);

        titleEdit = (EditText) findViewById(R.id.activity_inputform_editor__edTitle);
        fieldList = (DragListView) findViewById(R.id.activity_inputform_editor__list_lvFields);
        // Fields can only be dragged up and down to reorder them.
        fieldList.setCanDragHorizontally(false);
        fieldList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        fieldList.getRecyclerView().addItemDecoration(itemDecoration);



        addButton = findViewById(R.id.activity_inputform_editor__list_btAdd);
        addButton.setOnClickListener(new EditorClickListener(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inputform_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_inputform_edit_itShare) {
            // Shares the form as last loaded or saved, not any unsaved edits in the UI.
            form.getEditor().share(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!skipSave) {
            // Each pause, for example switching to another app, writes the current UI state to the
            // form's file.
            saveForm(buildCurrentForm());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume and the adapter is rebuilt from it, so the list shows the form
        // as stored in the config at that moment.
        this.form = AppConfig.getInstance().getInputForm();
        this.form.editor_checkAndUpdateFields(this);
        final Form model = this.form;

        titleEdit.setText(model.getTitle());
        fieldAdapter = new FieldListAdapter(this, model, noOpCallback);
        fieldList.setAdapter(fieldAdapter, false);
    }

    /**
     * Opens the input form editor.
     *
     * @param context is the calling context
     */
    public static void launch(Activity context) {
        context.startActivity(new Intent(context, InputFormEditorActivity.class));
    }

    /**
     * Build model from the current data in the UI controls.
     */
    public final Form buildCurrentForm() {
        // Edits go into a copy, so this.form still holds the previous title when saveForm compares
        // titles to decide on a rename.
        Form newForm = form.getCopy();
        newForm.getEditor().setTitle(titleEdit.getText().toString());

        List<FormControl> fields = fieldAdapter.getFields();
        newForm.getEditor().setFields(fields);
        return newForm;
    }

    /**
     * Save the given input form to its file.
     *
     * @param formModel The model containing updated form contents.
     */
    public final void saveForm(Form formModel) {
        try {
            formModel.editor_checkAndUpdateFields(this);

            // Write to file
            formModel.save(this);

            // If the title changed compared to the current form, adjust the file name.
            String newTitle = formModel.getEditor().getTitle();
            String oldTitle = this.form.getEditor().getTitle();
            // this.form is still the previous model here. Example: old title "Stock", new title
            // "Stock 2" renames the file and updates the config entry; an unchanged title only
            // writes the file.
            if (!newTitle.equals(oldTitle)) {
                formModel.autoRenameFile(this);

                // Update the config entry
                AppConfig.getInstance().saveForm(formModel);
            }

            // Remember the current form model
            this.form = formModel;

        } catch (IOException e) {
            // On a write failure this.form is not replaced, so the next save compares titles
            // against the older model again.
            new FormException(
                    FormException.FormErrorCode.IO_WRITE_FAILED,
                    formModel.getFile(),
                    e).showError(this);
        }
    }

    /**
     * Shows a dialog to choose the type of the field to add.
     */
    public final void openAddFieldDialog() {
        // Build an adapter with alphabetically sorted content types
        List<ContentType> types = new ArrayList<>();
        // These types are shown in the dialog in the order they are added here.
        types.add(ContentType.BARCODE);
        types.add(ContentType.CHECKBOX);
        types.add(ContentType.DATE);
        types.add(ContentType.DATETIME);
        types.add(ContentType.IMAGE);
        types.add(ContentType.LIST);
        types.add(ContentType.LOCATION);
        types.add(ContentType.NUMBER);
        types.add(ContentType.STATICTEXT);
        types.add(ContentType.STOPWATCH);
        types.add(ContentType.TEXT);
        types.add(ContentType.TIME);
        final ContentTypeAdapter adapter = new ContentTypeAdapter(this, types);

        // Build a selection dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.activity_inputform_editor__dialog_addField_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is the index of the tapped row in the adapter, so getItem maps it back to
                // the chosen content type.
                ContentType ct = adapter.getItem(which);
                addField(ct);
            }
        });

        builder.show();
    }



    /**
     * Add a field with the given content type to the form.
     *
     * @param type Type of the field to add
     */
    public final void addField(ContentType type) {
        // Check maximum number of images
        if (type == ContentType.IMAGE) {
            // Counts the image fields already in the list. Example: with 5 image fields, images
            // reaches 5, a toast is shown and no field is added; with 4, the new image field is
            // appended.
            int images = 0;
            for (Pair<Long,PropertyRows> p : fieldAdapter.getItemList()) {
                PropertyRows e = p.second;
                if (e.editor.getContentType() == type) {
                    ++images;
                }
            }

            if (images >= 5) {
                Toast.makeText(
                        this,
                        getString(R.string.activity_inputform_editor__toast_max_image_count),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Add new field
        FormControl field = new FormControl(type);
        // Inserting at the current size appends the field at the end. Example: with 3 fields it
        // goes in at index 3, and the list then scrolls to index 3 so the new field is visible.
        int fieldCount = fieldAdapter.getItemList().size();
        fieldAdapter.insertFieldItem(fieldCount, new PropertyRows(field));
        fieldList.getRecyclerView().scrollToPosition(fieldCount);
    }


    /**
     * Shows a delete field confirmation dialog. If confirmed, the specified item will be deleted!
     *
     * @param position The position of the item that will get removed.
     */
    public void confirmDeleteField(final int position) {
        // Only the positive button removes the field. The position is fixed when the dialog opens
        // and is not recomputed when the user confirms.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        fieldAdapter.removeItem(position);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // just close the dialog
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_inputform_editor__dialog_deleteField_title));
        builder.setMessage(getString(R.string.activity_inputform_editor__dialog_deleteField_message));
        builder.setPositiveButton(R.string.commons_button_yes, l);
        builder.setNegativeButton(R.string.commons_button_no, l);
        builder.show();
    }
}
