/*
 * Keeps one shared instance that writes the add-in registry to the JSON connection file;
 * AddInRegistry calls saveConnectionList after its changes. A save gathers every add-in, including
 * those marked for deletion, into an "addins" array, overwrites the file, then records in the
 * preferences whether no remaining add-in is left. The static instance must be assigned before
 * getInstance is used, and registry must be set before any save.
 */
package app.connections.list;

import android.content.Context;

import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
import app.log.LogManager;
import app.log.Logger;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager implements AddInRegistry.ChangeListener {
	
	public static ConnectionManager instance;
	
	/**
	 * Returns the existing ConnectionManager instance.
	 * 
	 * @return the current instance (never null)
	 */
	public static ConnectionManager getInstance() {
		// Throws rather than returning null, so callers such as SavedState.bindRegistry fail at
		// once when no instance has been assigned.
		if (instance == null)
			throw new NullPointerException("Internal Error: ConnectionManager instance must be created before use!");
		return instance;
	}
	
	public static Logger log = LogManager.getLogger("TEC-IT Connection Manager");

	/* control attributes */
	public Context context;
	public AppConfig settings;
	
	// ConnectionList
	public AddInRegistry registry;

	/**
	 * Instantiates a new manager connection.
	 *
	 * @param context the context
	 */
	public ConnectionManager(Context context) {

		// initialize
		this.context = context.getApplicationContext();
		this.settings = AppConfig.getInstance();
	}

	/**
	 * Save connection list.
	 */
	public void saveConnectionList() {
		
		// ensureFile creates the file if absent; the FileWriter below replaces its whole content
		// on each save.
		ConnectionFile file = ConnectionFile.ensureFile(context);
		AddInRegistry registry = this.registry;
		try {
			JSONObject root = new JSONObject();
			JSONArray iAddInsArray = new JSONArray();
			// Passing false keeps add-ins marked toDelete, so their flag survives in the file.
			List<AddIn> addIns = registry.getAddIns(false);
			for (AddIn addIn : addIns) {
				JSONObject jType = new JSONObject();
				jType.put("addin_id", addIn.addInId);
				jType.put("name", addIn.name);
				jType.put("connection_state", addIn.state.name());
				jType.put("to_be_deleted", addIn.toDelete);
				iAddInsArray.put(jType);
			}
			// One online add-in gives
			// {"addins":[{"addin_id":…,"name":…,"connection_state":"Online","to_be_deleted":false}]}.
			root.put("addins", iAddInsArray);
			String toWrite = root.toString();
			FileWriter fw = new FileWriter(file.file);
			fw.write(toWrite);
			fw.close();
		}
		catch (IOException e) {
			// Write and JSON failures are only logged; the preference below is still updated.
			ConnectionFile.LOG.info("Internal Error: Cannot save connection list to file '%s'.\n%s",
					file.file.getName(), e.getLocalizedMessage());
			
		}
		catch (JSONException e) {
			ConnectionFile.LOG.info("Internal Error: Cannot generate JSON from connection file '%s'.\n%s",
					file.file.getName(), e.getLocalizedMessage());
		}
		// store whether no add-in is left in the list
		boolean notifyEnabled = registry.getAddIns(true).size() == 0 ? true : false;
		// Stored true exactly when no add-in is registered or every registered one is marked
		// toDelete.
		settings.preferences.putBoolean(BluescannerPreferences.ASK_FOR_SETTINGS_KEY, notifyEnabled);
	}
}
