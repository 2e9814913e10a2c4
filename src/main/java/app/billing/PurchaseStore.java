package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.Logger;
import app.preferences.ResourcePreferences;

/**
 * Purchase state kept in shared preferences.
 */
public class PurchaseStore {

  /** Logger instance */
  public static Logger LOG = BillingEnvironment.log;

  ////// Billing Store State (State Persistence)

  /** Connection state */
  public boolean connected = false;

  ///// Purchase Result

  /**
   * The product identifier.
   */
  public String sku = null;

  /**
   * The purchase token.
   */
  public String purchaseToken = null;

  /**
   * The developer payload of the purchase.
   */
  public String developerPayload = null;

  /**
   * The purchase time.
   */
  public Long purchaseTime = 0L;

  /** Last error message, may be null */
  public String lastError = null;

  /** License data status */
  public Licensing.LicenseSource dataStatus = Licensing.LicenseSource.NoData;

  /** Check time, -1 if not set */
  public Long checkTime = -1L;

  /** Next check time, -1 if not set */
  public Long nextCheckTime = -1L;

  ///// Preferences

  /**
   * Shared preferences
   */
  public ResourcePreferences preferences;

  /**
   * A null context leaves preferences null, and every user of preferences must allow for that.
   */
  public PurchaseStore(Context context) {
    if (null == context) {
      this.preferences = null;
    } else {
      // The preference file name is derived from the package, e.g. "x.y" gives "x.y.AVB_CLS", and
      // opened in private mode.
      String prefsxName = context.getPackageName() + ".AVB_CLS";
      SharedPreferences preferences = context.getSharedPreferences(prefsxName, Context.MODE_PRIVATE);
      this.preferences = new ResourcePreferences(context, preferences, false);
    }
  }

  /**
   * All four values are replaced together, so fields from an earlier purchase never mix with a new
   * one.
   */
  public void setPurchaseData(String sku, String purchaseToken, String developerPayload, Long purchaseTime) {
    this.sku = sku;
    this.purchaseToken = purchaseToken;
    this.developerPayload = developerPayload;
    this.purchaseTime = purchaseTime;
  }
}
