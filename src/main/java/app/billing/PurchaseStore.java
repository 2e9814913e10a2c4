package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.AppUtils;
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
  public MoasLicenseTask.LicenseSource dataStatus = MoasLicenseTask.LicenseSource.NoData;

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
   * Loads the stored state; without preferences nothing changes.
   */
  public void read() {
    if (preferences == null) {
      return;
    }
    connected = preferences.getBoolean("connected", false);
    sku = preferences.getString("sku", null);
    purchaseToken = preferences.getString("purchaseToken", null);
    developerPayload = preferences.getString("developerPayload", null);
    purchaseTime = preferences.preferences.getLong("purchaseTime", 0L);
    lastError = preferences.getString("lastError", null);
    dataStatus = AppUtils.parseEnumOr(MoasLicenseTask.LicenseSource.class, preferences.getString("dataStatus", null),
        MoasLicenseTask.LicenseSource.NoData);
    checkTime = preferences.preferences.getLong("checkTime", -1L);
    nextCheckTime = preferences.preferences.getLong("nextCheckTime", -1L);
  }

  /**
   * Stores the state; without preferences nothing is stored.
   */
  public void write() {
    if (preferences == null) {
      return;
    }
    preferences.getEditor()
        .putBoolean("connected", connected)
        .putString("sku", sku)
        .putString("purchaseToken", purchaseToken)
        .putString("developerPayload", developerPayload)
        .putLong("purchaseTime", purchaseTime == null ? 0L : purchaseTime)
        .putString("lastError", lastError)
        .putString("dataStatus", dataStatus == null ? null : dataStatus.name())
        .putLong("checkTime", checkTime == null ? -1L : checkTime)
        .putLong("nextCheckTime", nextCheckTime == null ? -1L : nextCheckTime);
    preferences.commit();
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
