/*
 * Exercises the form editor on a new custom form created through the form list's add row. The
 * first test types a title and adds three fields. It deletes one field through its confirmation
 * dialog, reorders the other two and fills in the number field's range. It then pauses the
 * activity, which is when the editor writes the form file. The saved JSON text is searched for the
 * expected content and order. The second test shows that an empty title still saves, giving a file
 * named only by the .sto extension.
 */
package com.milerio.android.bluescanner.inputform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.EditText;
import app.config.AppConfig;
import app.forms.model.ContentType;
import app.forms.model.JsonForm;
import com.milerio.android.bluescanner.full.R;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class InputFormEditorActivityTest {

  @Test
  public void editedFormIsSaved() throws Exception {
    // Writing the form file needs this permission.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // A new custom form, as the form list's add row creates it.
    InputFormsActivity forms = Robolectric.buildActivity(InputFormsActivity.class).setup().get();
    // Position 1 is the add row: it creates a new form and makes it the config's current form,
    // which the editor then opens.
    forms.onItemAction(1);
    ShadowLooper.idleMainLooper();

    ActivityController<InputFormEditorActivity> controller = Robolectric.buildActivity(InputFormEditorActivity.class).setup();
    InputFormEditorActivity editor = controller.get();
    ((EditText) editor.findViewById(R.id.activity_inputform_editor__edTitle)).setText("Stock");
    editor.addField(ContentType.TEXT);
    editor.addField(ContentType.NUMBER);
    editor.addField(ContentType.DATE);
    ShadowLooper.idleMainLooper();
    // Delete the TEXT field: the row's delete asks first.
    editor.noOpCallback.onDeleteItem(0);
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Drag DATE above NUMBER, as the drag list moves its rows.
    editor.fieldAdapter.changeItemPosition(1, 0);
    ShadowLooper.idleMainLooper();
    // NUMBER's range, typed into its rows.
    androidx.recyclerview.widget.RecyclerView rows = editor.fieldList.getRecyclerView();
    // Measuring and laying out the RecyclerView creates its view holders; without this,
    // findViewHolderForAdapterPosition has nothing to return.
    rows.measure(0, 0);
    rows.layout(0, 0, 1000, 5000);
    // After the move, position 1 holds NUMBER.
    app.inputform.rows.PropertyRows.DragListHolder number =
        (app.inputform.rows.PropertyRows.DragListHolder) rows.findViewHolderForAdapterPosition(1);
    for (app.inputform.rows.PropertyRows.PropertyRowHolder row : number.itemHolder.rows) {
      if (row.property == app.inputform.rows.PropertyType.DBL_MIN_VALUE) ((EditText) row.valueView).setText("2");
      if (row.property == app.inputform.rows.PropertyType.DBL_MAX_VALUE) ((EditText) row.valueView).setText("9");
    }
    // Pausing triggers the save, so the file is only read after this call.
    controller.pause();

    java.io.File file = AppConfig.getInstance().getInputForm().getFile();
    String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    assertTrue(saved, saved.contains("Stock"));
    assertTrue(saved, saved.contains("NUMBER") && saved.contains("DATE") && !saved.contains("\"TEXT\""));
    // DATE must come before NUMBER in the saved text, matching the drag.
    assertTrue(saved, saved.indexOf("DATE") < saved.indexOf("NUMBER"));
    // The typed 2 and 9 are saved as doubles, so they appear as 2.0 and 9.0.
    assertTrue(saved, saved.contains("2.0") && saved.contains("9.0"));
  }

  @Test
  public void emptyTitleNamesTheFileByItsExtension() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Robolectric.buildActivity(InputFormsActivity.class).setup().get().onItemAction(1);
    ShadowLooper.idleMainLooper();
    ActivityController<InputFormEditorActivity> controller = Robolectric.buildActivity(InputFormEditorActivity.class).setup();
    ((EditText) controller.get().findViewById(R.id.activity_inputform_editor__edTitle)).setText("");
    controller.pause();
    java.io.File file = AppConfig.getInstance().getInputForm().getFile();
    // With an empty title the file name is only the extension.
    assertEquals(".sto", file.getName());
    assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"title\":\"\""));
  }
}
