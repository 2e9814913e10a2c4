/*
 * Robolectric tests of the demo edition, run with ApplicationDemo as the application. They cover
 * the wait dialog's countdown, the purchase list fed by the billing library's StandInStore, and
 * activation from a file in the download folder, checked by a local licence server on port 8765.
 * Asynchronous steps are awaited by running the main looper with short sleeps.
 */
package com.milerio.android.bluescanner.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.valnemex.ValneMexActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

/** The demo edition: its Application and its wait dialog. */
@RunWith(AppTestRunner.class)
@Config(application = ApplicationDemo.class)
public class DemoEditionTest {

  @Test
  public void waitDialogCountsDown() {
    ApplicationDemo app = (ApplicationDemo) RuntimeEnvironment.getApplication();
    assertTrue(app.getLicenseValidator() instanceof app.demo.DemoApplication);
    Robolectric.buildActivity(ValneMexActivity.class, new Intent(app, ValneMexActivity.class)
        .putExtra(ValneMexActivity.EXTRA_WAIT_TIME_MS, 3000)).setup();
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ProgressBar progress = dialog.findViewById(R.id.dialog_demo_jammer_progress);
    assertEquals(3000, progress.getMax());
    assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    // This advances looper time, not wall-clock time. At 1500 ms the progress lies strictly
    // between 0 and 3000. After 2000 ms more, 3500 ms in all, it has reached 3000 and the positive
    // button is enabled.
    ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertTrue(String.valueOf(progress.getProgress()), progress.getProgress() > 0 && progress.getProgress() < 3000);
    ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertEquals(3000, progress.getProgress());
    assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
  }

  /** The texts that the purchase list's rows show. */
  static String rows(android.widget.ListView list) {
    // Builds one text per row: title, space, price, space, then the purchased label if it is
    // visible, and a closing bar. An unpurchased row gives Full version 9.99 EUR |.
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      android.view.View row = list.getAdapter().getView(i, null, list);
      text.append(((android.widget.TextView) row.findViewById(R.id.commons_billing_iabitem_txtTitle)).getText()).append(' ')
          .append(((android.widget.TextView) row.findViewById(R.id.commons_billing_iabitem_txtPrice)).getText()).append(' ')
          .append(row.findViewById(R.id.commons_billing_iabitem_tvPurchased).getVisibility() == android.view.View.VISIBLE
              ? ((android.widget.TextView) row.findViewById(R.id.commons_billing_iabitem_tvPurchased)).getText() : "").append('|');
    }
    return text.toString();
  }

  /**
   * Polls at most 300 times with 10 ms sleeps, about three seconds, and returns without failing on
   * timeout.
   */
  static void idle(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
  }

  @Test
  public void purchaseListShowsTheStoresProductAndRefusesAnUnsignedPurchase() throws Exception {
    // The product is registered before the list screen starts, so the screen's product query finds
    // it.
    com.android.billingclient.api.BillingClient.StandInStore.addProduct("com.milerio.android.bluescanner.full",
        com.android.billingclient.api.BillingClient.SkuType.INAPP, "Full version", "9.99 EUR");
    ApplicationDemo app = (ApplicationDemo) RuntimeEnvironment.getApplication();
    com.milerio.android.vending.billing.activity.IabListActivity screen =
        Robolectric.buildActivity(com.milerio.android.vending.billing.activity.IabListActivity.class).setup().get();
    android.widget.ListView list = screen.findViewById(R.id.commons_billing_iab_lvProducts);
    idle(() -> rows(list).contains("9.99 EUR"));
    assertEquals("Full version 9.99 EUR |", rows(list));
    // The stand-in store's purchase carries no signature of the store's key: the check refuses it.
    com.android.billingclient.api.BillingClient.StandInStore.addPurchase("com.milerio.android.bluescanner.full");
    // Runs a fixed 30 passes instead of waiting on a condition, because the expected outcome is
    // that nothing changes.
    for (int i = 0; i < 30; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    // The row still has no purchased label, and the validator stays invalid.
    assertEquals("Full version 9.99 EUR |", rows(list));
    assertFalse(app.getLicenseValidator().isValid());
  }

  @Test
  public void activationFromTheDownloadFolderIsRefusedByTheLicenceServer() throws Exception {
    ApplicationDemo demo = (ApplicationDemo) RuntimeEnvironment.getApplication();
    org.robolectric.Shadows.shadowOf(demo).grantPermissions(android.Manifest.permission.INTERNET);
    java.io.File activation = app.support.StorageDirs.getInstance().getDownloadFile("activation.xml");
    activation.getParentFile().mkdirs();
    java.nio.file.Files.write(activation.toPath(), ("<activation_file version=\"1.0\"><milerio_activation product=\"" + demo.getSize()
        + "\" kind=\"" + demo.getCode() + "\" key=\"ACTIVATION-CODE-1\"/></activation_file>").getBytes("UTF-8"));
    // try-with-resources closes the licence server even when an assertion fails.
    try (licenseserver.LicenseServerStandIn server = new licenseserver.LicenseServerStandIn(8765)) {
      Robolectric.buildActivity(com.milerio.android.vending.billing.activity.IabListActivity.class).setup();
      idle(() -> !server.requests.isEmpty());
      assertEquals(1, server.requests.size());
      // Exactly one request carrying code=ACTIVATION-CODE-1 shows that opening the purchase list
      // read the key from the activation file and sent it.
      assertTrue(server.requests.get(0), server.requests.get(0).contains("code=ACTIVATION-CODE-1"));
      assertFalse(demo.getLicenseValidator().isValid());
    }
  }
}
