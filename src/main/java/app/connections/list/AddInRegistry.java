package app.connections.list;

import app.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keyed registry of add-ins. Each change is persisted through the listener unless notifications
 * are suspended by replaceAll.
 */
public class AddInRegistry {
	
	public interface ChangeListener {
	}
	
	private final static Logger log = ConnectionManager.log;
	
	/**
	 * The key is addInId, so an add-in with a duplicate id updates the existing entry instead of
	 * adding a second one.
	 */
	public Map<String, AddIn> addIns = new HashMap<>();
	public ChangeListener listener;
	public boolean notifyEnabled;

	public AddInRegistry(ChangeListener changeListener) {
		listener = changeListener;
		notifyEnabled = true;
	}
	
	public void addOrUpdate(AddIn addIn, boolean isNewAfterSetting) {
		// A new entry is stored as the passed object itself. Existing entries are updated field by
		// field so references held elsewhere stay valid.
		if (!addIns.containsKey(addIn.addInId)) {
			addIn.added = true;
			addIns.put(addIn.addInId, addIn);
			notifyListener();
		} 
		else if (addIns.containsKey(addIn.addInId)) {
			AddIn target = getAddIn(addIn.addInId);
			target.name = addIn.name;
			target.state = addIn.state;
			target.added = true;
			// toDelete is reset only when new settings are applied. Otherwise a pending delete
			// survives the update.
			if (isNewAfterSetting)
				target.toDelete = false; // reset
			// An update to Disconnected removes the entry. The listener may therefore be notified
			// twice for one call.
			if (target.state == AddIn.ConnectionState.Disconnected)
				removeAddIn(target.addInId);
			notifyListener();
		}
	}
	
	public final void removeAddIn(String addInId) {
		if (addIns.containsKey(addInId)) {
			addIns.remove(addInId);
			notifyListener();
		}
	}

	@Override
    public String toString() {
		return addIns.toString();
	}
	
	public final void notifyListener() {
		// The listener must be the ConnectionManager; the cast fails for any other implementation.
		if (listener != null && notifyEnabled) {
			((ConnectionManager)listener).saveConnectionList();
		}
	}
	
	public AddIn getAddIn(String addInId) {
		// This returns null for unknown ids.
		return addIns.containsKey(addInId) == true ? addIns.get(addInId) : null;
	}
	
	public List<AddIn> getAddIns(boolean skipToBeDeleted) {
		// The keys are copied first so iteration does not walk the live key set. The order follows
		// the HashMap and is unspecified.
		List<String> keys = new ArrayList<>(addIns.keySet());
		List<AddIn> addIns = new ArrayList<>();
		for (String key : keys) {
			AddIn addIn = getAddIn(key);
			if (skipToBeDeleted == true && addIn.toDelete == true)
				continue;
			addIns.add(addIn);
		}
		return addIns;
	}
	
	/**
	 * Replaces all existing registered add-ins with given other ones. Updates both
	 * attributes 'added' and 'toDelete' and saves the list (see notify listener).
	 */
	public void replaceAll(List<AddIn> otherAddIns, boolean newSettings) {

		// disable proxy notifications temporarily
		notifyEnabled = false;
		
		// reset the 'added' marker
		for (String key : addIns.keySet()) {
			// Clearing the added flags first means that afterwards, added marks exactly the
			// entries present in otherAddIns.
			AddIn targetAddIn = addIns.get(key);
			targetAddIn.added = false;
		}
		// add or update with new add-ins list...
		for (AddIn addIn : otherAddIns)
			addOrUpdate(addIn, newSettings);
		// remove items marked 'toDelete' that were not added again
		Set<String> keys = addIns.keySet();
		// to avoid ConcurrentModificationException
		Set<String> matches = new HashSet<>();
		// Entries are collected first and removed afterwards, because removing while iterating the
		// key set would throw.
		for (String key : keys) {
			AddIn targetAddIn = addIns.get(key);
			if (targetAddIn.toDelete == true && targetAddIn.added == false)
				matches.add(key);
		}
		// notifyListener does nothing here, since notifications are disabled; the explicit save
		// below persists the result once.
		for (String key : matches) {
			if (addIns.containsKey(key)) {
				addIns.remove(key);
				notifyListener();
			}
		}
		// save once after all changes
		((ConnectionManager)listener).saveConnectionList();
		
		// enable proxy notifications
		notifyEnabled = true;
	}

}
