/*
 * Robolectric tests that the About and Credits screens put their HTML into the
 * commons_about_contents WebView. Each test reads the last loadDataWithBaseURL call through the
 * view's shadow.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.milerio.android.bluescanner.full.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class AboutActivityTest {

  @Test
  public void aboutShowsTheManifestVersion() throws Exception {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // The expected version is read from the package manager, so the test follows the manifest
    // instead of a fixed string.
    String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
    String page = shadowOf((WebView) about.findViewById(R.id.commons_about_contents)).getLastLoadDataWithBaseURL().data;
    // The whole page is passed as the assertion message, so a failure shows what was loaded.
    assertTrue(page, page.contains(version));
  }

  @Test
  public void creditsShowTheirPage() {
    CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
    String page = shadowOf((WebView) credits.findViewById(R.id.commons_about_contents)).getLastLoadDataWithBaseURL().data;
    assertTrue(page, page.contains("Credits"));
  }
}
