/*
 * Tracks the license validation state and tells registered listeners when it changes.
 * ExpiryChecker results arrive through onResult and are mapped from the expiration status to a
 * ValidationState. When in-app billing checks are enabled, results stay UNCHECKED until the first
 * billing event has arrived. Billing events from TIabBroadcastReceiver set checked and, for
 * selected event kinds, start a new license acquisition through the shared ExpiryChecker. Reading
 * the state while it is UNCHECKED also starts an acquisition.
 */
package app.expiry;

import app.license.License;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.vending.billing.TIabBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class ScanService implements License.Callback, TIabBroadcastReceiver.IabEventListener {
	
	public static ScanService instance;
	
	public Logger log = LogManager.getLogger("TLicenseValidator");
	
	public List<ScanServiceListener> listeners;
	
	/**
	 * Set by the first billing event; until then, results are reported as UNCHECKED when the
	 * receiver is enabled.
	 */
	public boolean checked = false;
	
	// True if this class is currently listening to the TIabBroadcastReceiver (for google in app billing)
	public boolean receiverEnabled;
	public ValidationState state = ValidationState.UNCHECKED;
	/**
	 * Holds the state after the last onResult, so listeners are called only when it changes.
	 */
	public ValidationState previousState = state;
	

	
	public ExpiryChecker licenseInfo;

    public interface ScanServiceListener
    {
        void onStateChanged();
    }

    
    public enum ValidationState {
    	VALID,
    	VALIDATING,
    	EXPIRED,
    	MISSING,
    	UNCHECKED,
    	ERROR;
    	
    }
	

	
	/**
	 * Constructor of TLicenseValidator.
	 */
	public ScanService(boolean enabledServiceInit, ExpiryChecker licenseInfo, com.android.billingclient.api.BillingResult a_iabResult) {
		
		this.receiverEnabled = enabledServiceInit;
		this.licenseInfo = licenseInfo;
		this.listeners = new ArrayList<ScanService.ScanServiceListener>();

		// only when we use google in app billing we init the broadcast receiver for checks.
		if (receiverEnabled) {
			TIabBroadcastReceiver m_receiverIab = new TIabBroadcastReceiver(licenseInfo.getApplication(), this);
			log.error("TLicenseValidator TIabBroadcastReceiver registered");
			log.warn("-- TLicenseValidator: m_receiverIab = new TIabBroadcastReceiver");
			m_receiverIab.register();
			// A non-zero response code in the passed billing result is handled like a billing
			// error, right after the receiver is registered.
			if (a_iabResult != null) {
				log.info("TLicenseValidator - iabResult from Environment = " + a_iabResult.getDebugMessage());
				if (a_iabResult.getResponseCode() != 0){
					onError(a_iabResult.getDebugMessage());
				}
			}
		}
		
	}

	@Override
	public void onResult(License<?> license, String detail, Throwable exception) {
		if (!receiverEnabled) {
			if (exception == null) {
				// getExpiration can itself start a new acquisition when the expiration is unknown,
				// or when it has passed and the last attempt was over an hour ago.
				switch (ExpiryChecker.getLicenseState(licenseInfo.getExpiration())) {
					case EXPIRED:
						state = ValidationState.EXPIRED;
						break;
					case MISSING:
						// The match is case sensitive: a detail of "network error" gives ERROR,
						// while "Error" gives MISSING.
						if (detail != null && detail.contains("error")) {
							state = ValidationState.ERROR;
						} else {
							state = ValidationState.MISSING;
						}
						break;
					case VALID:
						state = ValidationState.VALID;
						break;
					case VALIDATING:
						state = ValidationState.VALIDATING;
						break;
					default:
						state = ValidationState.UNCHECKED;
						break;
				}
			} else {
				state = ValidationState.ERROR;
			}
		} else {
			if (checked == true) {
				switch (ExpiryChecker.getLicenseState(licenseInfo.getExpiration())) {
				case EXPIRED:
					state = ValidationState.EXPIRED;
					break;
				case MISSING:
					if (detail != null && detail.contains("error")) {
						state = ValidationState.ERROR;
					} else {
						state = ValidationState.MISSING;
					}
					break;
				case VALID:
					state = ValidationState.VALID;
					break;
				case VALIDATING:
					state = ValidationState.VALIDATING;
					break;
				default:
					state = ValidationState.ERROR;
					break;
				}
			} else {
				// Results before any billing event are held as UNCHECKED, which a later getState
				// call turns into a new acquisition.
				state = ValidationState.UNCHECKED;
			}
		}
		
		log.error("ValidationState: " + state.name());
		
		// execute listeners only if the state changed since last validation
		if (previousState != state) {
			for (ScanServiceListener listener : listeners)
			{
				listener.onStateChanged();
			}
		} 		
		previousState = state;
		
	}



	public boolean isLicenseUsable()
	{
		// UNCHECKED counts as usable, and each getState call here may start an acquisition while
		// the state stays UNCHECKED.
		if ((getState() == ValidationState.VALIDATING)
				|| (getState() == ValidationState.VALID)
				|| (getState() == ValidationState.UNCHECKED))
		{
			return true;
		}
		return false;
	}


	/*
	 * Google IabBroadcastReceiver Listener
	 */
	@Override
	public void onIabEvent(TIabBroadcastReceiver.IabEvent action) {
		log.warn("onIabEvent: Action= " + action.name());
		
		checked = true;
		// these events trigger a new validation
		int ordinal = action.ordinal();
		// Ordinal 6 and any ordinal above 7 only set checked and do not start a validation.
		if (ordinal == 0 || ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 4 || ordinal == 5 || ordinal == 7) {
			log.error("Validation started after IabEvent received");
			licenseInfo.acquireLicense();
		}
	}	
	
	@Override
	public void onError(String error) {
		// Routed through onIabEvent so that an error also sets checked.
		onIabEvent(TIabBroadcastReceiver.IabEvent.ERROR);
		log.info ("Error during License checks: " + error);  
		
	}
	
	public void removeListener(ScanServiceListener listener)
	{
		if (listener != null)
		{
			listeners.remove(listener);
		}
	}



	public final ValidationState getState() {
		if (state == ValidationState.UNCHECKED) {
			log.error("Validation started in getLicenseState (currently state: UNCHECKED license)");
			// The state is returned as it stands; this call does not wait for the acquisition it
			// starts.
			licenseInfo.acquireLicense();
		}
		return state;
	
	}

	
}
