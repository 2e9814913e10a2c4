/*
 * Checks that the welcome pager, when started after a finished backup, launches the activity named
 * in its main-activity extra once every page has been visited.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.milerio.android.bluescanner.start.StartViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class WelcomeActivityTest {

  @Test
  public void lastPageAfterTheBackupOpensTheMainActivity() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
        .putExtra("backup-finished", true).putExtra("main-activity", StartViewActivity.class.getName());
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    ShadowLooper.idleMainLooper();
    // Pages are selected one at a time starting from 1, because page 0 is shown on start. Idling
    // after each selection lets the page-change handling run before the next page is set.
    for (int page = 1; page < welcome.pagerAdapter.pageCount; page++) {
      welcome.pagerAdapter.pager.setCurrentItem(page);
      ShadowLooper.idleMainLooper();
    }
    // The next started activity must be the class that was passed in the extra, which proves the
    // pager used the intent's value.
    assertEquals(StartViewActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
  }
}
