/*
 * Reads and writes the app's settings through one ResourcePreferences store. Most getters fall
 * back to a resource default when no value is stored. It also turns the setup wizard's connection
 * choices into a device session (ScanActionEditor) and creates the connection manager and database
 * holder on first use. The auto-connect flag under IO_ONLINE_KEY is written by the constructor,
 * applySetup, setAutoConnect and syncAutoConnect, so whichever runs last wins. getInstance throws
 * until the static instance has been assigned.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import app.common.AppUtils;
import c.d.a.f.editor.ScanActionEditor;
import app.forms.model.Form;
import app.forms.model.FormException;
import app.forms.model.InputFormManager;
import app.history.store.DatabaseHelper;
import app.history.store.DatabaseHolder;
import app.scanner.settings.BluescannerPreferences;
import app.wizard.fragments.ConnectionSettings;
import app.preferences.ResourcePreferences;
import app.config.stdio.StdIoPreferences;
import app.connection.ConnectionType;
import app.connection.SslConfig;
import device.connection.DeviceSettings;
import com.obmeren.barcode.camera.scan.Preferences;
import app.log.LogManager;
import app.license.RandomPosition;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanner.unitech.ScanDevice_UnitechPA700;

import scan.manager.ScanManager;

import java.util.Set;

/**
 * Support for accessing the app preferences.
 *
 */
public class AppConfig {

  /**
   * Starts null in the static block and is not assigned by the constructor, so it must be set
   * before getInstance is called.
   */
  public static AppConfig instance;

  static {
    LogManager.getLogger("Example WBS Configuration");
    instance = null;
  }

  /* The shared preferences accessor. */
  public ResourcePreferences preferences;

  /* The connections manager, created lazily. */
  public Preferences manager;

  /* The database holder, created lazily. */
  public DatabaseHolder database;

  /* The current app state. */
  public int state;

  public RandomPosition retryPolicy;

  public AppConfig(Context pContext) {
    // The application context is kept so the preferences do not hold on to an activity; a null
    // context is passed through unchanged.
    final Context appContext = pContext != null ? pContext.getApplicationContext() : pContext;
    preferences = new ResourcePreferences(appContext, true);
    manager = null;
    database = null;
    state = 0;
    retryPolicy = new RandomPosition(15, 20);
    // Overwrites any stored auto-connect value with the use-connection flag, so a new config
    // starts with auto-connect on only when a connection is configured.
    syncAutoConnect();
  }

  /**
   * Fails loudly with a message instead of returning null, so a missing setup step shows up at the
   * first use.
   */
  public static AppConfig getInstance() {
    if (instance == null) { throw new NullPointerException("Internal Error: Configuration instance must be created before use!"); }
    return instance;
  }

  /**
   * The mode comes from a string resource, not from stored preferences, so the user cannot change
   * it at run time; WIRELESS is passed as the fallback for an unparsable value.
   */
  public static AppMode loadAppMode(final Context context) {
    final Resources res = context.getResources();
    new TypedValue();
    return AppUtils.parseEnumOr(AppMode.class, res.getString(R.string.bluescanner_param_appmode), AppMode.WIRELESS);
  }

  /**
   * Works on enum names: {"SOUND","VIBRATE"} gives BOTH, {"VIBRATE"} gives VIBRATE, and null or
   * empty gives NONE. A set holding only "BOTH" also gives NONE, because that name is never
   * checked.
   */
  public static AlertMode parseAlertMode(final Set<String> modes) {
    final boolean sound = modes != null && modes.contains(AlertMode.SOUND.name());
    final boolean vibrate = modes != null && modes.contains(AlertMode.VIBRATE.name());
    return sound && vibrate ? AlertMode.BOTH : sound ? AlertMode.SOUND : vibrate ? AlertMode.VIBRATE : AlertMode.NONE;
  }

  public static PromptMode parsePromptMode(final String pMode) {
    return AppUtils.parseEnumOr(PromptMode.class, pMode, PromptMode.ON_ERROR);
  }

  /**
   * Only ScanDevice1 and ScanDevice2 have a stored scanner setting; every other source returns
   * INVALID without reading preferences. For those two, an unparsable stored value falls back to
   * INTERNAL.
   */
  public ScanManager.ScanSource getScanDeviceType(final InputSource source) {
    String key = null;
    int defaultId = 0;
    switch (source) {
      case ScanDevice1:
        key = BluescannerPreferences.SCAN_DEVICE_1_KEY;
        defaultId = R.string.bluescanner_preferences_SCAN_DEVICE_1;
        break;
      case ScanDevice2:
        key = BluescannerPreferences.SCAN_DEVICE_2_KEY;
        defaultId = R.string.bluescanner_preferences_SCAN_DEVICE_2;
        break;
      default:
        break;
    }

    return key != null
        ? AppUtils.parseEnumOr(ScanManager.ScanSource.class, this.preferences.getStringOrResource(key, defaultId), ScanManager.ScanSource.INTERNAL)
        : ScanManager.ScanSource.INVALID;
  }

  public String getPrefix() {
    return this.preferences.getStringOrResource(BluescannerPreferences.PREFIX_KEY, R.string.bluescanner_preferences_PREFIX);
  }

  public String getSuffix() {
    return this.preferences.getStringOrResource(BluescannerPreferences.SUFFIX_KEY, R.string.bluescanner_preferences_SUFFIX);
  }

  public String getShowResponseMode() {
    return this.preferences.getStringOrResource(BluescannerPreferences.SHOW_RESPONSE_SELECT_KEY,
        R.string.bluescanner_preferences_show_response_select_entryValues_default);
  }

  /**
   * Each call builds a new editor over the shared preferences. When the editor has no device item,
   * it loads one from its saver so callers can use item without a null check.
   */
  public ScanActionEditor getSession() {
    ScanActionEditor session = new ScanActionEditor(this.preferences);
    if (session.item == null) { session.item = session.saver.getDevice(); }
    return session;
  }

  public boolean isWireless(AppMode appMode) {
    // Every mode but the office mode counts as wireless, so adding modes changes this result.
    return appMode != AppMode.OFFICE;
  }

  public AppMode getAppMode() {
    return loadAppMode(this.preferences.context);
  }

  public boolean isUnitechAvailable() {
    return ScanDevice_UnitechPA700.getInstance().isScanServiceRunning();
  }

  public boolean isUnitechScanning() {
    return ScanDevice_UnitechPA700.getInstance().isAppInstalled();
  }

  public void connectUnitech() {
    ScanDevice_UnitechPA700.getInstance().startScanService();
  }

  public void disconnectUnitech() {
    ScanDevice_UnitechPA700.getInstance().stopScanService();
  }

  public int getUnitechScanDuration() {
    return this.preferences.getIntegerOrResource(BluescannerPreferences.HW_UNITECH_PA700_SCAN_DURATION_KEY, R.integer.bluescanner_preferences_HW_UNITECH_PA700_SCAN_DURATION);
  }

  public void setDatabase(DatabaseHolder pDatabase) {
    this.database = pDatabase;
  }

  public ResourcePreferences getPreferences() {
    return this.preferences;
  }

  public String getResponseCharset() {
    return this.preferences.getStringOrResource(BluescannerPreferences.HISTORY_RESPONSE_CHARSET_KEY, R.string.bluescanner_preferences_HISTORY_RESPONSE_CHARSET);
  }

  public int getHistoryResponseNotAfterS() {
    return this.preferences.getIntegerOrResource(BluescannerPreferences.HISTORY_RESPONSE_NOT_AFTER_S_KEY, R.integer.bluescanner_preferences_HISTORY_RESPONSE_NOT_AFTER_S);
  }

  /**
   * The stored display name defaults to Build.MODEL. A stored empty string is replaced by
   * Build.MODEL, and that value is written back.
   */
  public String getDeviceModel() {
    String model = preferences.getString(BluescannerPreferences.DISPLAY_NAME_KEY, Build.MODEL);
    if (TextUtils.isEmpty(model)) {
      model = Build.MODEL;
      saveDeviceModel(model);
    }
    return model;
  }

  /**
   * Null or empty input is stored as Build.MODEL, so the display name is never saved empty.
   */
  public void saveDeviceModel(String model) {
    model = TextUtils.isEmpty(model) ? Build.MODEL : model;
    preferences.putString(BluescannerPreferences.DISPLAY_NAME_KEY, model);
  }

  public int getHistoryResponseTimeout() {
    return this.preferences.getIntegerOrResource(BluescannerPreferences.HISTORY_RESPONSE_TIMEOUT_KEY, R.integer.bluescanner_preferences_HISTORY_RESPONSE_TIMEOUT);
  }

  /**
   * Resets the session host and port to the defaults when they differ.
   *
   * @return True if the session was changed.
   */
  public boolean updateSessionIfChanged(final Context context) {
    // Acts only when a context is given and the application's license validator reports invalid.
    // In that case the session's host and port are compared with the resource defaults and reset
    // to them, and INFORM_CHANGE_SERVER_KEY is set so the change can be reported.
    if (context != null &&
            !((TApplication) context.getApplicationContext()).getLicenseValidator().isValid()) {
      ScanActionEditor scanSession = getSession();
      if (!(TextUtils.equals(scanSession.getText(), getHostName())) || scanSession.getValue() != getTcpPort()) {
        scanSession = getSession();
        scanSession.setText(getHostName());
        scanSession.setValue(getTcpPort());
        preferences.putBoolean(BluescannerPreferences.INFORM_CHANGE_SERVER_KEY, Boolean.valueOf(true));
        return true;
      }
    }
    return false;
  }

  /**
   * ScanDevice1 or ScanDevice2 with an INTERNAL scanner gives ON_CLICK; any other input source
   * gives INVALID, because getScanDeviceType returns INVALID for it.
   */
  public TriggerMode getClickMode(final InputSource source) {
    ScanManager.ScanSource type = getScanDeviceType(source);
    // The internal scanner gives ON_CLICK, the Unitech scanner ON_TOUCH, and any other INVALID.
    return type != ScanManager.ScanSource.INTERNAL ? type != ScanManager.ScanSource.HW_UNITECH_PA700 ? TriggerMode.INVALID : TriggerMode.ON_TOUCH : TriggerMode.ON_CLICK;
  }

  /**
   * Stores the connection chosen in the setup.
   *
   * @param settings The settings taken from the setup.
   */
  public void applySetup(final ConnectionSettings settings) {
    // The type stays null for a LOCAL origin or an unmatched protocol; null is then stored as "no
    // connection used" and the session is left untouched.
    ConnectionType type = null;
    if (settings.origin != ConnectionSettings.Origin.LOCAL) {
      // The protocol chooses the type; the server flag picks the server or client form for TCP
      // and WebSocket.
      switch (settings.connectionType) {
        case BLUETOOTH:
          type = ConnectionType.BLUETOOTH_SERVER;
          break;
        case TCP:
          type = settings.serverMode ? ConnectionType.TCP_SERVER : ConnectionType.TCP_CLIENT;
          break;
        case WEB_SOCKETS:
          type = settings.serverMode ? ConnectionType.WEBSOCKET_SERVER : ConnectionType.WEBSOCKET_CLIENT;
          break;
        case OFFICE_ADDIN:
          type = ConnectionType.WEBSOCKET_CLIENT;
          break;
        default:
          break;
      }
    }
    // Auto-connect is stored as chosen, even when no connection type was found.
    preferences.putBoolean(BluescannerPreferences.IO_ONLINE_KEY, Boolean.valueOf(settings.autoConnect));
    preferences.putBoolean(BluescannerPreferences.USE_CONNECTION_KEY, Boolean.valueOf(type != null));
    if (type != null) {
      final ScanActionEditor session = getSession();
      final DeviceSettings item = session.item;
      // The data source settings are rebuilt only when the type changes, so reapplying the same
      // type keeps the existing source settings.
      if (type != item.datasourceType) {
        item.datasourceType = type;
        item.datasourceSettings = AppUtils.createDataSource(type);
        session.saver.configureDevice(session.item);
      }
      // Mirrors the chosen type into DATA_SOURCE_KEY as the value StdIoPreferences derives for it.
      final String typeName = StdIoPreferences.deviceTypeToValue(session.prefs.context, session.item.datasourceType);
      session.prefs.putString(BluescannerPreferences.DATA_SOURCE_KEY, typeName);
      // Makes sure a non-empty display name is stored, since getDeviceModel falls back to
      // Build.MODEL.
      saveDeviceModel(getDeviceModel());
      session.setText(settings.hostName);
      session.setValue(settings.port);
      // In DEMO mode the response settings are left as they were.
      switch (getAppMode()) {
        // In the wireless mode, responses are required and timed except for HTTP and WebSocket
        // connections.
        case WIRELESS: {
          // HTTP and WebSocket connections get no response handling
          if (type != ConnectionType.HTTP_CLIENT && type != ConnectionType.WEBSOCKET_CLIENT && type != ConnectionType.WEBSOCKET_SERVER) {
            session.setResponseRequired(true);
            session.setResponseTimeout(getHistoryResponseTimeout());
          } else {
            session.setResponseRequired(false);
          }
          break;
        }
        case OFFICE:
          session.setResponseRequired(false);
          break;
        default:
          break;
      }
      // Each of the three SSL fields is set on a fresh getState() result and saved on its own.
      // When a connection type has no SSL config (null state), the step is skipped, and a null
      // keystore path is stored as an empty string.
      SslConfig sslConfig = session.getState();
      if (sslConfig != null) {
        sslConfig.sslEnabled = settings.useSsl;
        session.saver.configureDevice(session.item);
      }
      sslConfig = session.getState();
      if (sslConfig != null) {
        sslConfig.keystoreEnabled = settings.useCustomKeystore;
        session.saver.configureDevice(session.item);
      }
      final String path = settings.keystoreLocation;
      sslConfig = session.getState();
      if (sslConfig != null) {
        sslConfig.keystoreFile = path == null ? "" : path;
        session.saver.configureDevice(session.item);
      }
    }
  }

  /**
   * Null is passed as the default here and in the two getters below, so callers should expect a
   * null set when nothing is stored.
   */
  public Set<String> getIgnoredKeys() {
    return this.preferences.getStringSet(BluescannerPreferences.FEEDBACK_FAILURE_KEY, (Set<String>) null);
  }

  public Set<String> getRequiredKeys() {
    return this.preferences.getStringSet(BluescannerPreferences.FEEDBACK_STATUS_CHANGE_KEY, (Set<String>) null);
  }

  public Set<String> getOptionalKeys() {
    return this.preferences.getStringSet(BluescannerPreferences.FEEDBACK_SUCCESS_KEY, (Set<String>) null);
  }

  /**
   * Defaults to true when unset; synchronized with setAutoConnect and syncAutoConnect on the same
   * monitor.
   */
  public synchronized boolean isAutoConnect() {
    return this.preferences.getBoolean(BluescannerPreferences.IO_ONLINE_KEY, Boolean.valueOf(true));
  }

  public synchronized void setAutoConnect(final boolean enabled) {
    this.preferences.putBoolean(BluescannerPreferences.IO_ONLINE_KEY, Boolean.valueOf(enabled));
  }

  /**
   * The port and host name come only from resources, not from stored preferences;
   * updateSessionIfChanged resets the session to these values.
   */
  public int getTcpPort() {
    return this.preferences.context.getResources().getInteger(R.integer.bluescanner_preferences_TCP_PORT);
  }

  public String getHostName() {
    return this.preferences.context.getString(R.string.bluescanner_preferences_HOST_NAME);
  }

  /**
   * Created once and cached, with initScanners run only at creation; not synchronized, so parallel
   * first calls can each build a manager.
   */
  public Preferences getConnectionManager() {
    if (manager == null) {
      final ResourcePreferences preferences = this.preferences;
      final Preferences manager = new Preferences(preferences.context, preferences);
      manager.initScanners(preferences.context, true);
      this.manager = manager;
    }
    return this.manager;
  }

  public synchronized void syncAutoConnect() {
    preferences.putBoolean(BluescannerPreferences.IO_ONLINE_KEY, Boolean.valueOf(isUseConnection()));
  }

  public boolean isUseConnection() {
    return preferences.getBooleanOrResource(BluescannerPreferences.USE_CONNECTION_KEY, R.bool.bluescanner_preferences_USE_CONNECTION);
  }

  /**
   * True only when a connection is configured and auto-connect is on; either flag alone is not
   * enough.
   */
  public boolean isConnectionActive() {
    return isUseConnection() && isAutoConnect();
  }

  /*
   * ----------------------------------------
   * Form configuration
   * ----------------------------------------
   */

  /**
   * @return The input form.
   */
  public Form getInputForm() {
    final InputFormManager formManager = InputFormManager.getInstance();
    final String typeName = preferences.getStringOrResource(BluescannerPreferences.INPUTFORM_TYPE_KEY, R.string.bluescanner_preferences_INPUTFORM_TYPE);
    final String formName = preferences.getStringOrResource(BluescannerPreferences.INPUTFORM_NAME_KEY, R.string.bluescanner_preferences_INPUTFORM_NAME);

    // A null or unknown stored type name falls back to STANDARD instead of throwing.
    Form.FormType formType = Form.FormType.STANDARD;
    if (typeName != null) {
      try {
        formType = Form.FormType.valueOf(typeName);
      } catch (IllegalArgumentException e) {
        // ignore
      }
    }
    Form form;
    // If the named form fails to load, the built-in form is returned, so this never returns a
    // form-load error.
    try {
      form = formManager.loadForm(formType, formName);
    } catch (FormException fe) {
      form = formManager.loadBuiltInForm();
    }
    return form;
  }

  /**
   * Saves the form and its type.
   *
   * @param form The form to save.
   */
  public void saveForm(final Form form) {
    // Stores the values getInputForm reads back; the type's toString must match the enum name for
    // valueOf to restore it.
    preferences.putString(BluescannerPreferences.INPUTFORM_TYPE_KEY, form.getType().toString());
    preferences.putString(BluescannerPreferences.INPUTFORM_NAME_KEY, form.getFileNameForConfig());
  }

  public int getHistoryMaxUnsent() {
    return preferences.getIntegerOrResource(BluescannerPreferences.HISTORY_MAX_UNSENT_KEY, R.integer.bluescanner_preferences_HISTORY_MAX_UNSENT);
  }

  public int getSendErrorsMax() {
    return preferences.getIntegerOrResource(BluescannerPreferences.SEND_ERRORS_MAX_KEY, R.integer.bluescanner_preferences_SEND_ERRORS_MAX);
  }

  /**
   * @return The closure delay value in milliseconds.
   */
  public int getCloseDelayMs() {
    // The stored value is in seconds; for example, 5 becomes 5000 ms.
    return preferences.getIntegerOrResource(BluescannerPreferences.DISALLOW_CLOSE_FOR_S_KEY, R.integer.bluescanner_preferences_DISALLOW_CLOSE_FOR_S) * 1000;
  }

  public boolean isAutoClose(AppMode mode) {
    // In office mode responses only show in the toolbar, so a response view closes by itself.
    return mode == AppMode.OFFICE;
  }

  /**
   * @return The response delay value in milliseconds.
   */
  public int getResponseNotAfterMs() {
    // Seconds to milliseconds, as in getCloseDelayMs: 30 becomes 30000.
    return getHistoryResponseNotAfterS() * 1000;
  }

  /**
   * @return The offline retry interval.
   */
  public int getOfflineRetryInterval() {
    return preferences.getIntegerOrResource(BluescannerPreferences.OFFLINE_RETRY_INTERVAL_KEY, R.integer.bluescanner_preferences_OFFLINE_RETRY_INTERVAL);
  }

  /**
   * @return The history size.
   */
  public int getHistorySize() {
    return preferences.getIntegerOrResource(BluescannerPreferences.HISTORY_SIZE_KEY, R.integer.bluescanner_preferences_HISTORY_SIZE);
  }

  public boolean isHistoryResponseRequired() {
    return preferences.getBooleanOrResource(BluescannerPreferences.HISTORY_RESPONSE_REQUIRED_KEY, R.bool.bluescanner_preferences_HISTORY_RESPONSE_REQUIRED);
  }

  /**
   * Maps the orientation setting ('AUTO' by default) to an activity screen orientation value.
   * Values other than the four fixed orientations give the sensor orientation (4).
   *
   * @return The screen orientation value.
   */
  public int getOrientation() {
    // These are the Android ActivityInfo screen orientation constants: 0 landscape, 1 portrait, 8
    // reverse landscape, 9 reverse portrait.
    switch (preferences.getString(BluescannerPreferences.SCREEN_ORIENTATION_TYPE_KEY, "AUTO")) {
      case "LANDSCAPE":
        return 0;
      case "REVERSE_LANDSCAPE":
        return 8;
      case "PORTRAIT":
        return 1;
      case "REVERSE_PORTRAIT":
        return 9;
      default:
        return 4;
    }
  }

  /**
   * @return The database holder, opened on first use.
   */
  public synchronized DatabaseHolder getDatabase() {
    // Opened writable on first use; parallel first calls wait for the one that creates it.
    if (database == null) {
      // The holder keeps the writable database for the life of this config unless setDatabase
      // replaces it.
      final DatabaseHelper helper = new DatabaseHelper(preferences.context);
      final SQLiteDatabase db = helper.getWritableDatabase();
      database = new DatabaseHolder(db);
    }
    return database;
  }

  /**
   * Synchronized with setState, so a write on one thread is seen by reads on others.
   */
  public synchronized int getState() {
    return this.state;
  }

  public synchronized void setState(final int pState) {
    this.state = pState;
  }

  /**
   * Confirmation dialog mode.
   */
  public enum PromptMode {
    NEVER, ON_ERROR, ALWAYS;
  }

  /**
   * loadAppMode falls back to WIRELESS, and isWireless treats DEMO as wireless too.
   */
  public enum AppMode {
    WIRELESS, OFFICE, DEMO
  }

  /**
   * parseAlertMode builds BOTH from the SOUND and VIBRATE names.
   */
  public enum AlertMode {
    NONE, SOUND, VIBRATE, BOTH
  }

  public enum TriggerMode {
    INVALID, ON_CLICK, ON_TOUCH
  }

  /* The source a scan comes from. */
  public enum InputSource {
    /**
     * Only ScanDevice1 and ScanDevice2 map to a configured scanner in getScanDeviceType.
     */
    Invalid, ScanDevice1, ScanDevice2, ManualInput, FormInput, HardwareButton, TestData
  }

}
