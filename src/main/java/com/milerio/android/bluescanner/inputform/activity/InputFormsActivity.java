package com.milerio.android.bluescanner.inputform.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import app.config.AppConfig;
import app.config.LockConfig;
import app.forms.model.Form;
import app.forms.model.FormEditor;
import app.forms.model.FormException;
import app.forms.model.HtmlForm;
import app.forms.model.JsonForm;
import app.inputform.rows.FormItem;
import app.inputform.rows.FormItemClickListener;
import app.inputform.rows.FormItemLongClickListener;
import app.inputform.rows.FormListAdapter;
import app.inputform.rows.ListItem;
import app.scanner.settings.PasswordConfigDialog;
import app.scanner.settings.BluescannerPreferences;
import app.permission.Permission;
import app.permission.PermissionRequester;
import app.common.AppUtils;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.preference.PreferencesActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

/**
 * Lists the available input forms, lets the user select, create, edit, delete or export them, and
 * routes protected actions through a password prompt.
 */
public class InputFormsActivity extends Activity
                                implements FormListAdapter.ItemActionListener,
                                           PasswordConfigDialog.PasswordConfigListener {

    // this enum represents a dialog part from PWD to action and back
    public enum PendingActionType {
        NEW, EDIT, DELETE
    };

    /**
     * Remembers which action was requested and for which list position while the password prompt
     * is open, so onResult can continue it.
     */
    public class PendingAction implements Serializable {

        public PendingActionType action;
        public int position;

        public PendingAction(PendingActionType action, int position) {
            this.action = action;
            this.position = position;
        }
    }

    /**
     * Delete confirmation kept as a fragment under the tag "delete_form" so it survives
     * recreation; position and selection are stored in its arguments.
     */
    public static class DeleteFormDialog extends DialogFragment {
        public interface OnDeleteConfirmedListener {
            void onDeleteConfirmed(int position, int selected);
        }

        private static final String ARG_POSITION = "ARG_POSITION";
        private static final String ARG_SELECTED = "ARG_SELECTED";

        public OnDeleteConfirmedListener deleteListener = null;

        /**
         * After recreation the fragment still exists but has no listener; this reattaches the
         * current activity's listener, or returns null if no dialog is shown.
         */
        public static DeleteFormDialog findAttached(Activity activity, OnDeleteConfirmedListener listener) {
            DeleteFormDialog d = (DeleteFormDialog)
                    activity.getFragmentManager().findFragmentByTag("delete_form");
            if (d != null) {
                d.deleteListener = listener;
            }

            return d;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.activity_inputforms__delete_form_title));
            builder.setMessage(getString(R.string.activity_inputforms__delete_form_text));
            builder.setNegativeButton(R.string.commons_button_no, null);
            builder.setPositiveButton(R.string.commons_button_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is cleared in onDestroy, so a confirmation arriving while no
                    // activity is attached is ignored.
                    if (deleteListener != null) {
                        int position = getArguments().getInt(ARG_POSITION);
                        int selected = getArguments().getInt(ARG_SELECTED);
                        deleteListener.onDeleteConfirmed(position, selected);
                    }
                }
            });

            return builder.create();
        }
    }

    public static final String selectFormExtra =
            AppUtils.getQualifiedName(InputFormsActivity.class, "EXTRA_SELECT_FORM");

    public static final String createNewExtra =
            AppUtils.getQualifiedName(InputFormsActivity.class, "EXTRA_CREATE_NEW");

    public static final String settingsStackExtra =
            AppUtils.getQualifiedName(InputFormsActivity.class, "EXTRA_SETTINGS_STACK");


    public AppConfig formStore = AppConfig.getInstance();
    public ListView formListView = null;
    public FormListAdapter formAdapter = null;
    public boolean createNewRequested = false;
    public boolean openedFromSettings = false;
    public PasswordConfigDialog storagePermissionRequest = null;
    public DeleteFormDialog deleteDialog = null;
    public DeleteFormDialog.OnDeleteConfirmedListener deleteListener = new DeleteFormDialog.OnDeleteConfirmedListener() {
        @Override
        public void onDeleteConfirmed(int position, int selected) {
            // Only when the deleted form was not the selected one is the selection restored from
            // the stored active form.
            if (position != selected) {
                formAdapter.removeFormItem(position);
                refreshForms();

            } else {
                formAdapter.removeFormItem(position);
            }
        }
    };


    /**
     * Opens the input forms activity.
     *
     * @param src is the originating activity.
     */
    public static void launchFromActivity(Activity src, Intent args) {
        Intent i = new Intent(src, InputFormsActivity.class);
        if (args != null)
            i.putExtras(args);

        // if it should be locked then prompt the dialog and add the intent as listener
        boolean locked = LockConfig.getInstance().isFormSelectionLocked();
        if (src instanceof PreferencesActivity) {
            i.putExtra(InputFormsActivity.settingsStackExtra, true);

            // if the settings are locked and the form based too, do not prompt for password
            locked = locked && !LockConfig.getInstance().isSettingsLocked();
        }
        if (locked) {
            // The intent is handed to the prompt, which starts the activity only after the
            // password is accepted.
            PasswordConfigDialog.showPromptForIntent(src, i);

        } else {
            src.startActivity(i);
        }
    }

    /**
     * Opens the input forms activity.
     *
     * @param src is the originating fragment
     */
    public static void launchFromFragment(Fragment src, Intent args) {
        Intent i = new Intent(src.getActivity(), InputFormsActivity.class);
        if (args != null)
            i.putExtras(args);

        // if it should be locked then prompt the dialog and add the intent as listener
        boolean locked = LockConfig.getInstance().isFormSelectionLocked();
        if (locked) {
            PasswordConfigDialog.showPromptForIntent(src.getActivity(), i);

        } else {
            src.startActivity(i);
        }
    }

    public final boolean checkStoragePermission() {
        return PermissionRequester.getInstance(this, 0, InputFormsActivity.class)
                .checkPermissions(EnumSet.of(Permission.WRITE_EXTERNAL_STORAGE));
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while the selected form has no fields; the warning dialog is shown
        // instead.
        if (!warnIfNoFields()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // store the delivered form
        Form data = (Form) intent.getParcelableExtra(selectFormExtra);
        // A form passed in by the caller becomes the active form before the list is built, so
        // refreshForms selects it.
        if (data != null) {
            AppConfig.getInstance().saveForm(data);
        }

        // remember, if a form should be created after starting and checking the UI
        createNewRequested = intent.getBooleanExtra(createNewExtra, false);
        // remember whether this activity was started from the settings
        openedFromSettings = intent.getBooleanExtra(settingsStackExtra, false);

        setContentView(R.layout.activity_inputforms);

        formListView = findViewById(R.id.activity_inputforms__lvForms);
        formListView.setOnItemClickListener(new FormItemClickListener(this));
        formListView.setOnItemLongClickListener(new FormItemLongClickListener(this));

        formAdapter = new FormListAdapter(this, this);
        formListView.setAdapter(formAdapter);

        formListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        refreshForms();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are detached so the retained dialogs do not call back into this destroyed
        // activity.
        if (storagePermissionRequest != null)
            storagePermissionRequest.listener = null;
        if (deleteDialog != null)
            deleteDialog.deleteListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh the form lists
        formAdapter.uploadedForms.reload();
        formAdapter.customForms.reload();

        // and rebuild the list items
        List<ListItem> list = formAdapter.getViewType();
        formAdapter.clear();
        formAdapter.addAll(list);

        refreshForms();

        // request a new form after showing this activity
        if (createNewRequested) {
            // Cleared before use so a later resume does not create another new form.
            createNewRequested = false;
            requestNewForm();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // check the storage permission
        checkStoragePermission();

        // attach to an existing password prompt, if there is one
        storagePermissionRequest = PasswordConfigDialog.findExisting(this, this);

        // attach an existing delete dialog, if there is one
        deleteDialog = DeleteFormDialog.findAttached(this, deleteListener);
    }

    /**
     * Request to delete the form at the given position.
     *
     * @param position The form's location
     */
    public void requestDelete(int position) {
        // The action only runs when the permission check returns false.
        if (!checkStoragePermission()) {
            // if it should be locked--> show the password prompt with this action
            if (canEditForms()) {
                storagePermissionRequest = PasswordConfigDialog.showPromptWithListener(this, this,
                        new PendingAction(PendingActionType.DELETE, position));

            } else {
                showDeleteDialog(position);
            }
        }
    }

    public final void showDeleteDialog(int position) {
        // get a finish listener
        DeleteFormDialog.OnDeleteConfirmedListener listener = deleteListener;

        // remember the previous selected index
        int selected = formListView.getCheckedItemPosition();

        // show the delete dialog
        Bundle bundle = new Bundle();
        bundle.putInt(DeleteFormDialog.ARG_POSITION, position);
        bundle.putInt(DeleteFormDialog.ARG_SELECTED, selected);
        final DeleteFormDialog d = new DeleteFormDialog();
        d.setArguments(bundle);
        d.deleteListener = listener;

        d.show(getFragmentManager(), "delete_form");
    }

    /**
     * Asks the adapter for a new form and requests to edit the new form
     */
    public void requestNewForm() {
        if (!checkStoragePermission()) {
            // if it should be locked--> show the password prompt with this action
            if (canEditForms()) {
                storagePermissionRequest = PasswordConfigDialog.showPromptWithListener(this, this,
                        new PendingAction(PendingActionType.NEW, -1));

            } else {
                createNewForm();
            }
        }
    }

    public boolean isFromSettings() {
        return openedFromSettings;
    }

    /**
     * Whether editing forms has to be confirmed by the password prompt, according to the lock
     * configuration and invocation from settings.
     *
     * @return true if the password prompt has to be shown before editing
     */
    public final boolean canEditForms() {
        LockConfig lockConfig = LockConfig.getInstance();
        // The resource value is the default used when the editor lock preference has never been
        // set.
        boolean defVal = lockConfig.preferences.context.getResources().getBoolean(R.bool.bluescanner_preferences_LOCK_CONFIG_FORM_EDITOR);
        boolean lock = lockConfig.isLocked() && lockConfig.preferences.getBoolean(BluescannerPreferences.LOCK_CONFIG_FORM_EDITOR_KEY, defVal);
        // No extra prompt for editing when form selection is already locked, since the user
        // entered the password to open this screen.
        lock = lock && !LockConfig.getInstance().isFormSelectionLocked();
        // Likewise none when opened from locked settings, where the password was already given.
        lock = lock && !(isFromSettings() && LockConfig.getInstance().isSettingsLocked());
        return lock;
    }

    public void onFormChosen(int position) {
        selectForm(position, true, false);
        if (!warnIfNoFields()) {
            finish();
        }
    }

    /**
     * Export the form at the given position as HTML.
     *
     * @param position The position within the adapter specifying the location of the form.
     */
    public void exportHtml(int position) {
        final Form form = formAdapter.getFormAt(position);

        if (form != null) {
            // The HTML file sits beside the form file under the same base name, so an existing
            // export there must be replaced.
            final File htmlFile = new File(app.core.main.config.AppUtils.getFileBaseName(form.getFile().toString()) + ".html");

            if (!htmlFile.exists()) {
                generateHtml(form, htmlFile);

            } else {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                int pos = formAdapter.indexOfFile(htmlFile);
                                // The existing HTML entry is removed from the list first; a new
                                // one is generated only if that removal succeeds.
                                if (formAdapter.removeFormItem(pos)) {
                                    generateHtml(form, htmlFile);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // do nothing
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.activity_inputforms__overwrite_form_title);
                builder.setMessage(R.string.activity_inputforms__overwrite_form_text);
                builder.setPositiveButton(R.string.commons_button_yes, l);
                builder.setNegativeButton(R.string.commons_button_no, l);
                builder.show();
            }
        }
    }

    // generate HTML export and add to the item adapters
    public final void generateHtml(Form f, File htmlFile) {
        try {
            // The cast assumes the exported form is a JsonForm; any other form type throws
            // ClassCastException, which is not caught here.
            JsonForm jsonForm = (JsonForm) f;
            jsonForm.generateHtmlPage(this, htmlFile);
            AppUtils.scanMediaFile(this, htmlFile.getAbsolutePath());

            // the new form should get selected
            HtmlForm form = HtmlForm.loadFromFile(htmlFile);
            // Returns -1 when the form was not inserted, and then nothing is selected.
            int position = formAdapter.insertUploadedForm(form);
            if (position != -1) {
                selectForm(position, true, true);
            }

        } catch (IOException e) {
            new FormException(
                    FormException.FormErrorCode.CONVERSION_FAILED,
                    htmlFile,
                    e).showError(this);
        } catch (FormException fe) {
            fe.showError(this);
        }
    }

    // # PasswordConfigDialog.PasswordConfigListener

    @Override
    public void onResult(PasswordConfigDialog.PasswordResult result, Serializable extra) {
        PendingAction pending = (PendingAction) extra;
        // continue the pending action
        if (result == PasswordConfigDialog.PasswordResult.PASSWORD_PROMPT_SUCCESS) {
            switch (pending.action) {
            case DELETE:
                showDeleteDialog(pending.position);
                break;
            case NEW:
                createNewForm();
                break;
            case EDIT:
                if (selectForm(pending.position, true, false) != null) {
                    InputFormEditorActivity.launch(this);
                }
                break;
            }
        }
    }

    /**
     * @return <code>true</code> if the selected form has no fields and a warning dialog has
     *      been shown, <code>false</code> otherwise.
     */
    public final boolean warnIfNoFields() {
        FormEditor form = formStore.getInputForm().getEditor();
        // A missing editor counts as no warning; only an existing form with an empty field list
        // warns.
        boolean showWarning = form != null && form.getFields().isEmpty();

        if (showWarning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.activity_inputform_editor__dialog_noFields_title));
            builder.setMessage(getString(R.string.activity_inputform_editor__dialog_noFields_message));
            builder.setPositiveButton(R.string.commons_button_ok, null);
            builder.show();
        }

        return showWarning;
    }

    @Override
    public void onItemAction(int index) {
        int viewType = formAdapter.getItem(index).getViewType();
        switch (viewType) {
        // View type 0 is a form row, and 1 is the row that creates a new form.
        case 0:
            // form entry
            if (canEditForms()) {
                storagePermissionRequest = PasswordConfigDialog.showPromptWithListener(this, this,
                        new PendingAction(PendingActionType.EDIT, index));

            } else {
                if (selectForm(index, true, false) != null) {
                    InputFormEditorActivity.launch(this);
                }
            }
            break;
        case 1:
            // entry for creating a new form
            requestNewForm();
            break;
        }
    }

    public final Form selectForm(int index, boolean check, boolean scroll) {
        // With check false, as in refreshForms, the row is only highlighted and the active form in
        // the config is left unchanged.
        formListView.setItemChecked(index, true);
        if (scroll)
            formListView.smoothScrollToPosition(index);
        Form form = formAdapter.getFormAt(index);
        if (check && form != null)
            formStore.saveForm(form);
        return form;
    }

    /**
     * Open the editor with a new input form
     */
    public final void createNewForm() {
        JsonForm form = null;
        try {
            form = JsonForm.createNew(getString(R.string.inputform_title_new));
            FormListAdapter adapter = formAdapter;
            int lastPos = adapter.customForms.getCount();
            int pos;
            // The new form is inserted right after the last custom form; if adding fails, pos
            // stays -1 and the editor is not opened.
            if (adapter.customForms.addForm(form)) {
                pos = lastPos + 1;
                adapter.insert(new FormItem(form, pos), pos);
            } else {
                pos = -1;
            }
            if (pos != -1 && selectForm(pos, true, true) != null) {
                InputFormEditorActivity.launch(this);
            }

        } catch (FormException ex) {
            // form can still be null here if createNew itself threw, in which case no file is
            // named.
            Toast.makeText(this, getString(
                    R.string.external_storage_error_creating_file_or_directory,
                    form != null ? form.getFile() : null), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    public final void refreshForms() {
        Form active = formStore.getInputForm();
        // Restores the list highlight to whichever form is currently active in the config.
        int index = formAdapter.indexOfForm(active);
        selectForm(index, false, true);
    }
}
