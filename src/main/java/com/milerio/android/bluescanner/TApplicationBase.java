/*
 * Startup for the whole application: onCreate builds the app-wide singletons in a fixed order.
 * That order is platform settings, lock config, base application start, config, writable database,
 * rating prompt, permission store, stdio service manager, connection manager with its add-in
 * registry, scan manager, image file manager and form manager, and the last step deletes leftover
 * cache files. Each singleton lives in a static instance field that is checked first, and an
 * IllegalStateException is thrown if it is already set, so onCreate can succeed only once per
 * process. The class also supplies the preference filters, resets the stored version on preference
 * reset, and fills in default permission requests.
 */
package com.milerio.android.bluescanner;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.common.AppUtils;
import app.config.AppConfig;
import app.config.LockConfig;
import app.connections.license.ImageFileManager;
import app.connections.license.RatingPrompt;
import app.connections.list.AddIn;
import app.connections.list.AddInRegistry;
import app.connections.list.ConnectionFile;
import app.connections.list.ConnectionManager;
import app.forms.model.InputFormManager;
import app.log.LogManager;
import app.permission.Permission;
import app.permission.PermissionEntry;
import app.permission.PermissionStateStore;
import app.preferences.InvalidPreferenceException;
import app.preferences.PreferencesAdmin;
import app.preferences.ResourcePreferences;
import app.scanner.settings.BluescannerPreferences;
import app.scanner.settings.StdIoPreferencesFilter;
import app.scanner.zxing.settings.ZxingSettings;
import c.d.a.f.editor.StdIOServiceManager;
import app.stdio.Platform;
import app.stdio.platform.SettingsFactory;
import app.support.AppRatingManager;
import scan.manager.ParcelDataValue;
import scan.manager.ScanManager;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.database.DBService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base application class of the project.
 */
public class TApplicationBase extends TApplication implements PreferencesAdmin.PreferencesListener {

	/**
	 * Registers the application logger.
	 */
	static {
		// The returned logger is not kept; the call is made only for its effect when the class is
		// loaded.
		LogManager.getLogger("TEC-IT"); //$NON-NLS-1$
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Lifecycle
	// -----------------------------------------------------------------------

	@Override
	public void onCreate() {
		// set up the platform characteristics
		final SettingsFactory settingsFactory = new SettingsFactory(this);
		// Platform and LockConfig are created before super.onCreate(), and Platform.instance still
		// being set from an earlier onCreate in the same process makes startup fail here.
		if (Platform.instance != null) {
			throw new IllegalStateException("Internal Error: PlatformCharacteristics instance created more than once!");
		}
		Platform.instance = new Platform(settingsFactory);

		// create the lock configuration
		LockConfig.create(this);

		// start base application
		super.onCreate();

		createConfigInstance();
		// Folder named by getProductFolderName() under external storage; it is only used later by
		// initGlobalServices as the parent of the "_temp" and "Custom Forms" folders.
		final File storage = new File(Environment.getExternalStorageDirectory(), getProductFolderName());
		startDatabases();
		initRatingManager();
		initPermissionManager();
		initGlobalServices(storage);
	}

	/**
	 * Called when the preferences are reset; resets the stored version.
	 */
	@Override
	public void onReset() {
		BluescannerPreferences.storedVersion = -1;
	}

	@Override
	public void importPreferences() {
		// In the locked branch the admin is built once from getPreferences(), but
		// definePreferenceFilters runs on every call, so filters are added to the existing admin
		// each time.
		if (LockConfig.getInstance().isLocked()) {
			final ResourcePreferences resourcePreferences = getPreferences();
			// the preferences admin is created only once
			if (PreferencesAdmin.instance == null) {
				PreferencesAdmin.instance = new PreferencesAdmin(this, resourcePreferences);
			}
			definePreferenceFilters(PreferencesAdmin.instance);
		} else {
			super.importPreferences();
		}
	}

	@Override
	public void definePreferenceFilters(PreferencesAdmin preferencesAdmin) {
		// This application, as a PreferencesListener, is registered as the admin's load listener
		// before any filter is added.
		preferencesAdmin.loadListener = this;
		// If one addFilter throws InvalidPreferenceException, the later filters are skipped, the
		// filters already added stay, and only a warning is logged.
		try {
			// add the preference filters when creating the preference admin.
			preferencesAdmin.addFilter(ZxingSettings.create(this, false));
			preferencesAdmin.addFilter(new StdIoPreferencesFilter(this));
			preferencesAdmin.addFilter(BluescannerPreferences.createDefaults(this));
		} catch (InvalidPreferenceException ipe) {
			String problem = ipe.getMessage();
			TApplication.logger.warn(problem);
		}
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Overrides
	// -----------------------------------------------------------------------

	@Override
	public void setPreferenceFilters(List<PermissionEntry> requests) {
		// Defaults are added only to an empty list, so a caller that passes entries keeps exactly
		// those. Three entries are always added, and READ_PHONE_STATE is a fourth only when a
		// license is required.
		if (requests.isEmpty()) {

			requests.add(new PermissionEntry(Permission.CAMERA, true));
			requests.add(new PermissionEntry(Permission.WRITE_EXTERNAL_STORAGE, true));
			requests.add(new PermissionEntry(Permission.ACCESS_FINE_LOCATION, false));
			if (isLicenseRequired()) {
				requests.add(new PermissionEntry(Permission.READ_PHONE_STATE, true));
			}
		}
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Inits
	// -----------------------------------------------------------------------

	private void createConfigInstance() {
		if (AppConfig.instance != null) {
			throw new IllegalStateException("Internal Error: Configuration instance created more than once!");
		}
		AppConfig.instance = new AppConfig(this);
	}

	private void startDatabases() {
		DBService.startWritableDb(this);
	}

	private void initRatingManager() {
		// The rating prompt is available only when no license is required; the application context
		// is cast to TApplication to ask this.
		final boolean ratingAvailable = !((TApplication)getApplicationContext()).isLicenseRequired();
		if (AppRatingManager.instance != null) {
			throw new IllegalStateException("Internal Error: AppRating instance created more than once!");
		}
		try {
			// RatingPrompt is built through its declared (Context, boolean) constructor, and
			// setAccessible lets this work even when that constructor is not public. Every
			// reflection failure is rethrown as IllegalStateException, which aborts startup; on
			// success reset() runs, then recordLaunch() after the try.
			Constructor<RatingPrompt> constructor = RatingPrompt.class.getDeclaredConstructor(Context.class, boolean.class);
			constructor.setAccessible(true);
			AppRatingManager.instance = constructor.newInstance(this, ratingAvailable);
			AppRatingManager.instance.reset();
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Internal Error: No matching constructor for parameter list (Context ctx, boolean bRatingAvailable) available.",
			    e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Internal Error: Type cannot be created.", e);
		} catch (InstantiationException e) {
			throw new IllegalStateException("Internal Error: Type cannot be created.", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Internal Error: Type cannot be created.", e);
		}

		// record a launch
		((RatingPrompt)AppRatingManager.instance).recordLaunch();
	}

	private void initPermissionManager() {
		if (PermissionStateStore.instance != null) {
			throw new IllegalStateException("Internal Error: AskPermissionConfiguration instance created more than once!");
		}
		PermissionStateStore.instance = new PermissionStateStore(this);

		// The stdio service manager is created together with the permission store and has the same
		// once-only guard.
		if (StdIOServiceManager.instance != null) {
			throw new IllegalStateException("Internal Error: StdIOServiceManager instance created more than once!");
		}
		StdIOServiceManager.instance = new StdIOServiceManager(this);
	}

	private void initGlobalServices(final File storage) {
		if (ConnectionManager.instance != null) {
			throw new IllegalStateException("Internal Error: ConnectionManager instance created more than once!");
		}
		ConnectionManager.instance = new ConnectionManager(this);
		final ConnectionManager connectionManager = ConnectionManager.instance;

		// load the stored add-in connections
		final ConnectionFile connectionFile = ConnectionFile.ensureFile(connectionManager.context);
		// The registry is filled from the connection file first and is attached to the manager
		// only afterwards.
		final AddInRegistry registry = new AddInRegistry(connectionManager);
		String content = null;
		try {
			// A read failure leaves content null, so parsing is skipped and the registry starts
			// empty.
			content = connectionFile.readAll();
		} catch (IOException e) {
			ConnectionFile.LOG.warn("Internal Error: Cannot load connection list from file '%s'.\n%s", connectionFile.file.getName(),
			    e.getLocalizedMessage());
		}
		if (!TextUtils.isEmpty(content)) {
			try {
				// Expected shape: an object whose "addins" array holds objects with addin_id,
				// name, connection_state and to_be_deleted. Notification is switched off for the
				// bulk load; if a JSONException occurs mid-loop, entries added so far remain and
				// notifyEnabled is left false.
				JSONArray addIns = new JSONObject(content).getJSONArray("addins");
				registry.notifyEnabled = false;
				for (int i = 0; i < addIns.length(); i++) {
					JSONObject addInJson = addIns.getJSONObject(i);
					AddIn addIn = new AddIn(addInJson.getString("addin_id"));
					addIn.name = addInJson.getString("name");
					// A connection_state string that does not match an AddIn.ConnectionState
					// constant becomes Invalid.
					addIn.state = AppUtils.parseEnumOr(AddIn.ConnectionState.class, addInJson.getString("connection_state"),
					    AddIn.ConnectionState.Invalid);
					addIn.toDelete = addInJson.getBoolean("to_be_deleted");
					registry.addOrUpdate(addIn, false);
				}
				registry.notifyEnabled = true;
			} catch (JSONException e) {
				ConnectionFile.LOG.warn("Internal Error: Cannot parse JSON in connection file '%s'.\n%s", connectionFile.file.getName(),
				    e.getLocalizedMessage());
			}
		}
		connectionManager.registry = registry;

		// Same once-only guard for the scan manager.
		if (ScanManager.instance != null) {
			throw new IllegalStateException("Internal Error: ConnectionManager instance created more than once!");
		}
		ScanManager.instance = new ScanManager(this);

		// Scanned images go to "_temp" under the product folder, and clearAll() is called right
		// after the manager is created.
		final File scanFolder = new File(storage, "_temp");
		final Context appCtx = getApplicationContext();
		if (ImageFileManager.instance != null) {
			throw new IllegalStateException("Internal Error: ImageFileManager instance created more than once!");
		}
		ImageFileManager.instance = new ImageFileManager(appCtx, scanFolder);
		ImageFileManager.getInstance().clearAll();

		final File formsFolder = new File(storage, "Custom Forms");
		final Context formsCtx = getApplicationContext();
		if (InputFormManager.instance != null) {
			throw new IllegalStateException("Internal Error: Custom forms instance created more than once!");
		}
		// Form data lives in the internal "forms" folder, while the form definitions folder sits
		// under external storage. The api, img and style asset folders are copied into the files
		// directory; a copy failure is only logged, and the manager is still created.
		final File filesDir = formsCtx.getFilesDir();
		final File formsDataFolder = new File(filesDir, "forms");
		try {
			app.core.main.config.AppUtils.copyAssetFolder(formsCtx, "webform_external/api", new File(filesDir, "api"));
			app.core.main.config.AppUtils.copyAssetFolder(formsCtx, "webform_external/img", new File(filesDir, "img"));
			app.core.main.config.AppUtils.copyAssetFolder(formsCtx, "webform_external/style", new File(filesDir, "style"));
			if (!formsDataFolder.exists()) {
				formsDataFolder.mkdirs();
			}
		} catch (IOException e) {
			InputFormManager.logger.warn("Failed to copy asset files.", e);
		}
		InputFormManager.instance = new InputFormManager(formsCtx, formsFolder, formsDataFolder);

		// remove cached files left over from earlier runs
		ParcelDataValue.LOG.debug("clearCachedFiles()");
		// listFiles returns null when the cache directory cannot be listed, and the loop is then
		// skipped; results of delete() are not checked.
		final File[] cachedFiles = getCacheDir().listFiles(ParcelDataValue.CACHE_FILTER);
		if (cachedFiles != null) {
			for (File cachedFile : cachedFiles) {
				ParcelDataValue.LOG.debug("  - " + cachedFile.getName());
				cachedFile.delete();
			}
		}

	}

}
