/*
 * Tests the form list screen: the standard forms it shows, choosing one as the current form,
 * creating, deleting, opening the editor under a password lock, exporting and sharing. titles and
 * position read the ListView's adapter, where FormItem entries carry a form and other rows are
 * named by their class, so a failed lookup prints the whole list. Actions go through the
 * activity's own methods or listeners, each followed by a main-looper idle so dialogs and started
 * activities are in place before they are checked. The current form in AppConfig is where most
 * results are read.
 */
package com.milerio.android.bluescanner.inputform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import app.config.AppConfig;
import app.inputform.rows.FormItem;
import app.inputform.rows.ListItem;
import com.milerio.android.bluescanner.full.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class InputFormsActivityTest {

  InputFormsActivity forms;
  ListView list;

  @Before
  public void start() {
    // Add, delete and export all write or remove form files, so the permission is granted before
    // the activity starts.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    forms = Robolectric.buildActivity(InputFormsActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    list = forms.findViewById(R.id.activity_inputforms__lvForms);
  }

  String titles() {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      // Rows that are not forms are named by their simple class name, so the dump still shows
      // where they sit.
      text.append(item instanceof FormItem ? ((FormItem) item).form.getTitle() : item.getClass().getSimpleName()).append('|');
    }
    return text.toString();
  }

  @Test
  public void listsTheStandardForms() {
    assertTrue(titles(), titles().contains("Barcode + Quantity"));
  }

  int position(String title) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof FormItem && ((FormItem) item).form.getTitle().equals(title)) return i;
    }
    // Throwing AssertionError fails the test with the current list in its message.
    throw new AssertionError(title + " not in " + titles());
  }

  @Test
  public void chosenFormIsTheScanScreensForm() {
    int position = position("Barcode + Text");
    // Clicking the row makes its form the scan screen's current form.
    list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    ShadowLooper.idleMainLooper();
    assertEquals("Barcode + Text", AppConfig.getInstance().getInputForm().getTitle());
  }

  @Test
  public void addRowCreatesACustomFormAndOpensTheEditor() {
    // Position 1 is the add row.
    forms.onItemAction(1);
    ShadowLooper.idleMainLooper();
    assertEquals(InputFormEditorActivity.class.getName(), shadowOf(forms).getNextStartedActivity().getComponent().getClassName());
    java.io.File file = AppConfig.getInstance().getInputForm().getFile();
    // The new form is written at once, as a .sto file.
    assertTrue(String.valueOf(file), file.exists() && file.getName().endsWith(".sto"));
  }

  @Test
  public void deletingAFormRemovesItsFile() {
    forms.onItemAction(1);
    ShadowLooper.idleMainLooper();
    java.io.File file = AppConfig.getInstance().getInputForm().getFile();
    // The new form is found by its title, since its place in the list is not fixed.
    forms.requestDelete(position(AppConfig.getInstance().getInputForm().getTitle()));
    ShadowLooper.idleMainLooper();
    ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
        .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The file exists before the confirmation and must be gone after the positive button.
    assertTrue(!file.exists());
  }

  void editWithPassword(String password) {
    // With a password set, asking to edit a form shows the lock dialog first; the editor starts
    // only after it.
    forms.onItemAction(position("Barcode + Text"));
    ShadowLooper.idleMainLooper();
    android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.EditText) prompt.findViewById(R.id.dialog_lockConfig_edPassword)).setText(password);
    prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void lockedEditorOpensOnlyWithThePassword() {
    app.config.LockConfig.getInstance().setPassword("secret");
    editWithPassword("wrong");
    // A wrong password starts nothing.
    assertTrue(shadowOf(forms).getNextStartedActivity() == null);
    editWithPassword("secret");
    assertEquals(InputFormEditorActivity.class.getName(), shadowOf(forms).getNextStartedActivity().getComponent().getClassName());
  }

  /** A new custom form with a barcode and a number field, and its long-press menu's entry. */
  app.forms.model.Form longPressNewForm(int entry) {
    forms.onItemAction(1);
    ShadowLooper.idleMainLooper();
    int position = position(AppConfig.getInstance().getInputForm().getTitle());
    // The form the adapter holds is changed in place, so the long-press action works on these two
    // fields without a save first.
    app.forms.model.JsonForm form = (app.forms.model.JsonForm) forms.formAdapter.getFormAt(position);
    form.getFields().add(new app.forms.model.FormControl(app.forms.model.ContentType.BARCODE));
    form.getFields().add(new app.forms.model.FormControl(app.forms.model.ContentType.NUMBER));
    // The long-press menu is a list dialog, and entry picks its action by index.
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(entry);
    ShadowLooper.idleMainLooper();
    return form;
  }

  @Test
  public void exportWritesThePageTheScanScreenLoads() throws Exception {
    // Entry 3 of the long-press menu exports the form to an HTML file, which becomes the current
    // form's file.
    app.forms.model.Form form = longPressNewForm(3);
    java.io.File html = AppConfig.getInstance().getInputForm().getFile();
    assertTrue(String.valueOf(html), html.getName().endsWith(".html"));
    String page = new String(java.nio.file.Files.readAllBytes(html.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    // The page must hold the barcode input id and a number input, and no % character.
    assertTrue(page, page.contains("id=\"barcode_id\"") && page.contains("type=\"number\"") && !page.contains("%"));
    String published = app.forms.model.InputFormManager.getInstance().publishForm(form);
    assertEquals(page, new String(java.nio.file.Files.readAllBytes(
        java.nio.file.Paths.get(published.substring("file://".length()))), java.nio.charset.StandardCharsets.UTF_8));
  }

  @Test
  public void shareSendsAContentUri() {
    // Entry 2 of the long-press menu shares the form.
    longPressNewForm(2);
    Intent chooser = shadowOf(forms).getNextStartedActivity();
    // The chooser wraps the send intent as EXTRA_INTENT, and its EXTRA_STREAM carries the shared
    // file's URI.
    android.net.Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
  }
}
