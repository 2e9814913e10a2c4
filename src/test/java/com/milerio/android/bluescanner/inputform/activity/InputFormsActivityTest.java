package com.milerio.android.bluescanner.inputform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    forms = Robolectric.buildActivity(InputFormsActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    list = forms.findViewById(R.id.activity_inputforms__lvForms);
  }

  String titles() {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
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
    throw new AssertionError(title + " not in " + titles());
  }

  @Test
  public void chosenFormIsTheScanScreensForm() {
    int position = position("Barcode + Text");
    list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    ShadowLooper.idleMainLooper();
    assertEquals("Barcode + Text", AppConfig.getInstance().getInputForm().getTitle());
  }

  @Test
  public void addRowCreatesACustomFormAndOpensTheEditor() {
    forms.onItemAction(1);
    ShadowLooper.idleMainLooper();
    assertEquals(InputFormEditorActivity.class.getName(), shadowOf(forms).getNextStartedActivity().getComponent().getClassName());
    java.io.File file = AppConfig.getInstance().getInputForm().getFile();
    assertTrue(String.valueOf(file), file.exists() && file.getName().endsWith(".sto"));
  }

  @Test
  public void deletingAFormRemovesItsFile() {
    forms.onItemAction(1);
    ShadowLooper.idleMainLooper();
    java.io.File file = AppConfig.getInstance().getInputForm().getFile();
    forms.requestDelete(position(AppConfig.getInstance().getInputForm().getTitle()));
    ShadowLooper.idleMainLooper();
    ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
        .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(!file.exists());
  }

  void editWithPassword(String password) {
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
    assertTrue(shadowOf(forms).getNextStartedActivity() == null);
    editWithPassword("secret");
    assertEquals(InputFormEditorActivity.class.getName(), shadowOf(forms).getNextStartedActivity().getComponent().getClassName());
  }
}
