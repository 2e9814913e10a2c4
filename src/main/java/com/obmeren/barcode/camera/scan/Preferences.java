/*
 * Keeps the app's camera-scanner settings in ResourcePreferences, mirrors them into the separate
 * keys the ZXing capture code reads, and drives an Android preference screen for them.
 * initPreferences finds each known preference on the screen, registers this object as its change
 * listener, loads its initial state, and keeps the found widgets in fields. onPreferenceChange
 * stores each new value and calls the matching sync method to write the ZXing key; several ZXing
 * keys are "disable" flags, so those sync methods write the inverted value. initScanners must run
 * before getSelectedScanner, initPreferences or a camera-scanner change, because they all use
 * scannerRegistry. The initializing flag lets initPreferences replay values through the listener
 * without showing the external-scanner warning.
 */
package com.obmeren.barcode.camera.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.common.AppUtils;
import app.preferences.ResourcePreferences;
import app.support.CameraSupport;
import app.scanner.zxing.settings.ZxingSettings;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.zxing.activity.CaptureActivityV2;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** Handling of preferences and options. */
public class Preferences implements Preference.OnPreferenceChangeListener {

    /**
     * Static, so every instance shares it; the sync methods use it to trace each ZXing key after
     * it is committed.
     */
    public static Logger log = LogManager.getLogger("ACME ZxingPreferences");

    /**
     * Holds the application context rather than an activity, so the object can outlive a screen;
     * it is null when the constructor gets a null context.
     */
    public Context appContext;
    /**
     * All app keys and mirrored ZXing keys are read and written through this store.
     */
    public ResourcePreferences preferences;

    /**
     * Assigned only by initScanners and null until then.
     */
    public ScanOptionRegistry scannerRegistry;

    /**
     * The preference fields are filled by initPreferences through bindPreference and stay null
     * when the screen lacks the key; every use checks for null first.
     */
    public Preference formatsPreference;
    public Preference secondaryFormatsPreference;
    public Preference autoFocusPreference;
    public Preference autoFocusModePreference;
    public Preference autoFocusDelayPreference;
    public Preference frontLightPreference;
    public Preference flashLegacyPreference;
    public Preference beepPreference;
    public Preference invertScanPreference;
    public Preference barcodeSceneModePreference;
    public Preference meteringPreference;
    public Preference exposurePreference;
    public Preference continuousFocusPreference;
    public Preference removeSymbologyIdPreference;
    public Preference scannerSettingsPreference;


    /**
     * False until initPreferences checks for a camera; it then controls whether the scanner list
     * is enabled and which summary it shows.
     */
    public boolean scannerAvailable;
    
    /**
     * When false, initPreferences disables the scanner list even if a camera exists.
     */
    public boolean barcodeScanEnabled = true;
    
    /** The singleton instance. */  
    public static Preferences instance;

    /**
     * True only while initPreferences runs, so its direct calls to onPreferenceChange can tell a
     * replayed value from a user choice.
     */
    public boolean initializing = false;    
    
    /**
     * scannerAvailable starts false; initPreferences sets the real value.
     */
    public Preferences(Context context, ResourcePreferences preferences) {
        this.preferences = preferences;
        this.appContext = context != null ? context.getApplicationContext() : null;

        scannerAvailable = false;
    }

    /** Get singleton instance. */
    public static Preferences getInstance(Context context) {
        // Created on first use with the first caller's context; later calls return the same object
        // and ignore their context.
        if (instance == null) {
            instance = new Preferences(context, new ResourcePreferences(context, true));
        }

        return instance;
    }

    /** Initializes the list of available scan options. */
    public final void initScanners(Context context, boolean registerBuildInScanners) {
        // The registry is also shared through its own static field; it is built once, with the
        // context of the first call.
        if (ScanOptionRegistry.instance == null) {
            ScanOptionRegistry.instance = new ScanOptionRegistry(context);
        }
        // Later calls to initScanners with a different context still reuse the existing registry.
        scannerRegistry = ScanOptionRegistry.instance;

        // Built-in options are added only when the caller asks; otherwise the registry keeps
        // whatever it already holds.
        if (registerBuildInScanners) {
            scannerRegistry.registerOptions(context, CaptureActivityV2.class, CaptureActivityV2.class);
        }
    }

    /** Get selected scan option. */
    public ScanOption getSelectedScanner() {
        // Get the configured camera scanner.
        String selected = preferences.getStringOrResource(ZxingSettings.cameraScannerKey, R.string.ZXING_CAMERA_SCANNER);
        // Uses the stored scanner key, or the resource default if none is stored. A lookup that
        // throws is logged and treated as "not found". Either way, a missing option falls back to
        // the registry default, which may itself be null.
        ScanOption scanner = null;
        if (selected != null) {
            try {
                scanner = scannerRegistry.findByKey(selected);
            } catch (Throwable e) {
                log.info("Error while creating barcode scanner from %s", e, new Object[]{selected});
            }
        }

        if (scanner == null) {
            // No scanner selected, use default scanner.
            scanner = scannerRegistry.getDefaultOption();
        }
        return scanner;
    }

    /**
     * The charset to use.
     * Null for default charset.
     */
    public String getCharset() {
        // A missing value and the literal "DEFAULT" both return null. For example, a stored
        // "DEFAULT" gives null, and a stored "UTF-8" is returned as it is.
        String charset = preferences.getString(ZxingSettings.defaultCharsetKey, (String)null);
        if (charset == null || charset.equals("DEFAULT")) {
            charset = null; // meaning: "use default" for ZXing
        }
        return charset;
    }

    /** Whether auto-focus is enabled. */
    public boolean isAutoFocusEnabled() {
        // Unlike the getters below, the fallback here is a literal true, not a resource value.
        return preferences.getBoolean(ZxingSettings.autoFocusEnabledKey, true);
    }
    
    /**
     * The getters below read the app key and fall back to a boolean resource when the key is
     * unset; the sync methods derive the ZXing keys from them.
     */
    public boolean isBarcodeSceneMode() {
        return preferences.getBooleanOrResource(ZxingSettings.barcodeSceneModeKey, R.bool.ZXING_BARCODE_SCENE_MODE);
    }

    public boolean isContinuousFocus() {
        return preferences.getBooleanOrResource(ZxingSettings.continuousFocusKey, R.bool.ZXING_CONTINUOUS_FOCUS);
    }

    /** Whether front light (flash) support is enabled. */
    public boolean isFlashEnabled() {
        return preferences.getBooleanOrResource(ZxingSettings.flashEnabledKey, R.bool.ZXING_FLASH_ENABLED);
    }

    public boolean isFlashLegacyMode() {
        return preferences.getBooleanOrResource(ZxingSettings.flashLegacyModeKey, R.bool.ZXING_FLASH_LEGACY_MODE);
    }

    public boolean isInvertScan() {
        return preferences.getBooleanOrResource(ZxingSettings.invertScanKey, R.bool.ZXING_INVERT_SCAN);
    }

    public boolean isMetering() {
        return preferences.getBooleanOrResource(ZxingSettings.meteringKey, R.bool.ZXING_METERING);
    }

    public boolean isSilentScan() {
        return preferences.getBooleanOrResource(ZxingSettings.silentScanKey, R.bool.ZXING_SILENT_SCAN);
    }

    /**
     * The ZXing key is a disable flag, so the value is inverted: scene mode on writes false. The
     * trace reads the flag back from the underlying store after the commit.
     */
    public final void syncBarcodeSceneModeToZxing() {
        boolean disableSceneMode = !this.isBarcodeSceneMode();
        this.preferences.getEditor().putBoolean("preferences_disable_barcode_scene_mode", disableSceneMode);
        this.preferences.commit();
        log.trace("***** updateBarcodeSceneMode_ToZxing: %s -> %s", "preferences_disable_barcode_scene_mode",
                this.preferences.preferences.getBoolean("preferences_disable_barcode_scene_mode", true));
    }

    /**
     * Inverted like the scene-mode flag: continuous focus on writes
     * preferences_disable_continuous_focus = false.
     */
    public final void syncContinuousFocusToZxing() {
        boolean disableContinuousFocus = !this.isContinuousFocus();
        this.preferences.getEditor().putBoolean("preferences_disable_continuous_focus", disableContinuousFocus);
        this.preferences.commit();
        log.trace("***** updateContinuousFocus_ToZxing: %s -> %s", "preferences_disable_continuous_focus",
                this.preferences.preferences.getBoolean("preferences_disable_continuous_focus", true));
    }

    /**
     * Reads the exposure setting directly, since there is no getter for it, and writes the inverse
     * to the ZXing disable flag.
     */
    public final void syncExposureToZxing() {
        boolean disableExposure = !this.preferences.getBooleanOrResource(ZxingSettings.exposureKey, R.bool.ZXING_EXPOSURE);
        this.preferences.getEditor().putBoolean("preferences_disable_exposure", disableExposure);
        this.preferences.commit();
        log.trace("***** updateExposure_ToZxing: %s -> %s", "preferences_disable_exposure",
                this.preferences.preferences.getBoolean("preferences_disable_exposure", true));
    }

    /** Called when a preference is changed. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null preference rejects the change.
        if (preference == null) {
            return false;
        }

        final Context context = preference.getContext();
        String key = preference.getKey();
        // This check is a separate if, not part of the else-if chain below, so the chain is still
        // tested after it runs.
        if (key.equals(ZxingSettings.autoFocusEnabledKey)) {
            // The cast expects a Boolean; any other type throws ClassCastException.
            boolean autoFocusEnabled = (Boolean)newValue;
            // Also write legacy ZXING version of same setting.
            if (preferences.putBoolean(ZxingSettings.autoFocusEnabledKey, autoFocusEnabled)) {
                // Runs only when the app key was written. It mirrors the stored value, read back
                // through isAutoFocusEnabled, into the legacy ZXing key.
                preferences.putBoolean("preferences_auto_focus", isAutoFocusEnabled());
            }
            // The delay is usable only with auto-focus on and continuous focus off. For example,
            // (true, false) enables it, while (true, true) or (false, false) disables it.
            updateAutoFocusDelayEnabled(autoFocusEnabled, isContinuousFocus());
        }
        if (key.equals(ZxingSettings.autoFocusModeKey)) {
            if (autoFocusModePreference != null) {
                // Only the summary changes here. Returning true lets the preference framework
                // persist the value, and an unknown or null string is shown as ScanMode.Normal.
                updateAutoFocusSummary(AppUtils.parseEnumOr(ScanMode.class, (String)newValue, ScanMode.Normal));
            }
        }
        else if (key.equals(ZxingSettings.autoFocusDelayKey)) {
            // Display the selected auto-focus delay.
            if (autoFocusDelayPreference != null) {
                // An empty edit box is shown as "0". A value that is not a String skips to the
                // catch, which formats it unchanged.
                try {
                    String value = (String)newValue;
                    if (value.length() == 0) {
                        autoFocusDelayPreference.setSummary(context.getString(R.string.zxing_preferences_auto_focus_delay_summary, "0"));
                    } else {
                        autoFocusDelayPreference.setSummary(context.getString(R.string.zxing_preferences_auto_focus_delay_summary, newValue));
                    }
                } catch (ClassCastException e) {
                    autoFocusDelayPreference.setSummary(context.getString(R.string.zxing_preferences_auto_focus_delay_summary, newValue));
                }
            }
        }
        else if (key.equals(ZxingSettings.batchPauseKey)) {
            // Display the selected batch pause.
            try {
                // Format arguments accept any object, so the long that initPreferences passes in
                // formats directly. The catch shows "1000" instead.
                preference.setSummary(context.getString(R.string.zxing_preferences_batch_pause_summary, newValue));
            } catch (ClassCastException e) {
                preference.setSummary(context.getString(R.string.zxing_preferences_batch_pause_summary, "1000"));
            }
        }
        else if (key.equals(ZxingSettings.flashEnabledKey)) {
            // A stored change rewrites the ZXing front-light mode. The legacy-flash option is
            // enabled only while flash is on, but a later camera-scanner change can override that.
            boolean flashModeEnabled = (Boolean)newValue;
            // Also write legacy ZXING version of same setting.
            if (preferences.putBoolean(ZxingSettings.flashEnabledKey, flashModeEnabled)) {
                syncFrontLightMode();
            }
            if (flashLegacyPreference != null) {
                flashLegacyPreference.setEnabled(flashModeEnabled);
            }
        }
        else if (key.equals(ZxingSettings.silentScanKey)) {
            // The ZXing key has the opposite sense. For example, silent scan true writes
            // preferences_play_beep = false.
            boolean silentScan = (boolean)(Boolean)newValue;
            // Also write legacy ZXING version of same setting.
            if (preferences.putBoolean(ZxingSettings.silentScanKey, silentScan)) {
                boolean playBeep = !isSilentScan();
                preferences.getEditor().putBoolean("preferences_play_beep", playBeep);
                preferences.commit();
            }
        } else if (key.equals(ZxingSettings.invertScanKey) ) {
            boolean invertScan = (Boolean)newValue;
            // Also write legacy ZXING version of same setting.
            if (preferences.putBoolean(ZxingSettings.invertScanKey, invertScan) ) {
                syncInvertScan();
            }
        }
        else if (key.equals(ZxingSettings.orientationKey) ) {
            // Stores the orientation, then rewrites the ZXing invert-scan key from the stored
            // invert setting.
            String orientationMode = (String)newValue;
            if (preferences.putString(ZxingSettings.orientationKey, orientationMode) ) {
                syncInvertScan();
            }
        }
        else if (key.equals(ZxingSettings.barcodeSceneModeKey) ) {
            // The same pattern applies to scene mode, metering, exposure and continuous focus:
            // store the app key, then mirror it only if the write succeeded.
            boolean barcodeSceneMode = (boolean)(Boolean)newValue;
            // Also write legacy ZXING version of same setting.
            if (preferences.putBoolean(ZxingSettings.barcodeSceneModeKey, barcodeSceneMode) ) {
                syncBarcodeSceneModeToZxing();
            }
        }
        else if (key.equals(ZxingSettings.meteringKey) ) {
            boolean metering = (boolean)(Boolean)newValue;
            // Also write legacy ZXING version of same setting.
            if (preferences.putBoolean(ZxingSettings.meteringKey, metering)) {
                syncMetering();
            }
        }
        else if (key.equals(ZxingSettings.exposureKey) ) {
            boolean exposure = (boolean)(Boolean)newValue;
            // Also write legacy ZXING version of same setting.
            if (preferences.putBoolean(ZxingSettings.exposureKey, exposure) ) {
                syncExposureToZxing();
            }
        }
        else if (key.equals(ZxingSettings.continuousFocusKey) ) {
            boolean continuousFocus = (boolean)(Boolean)newValue;
            // Also write legacy ZXING version of same setting.
            if (preferences.putBoolean(ZxingSettings.continuousFocusKey, continuousFocus)) {
                syncContinuousFocusToZxing();
            }
            // Uses the new continuous-focus value directly, and the stored auto-focus value.
            updateAutoFocusDelayEnabled(isAutoFocusEnabled(), continuousFocus);
        }
        else if (key.equals(ZxingSettings.removeSymbologyIdKey)) {
            // This value is only stored; no ZXing key is derived from it.
            boolean removeSymbologyId = (boolean)(Boolean)newValue;
            preferences.putBoolean(ZxingSettings.removeSymbologyIdKey, removeSymbologyId);
        }
        else if (key.equals(ZxingSettings.cameraScannerKey)) {
            // An unknown key returns false, so the list keeps its old value.
            ScanOption scanOption = scannerRegistry.findByKey(newValue.toString());
            if (scanOption == null) {
                return false;
            }

            // Warn if an external scanner is selected.
            boolean useExternalScanner = !scanOption.isBuiltIn();
            // The warning is skipped during initPreferences, so opening the screen with an
            // external scanner already saved does not show the dialog.
            if (!initializing && useExternalScanner) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(R.string.zxing_preferences_external_scanner_selected_dialog_title);
                dialogBuilder.setMessage(R.string.zxing_preferences_external_scanner_selected_dialog_message);
                dialogBuilder.setPositiveButton(R.string.zxing_preferences_external_scanner_selected_dialog_ok, null);
                dialogBuilder.show();
            }

            // Every camera option bound on the screen is disabled for an external scanner and
            // enabled again for a built-in one.
            if (autoFocusPreference != null) {
                autoFocusPreference.setEnabled(!useExternalScanner);
            }
            if (autoFocusModePreference != null) {
                autoFocusModePreference.setEnabled(!useExternalScanner);
            }
            if (formatsPreference != null) {
                formatsPreference.setEnabled(!useExternalScanner);
            }
            if (secondaryFormatsPreference != null) {
                secondaryFormatsPreference.setEnabled(!useExternalScanner);
            }
            if (frontLightPreference != null) {
                frontLightPreference.setEnabled(!useExternalScanner);
            }
            if (flashLegacyPreference != null) {
                flashLegacyPreference.setEnabled(!useExternalScanner);
            }
            if (beepPreference != null) {
                beepPreference.setEnabled(!useExternalScanner);
            }
            if (invertScanPreference != null) {
                invertScanPreference.setEnabled(!useExternalScanner);
            }
            if (barcodeSceneModePreference != null) {
                barcodeSceneModePreference.setEnabled(!useExternalScanner);
            }
            if (meteringPreference != null) {
                meteringPreference.setEnabled(!useExternalScanner);
            }
            if (exposurePreference != null) {
                exposurePreference.setEnabled(!useExternalScanner);
            }
            if (continuousFocusPreference != null) {
                continuousFocusPreference.setEnabled(!useExternalScanner);
            }
            if (removeSymbologyIdPreference != null) {
                removeSymbologyIdPreference.setEnabled(!useExternalScanner);
            }

            // Update scanner summary text.
            preference.setSummary(context.getString(R.string.zxing_preferences_camera_scanner_summary, scanOption.getTitle()));

            // Update scanner settings.
            updateSettingsEnabled(scannerSettingsPreference, scanOption, false);
        }
        // Returning true lets the framework persist newValue, including for keys that no branch
        // handles.
        return true;
    }

    /** Updates front_light_mode ZXING settings. */
    public final void syncFrontLightMode() {
        // Stores the enum's string form, ON or OFF, under the ZXing key.
        preferences.putString("preferences_front_light_mode", isFlashEnabled() ? FrontLightMode.ON.toString() : FrontLightMode.OFF.toString());
    }
    
    /** Updates invert_scan ZXING settings. */
    public final void syncInvertScan() {
        // Unlike the disable flags, this key has the same sense as the app setting, and the trace
        // defaults to false.
        boolean invertScan = isInvertScan();
        preferences.getEditor().putBoolean("preferences_invert_scan", invertScan);
        preferences.commit();
        log.trace("***** updateInvertScan_ToZxing: %s -> %s", "preferences_invert_scan",
                this.preferences.preferences.getBoolean("preferences_invert_scan", false));
    }
   
   /**
    * Inverted: metering on writes preferences_disable_metering = false.
    */
   public final void syncMetering() {
        boolean disableMetering = !this.isMetering();
        this.preferences.getEditor().putBoolean("preferences_disable_metering", disableMetering);
        this.preferences.commit();
        log.trace("***** updateMetering_ToZxing: %s -> %s", "preferences_disable_metering",
                this.preferences.preferences.getBoolean("preferences_disable_metering", true));
    }
   
    /** Writes all settings to the ZXING settings. */
    public void syncAll() {
        // Rewrites every mirrored ZXing key in one pass. Each step writes a different key, and the
        // beep and auto-focus writes match the listener branches for those settings.
        syncFrontLightMode();
        boolean playBeep = !isSilentScan();
        preferences.getEditor().putBoolean("preferences_play_beep", playBeep);
        preferences.commit();
        syncInvertScan();
        syncBarcodeSceneModeToZxing();
        syncMetering();
        syncExposureToZxing();
        preferences.putBoolean("preferences_auto_focus", isAutoFocusEnabled());
        syncContinuousFocusToZxing();
    }

    /**
     * Both stored lists are copied into lists and appended, 1D names first. A name that is not a
     * BarcodeFormat constant makes valueOf throw IllegalArgumentException.
     */
    public Collection<BarcodeFormat> getDecodeFormats() {
        List<String> listNames1D = new ArrayList<String>();
        List<String> listNames2D = new ArrayList<String>();

        // Missing sets fall back to empty sets, so the size checks below never see null.
        listNames1D.addAll(preferences.getStringSet(ZxingSettings.barcode1dListKey, new HashSet<String>()));
        listNames2D.addAll(preferences.getStringSet(ZxingSettings.barcode2dListKey, new HashSet<String>()));

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // With both sets empty, every format is returned. For example, 1D {"EAN_13"} with 2D {}
        // returns just [EAN_13].
        if (listNames1D.size() == 0 && listNames2D.size() == 0) {
            formats.addAll(Arrays.asList(BarcodeFormat.values()));
        } else {
            for (int i = 0; i < listNames1D.size(); i++) {
                formats.add(BarcodeFormat.valueOf(listNames1D.get(i)));
            }
            for (int i = 0; i < listNames2D.size(); i++) {
                formats.add(BarcodeFormat.valueOf(listNames2D.get(i)));
            }
        }
        return formats;
    }


    /**
     * Needs scannerRegistry from initScanners. Several branches cast to CheckBoxPreference,
     * EditTextPreference or ListPreference, so each key must be bound to that widget type on the
     * screen.
     */
    public void initPreferences(PreferenceScreen rootPreferenceScreen) {
        final Context context = rootPreferenceScreen.getContext();

        // Set before any direct listener call below so the external-scanner dialog stays hidden.
        this.initializing = true;

        //--------------------------------------------------------------------------------------------------------------
        // Camera preferences
        //--------------------------------------------------------------------------------------------------------------

        boolean hasCameraScannerPreference = (rootPreferenceScreen.findPreference(ZxingSettings.cameraScannerKey) != null);

        // Read again by updateSettingsEnabled, which checks for a camera on its own.
        this.scannerAvailable = CameraSupport.hasCamera(context);

        // Each camera option is made dependent on the camera-scanner list only when that list
        // exists on the screen, because setDependency needs its key present.
        autoFocusPreference = bindPreference(rootPreferenceScreen, ZxingSettings.autoFocusEnabledKey);
        if (autoFocusPreference != null) {
            if (hasCameraScannerPreference) {
                autoFocusPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)autoFocusPreference).setChecked(isAutoFocusEnabled());
        }

        autoFocusModePreference = bindPreference(rootPreferenceScreen, ZxingSettings.autoFocusModeKey);
        if (autoFocusModePreference != null) {
            if (hasCameraScannerPreference) {
                autoFocusModePreference.setDependency(ZxingSettings.cameraScannerKey);
            }
        }

        // The summary shows the stored delay, or the integer resource default when none is stored.
        Preference delayPreference = bindPreference(rootPreferenceScreen, ZxingSettings.autoFocusDelayKey);
        if (delayPreference != null) {
            if (hasCameraScannerPreference) {
                delayPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            autoFocusDelayPreference = delayPreference;

            // Update summary.
            autoFocusDelayPreference.setSummary(context.getString(R.string.zxing_preferences_auto_focus_delay_summary, preferences.getLongOrResource(ZxingSettings.autoFocusDelayKey, R.integer.ZXING_AUTO_FOCUS_DELAY)));
        }


        // This preference uses findPreference, not bindPreference, so its changes do not reach
        // this listener.
        Preference batchEnabledPreference = rootPreferenceScreen.findPreference(ZxingSettings.batchEnabledKey);
        if (batchEnabledPreference != null) {
            if (hasCameraScannerPreference) {
                batchEnabledPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)batchEnabledPreference).setChecked(preferences.getBooleanOrResource(ZxingSettings.batchEnabledKey, R.bool.ZXING_BATCH_ENABLED));
        }

        // The batch pause depends on the batch-enabled checkbox, with no check that it exists on
        // the screen.
        Preference batchPausePreference = bindPreference(rootPreferenceScreen, ZxingSettings.batchPauseKey);
        if (batchPausePreference != null) {
            batchPausePreference.setDependency(ZxingSettings.batchEnabledKey);

            // update text edit box & summary
            long pauseMillis = preferences.getLongOrResource(ZxingSettings.batchPauseKey, R.integer.ZXING_BATCH_PAUSE);
            ((EditTextPreference)batchPausePreference).setText(String.valueOf(pauseMillis));
            // Calls the listener directly, only to build the summary from the long value.
            onPreferenceChange(batchPausePreference, pauseMillis);
        }

        formatsPreference = bindPreference(rootPreferenceScreen, ZxingSettings.barcode1dListKey);
        if (formatsPreference != null) {
            if (hasCameraScannerPreference) {
                formatsPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
        }

        secondaryFormatsPreference = bindPreference(rootPreferenceScreen, ZxingSettings.barcode2dListKey);
        if (secondaryFormatsPreference != null) {
            if (hasCameraScannerPreference) {
                secondaryFormatsPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
        }

        frontLightPreference = bindPreference(rootPreferenceScreen, ZxingSettings.flashEnabledKey);
        if (frontLightPreference != null) {
            if (hasCameraScannerPreference) {
                frontLightPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)frontLightPreference).setChecked(isFlashEnabled());
        }

        flashLegacyPreference = bindPreference(rootPreferenceScreen, ZxingSettings.flashLegacyModeKey);
        if (flashLegacyPreference != null) {
            if (hasCameraScannerPreference) {
                flashLegacyPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)flashLegacyPreference).setChecked(isFlashLegacyMode());
        }

        beepPreference = bindPreference(rootPreferenceScreen, ZxingSettings.silentScanKey);
        if (beepPreference != null) {
            if (hasCameraScannerPreference) {
                beepPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)beepPreference).setChecked(isSilentScan());
        }

        invertScanPreference = bindPreference(rootPreferenceScreen, ZxingSettings.invertScanKey);
        if (invertScanPreference != null) {
            if (hasCameraScannerPreference) {
                invertScanPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)invertScanPreference).setChecked(isInvertScan());
        }
        
        barcodeSceneModePreference = bindPreference(rootPreferenceScreen, ZxingSettings.barcodeSceneModeKey);
        if (barcodeSceneModePreference != null) {
            if (hasCameraScannerPreference) {
                barcodeSceneModePreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)barcodeSceneModePreference).setChecked(isBarcodeSceneMode());
        }

        meteringPreference = bindPreference(rootPreferenceScreen, ZxingSettings.meteringKey);
        if (meteringPreference != null) {
            if (hasCameraScannerPreference) {
                meteringPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)meteringPreference).setChecked(isMetering());
        }

        exposurePreference = bindPreference(rootPreferenceScreen, ZxingSettings.exposureKey);
        if (exposurePreference != null) {
            if (hasCameraScannerPreference) {
                exposurePreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)exposurePreference).setChecked(preferences.getBooleanOrResource(ZxingSettings.exposureKey, R.bool.ZXING_EXPOSURE));
        }
        

        continuousFocusPreference = bindPreference(rootPreferenceScreen, ZxingSettings.continuousFocusKey);
        if (continuousFocusPreference != null) {
            if (hasCameraScannerPreference) {
                continuousFocusPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)continuousFocusPreference).setChecked(isContinuousFocus());
        }

        //--------------------------------------------------------------------------------------------------------------
        // Charset preferences
        //--------------------------------------------------------------------------------------------------------------

        Preference charsetPreference = bindPreference(rootPreferenceScreen, ZxingSettings.defaultCharsetKey);
        // Looks for the stored charset among the list's entry values; no match, or a null charset,
        // keeps index 0. For example, a charset equal to entry 2 selects index 2, while a null
        // charset skips the loop.
        if (charsetPreference != null) {
            String[] charsetValues = context.getResources().getStringArray(R.array.zxing_preferences_charset_entryValues);
            String charset = getCharset();
            int charsetIndex = 0;
            for (int i = 0; charset != null && i < charsetValues.length; i++) {
                if (charsetValues[i].equals(charset)) {
                    charsetIndex = i;
                    charset = null;
                    break;
                }
            }

            ((ListPreference)charsetPreference).setValueIndex(charsetIndex);

            if (hasCameraScannerPreference) {
                charsetPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
        }
        

        removeSymbologyIdPreference = bindPreference(rootPreferenceScreen, ZxingSettings.removeSymbologyIdKey);
        if (removeSymbologyIdPreference != null) {
            if (hasCameraScannerPreference) {
                removeSymbologyIdPreference.setDependency(ZxingSettings.cameraScannerKey);
            }
            ((CheckBoxPreference)removeSymbologyIdPreference).setChecked(preferences.getBooleanOrResource(ZxingSettings.removeSymbologyIdKey, R.bool.ZXING_REMOVE_SYMBOLOGY_ID));
        }
        

        //--------------------------------------------------------------------------------------------------------------
        // Scanner preferences
        //--------------------------------------------------------------------------------------------------------------
        // Listen to user changes to update UI.
        // (Do this before setting initial value to update summary text.)
        Preference scannerListPreference = bindPreference(rootPreferenceScreen, ZxingSettings.cameraScannerKey);
        // The list is bound before its value is set, so the direct listener call below also sets
        // the summary and the enabled state of the camera options.
        ScanOption scanOption = null;
        if (scannerListPreference != null) {
            ListPreference scannerList = (ListPreference)scannerListPreference;

            // Populate list of scanners.
            scannerRegistry.populatePreference(scannerList);
            scanOption = getSelectedScanner();
            scannerList.setValue(scanOption != null ? scanOption.getKey() : null);
            // This replay applies the enable and disable rules for the selected option;
            // initializing keeps the warning dialog hidden.
            onPreferenceChange(scannerListPreference, scanOption != null ? scanOption.getKey() : null);

            // Disable preference if no camera is available.
            scannerListPreference.setEnabled(scannerAvailable && this.barcodeScanEnabled);

            // Show warning when no camera is available.
            if (!scannerAvailable) {
                // Replaces the summary that the listener call above just set.
                scannerListPreference.setSummary(R.string.zxing_preferences_camera_scanner_summary_no_scanner);
            } else {
                scannerListPreference.setSummary(R.string.zxing_preferences_camera_scanner_summary);
            }

        }

        // Scanner settings.
        Preference scannerSettingsPreference = rootPreferenceScreen.findPreference(ZxingSettings.cameraScannerAdvancedKey);
        // This widget is not registered with the listener; it only gets a click handler.
        if (scannerSettingsPreference != null) {
            // The option is looked up again at click time, so a later change of scanner is used.
            // The activity context from the screen starts the intent.
            scannerSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Build intent to create settings activity.
                    Intent intent = getSelectedScanner().createIntent(context);
                    if (intent != null) {
                        // Start activity.
                        context.startActivity(intent);
                    }

                    // Click handled only if an intent was created.
                    return intent != null;
                }
            });
            scannerSettingsPreference.setDependency(ZxingSettings.cameraScannerKey);
            // Here a camera is required as well; the listener path passes false and checks only
            // for an intent.
            updateSettingsEnabled(scannerSettingsPreference, scanOption, true);

            // Kept so later camera-scanner changes can update its enabled state.
            this.scannerSettingsPreference = scannerSettingsPreference;
        }

        // Cleared after initialization, so later calls come from user changes and can show the
        // warning.
        this.initializing = false;
    }

    //----------------------------------------------------------------------------------------------------
    // Utility functions
    //----------------------------------------------------------------------------------------------------

    /** Enables scanner settings if the scan option provides a settings intent.
     * @param requiresCamera whether a camera must be available as well.
     */
    public final void updateSettingsEnabled(Preference settingsPreference, ScanOption scanner, boolean requiresCamera) {
        if (settingsPreference != null) {
            // Builds an intent with the application context only to test whether one exists. For
            // example, a scanner whose createIntent returns null leaves settings disabled, and
            // with requiresCamera true a device without a camera does too.
            boolean enabled = scanner != null && scanner.createIntent(this.appContext) != null;
            enabled = enabled && (!requiresCamera || CameraSupport.hasCamera(settingsPreference.getContext()));
            settingsPreference.setEnabled(enabled);
        }
    }

    /** Binds Preference with given preference key to the Preferences as OnPreferenceChangeListener. */
    public final Preference bindPreference(PreferenceScreen rootPreferenceScreen, String key) {
        // A missing key returns null without registering anything; callers check for null.
        Preference preference = rootPreferenceScreen.findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(this);
        }
        return preference;
    }

    /**
     * Unlike getInstance, this returns a new object each time and does not replace the shared
     * instance.
     */
    public static Preferences newInstance(Context context) {
        return new Preferences(context, new ResourcePreferences(context, true));
    }

    /**
     * True only for ON.
     */
    public static boolean isOn(FrontLightMode state) {
        // OFF, any other constant and null all give false.
        return state == FrontLightMode.ON;
    }

    public ScanMode getAutoFocusMode() {
        // The stored mode name, or the resource default, is parsed; an unknown name gives
        // ScanMode.Normal.
        String autoFocusMode = preferences.getStringOrResource(ZxingSettings.autoFocusModeKey, R.string.ZXING_AUTO_FOCUS_MODE);
        return AppUtils.parseEnumOr(ScanMode.class, autoFocusMode, ScanMode.Normal);
    }

    public final void updateAutoFocusSummary(ScanMode autoFocusMode) {
        if (autoFocusModePreference != null) {
            String summary;
            // Any further ScanMode constant shows "---".
            switch (autoFocusMode) {
                // Strings come from the application context, so this works without the screen's
                // context.
                case Normal: summary = appContext.getString(R.string.zxing_preferences_autofocus_mode_summary_normal); break;
                case Legacy: summary = appContext.getString(R.string.zxing_preferences_autofocus_mode_summary_legacy); break;
                case Compatibility: summary = appContext.getString(R.string.zxing_preferences_autofocus_mode_summary_compatible); break;
                default: summary = "---";
            }
            autoFocusModePreference.setSummary(summary);
        }
    }

    public final void updateAutoFocusDelayEnabled(boolean autoFocusEnabled, boolean continuousFocusEnabled) {
        if (autoFocusDelayPreference != null) {
            // Does nothing before initPreferences binds the delay preference.
            autoFocusDelayPreference.setEnabled(autoFocusEnabled && !continuousFocusEnabled);
        }
    }
}
