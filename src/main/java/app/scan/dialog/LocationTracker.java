/*
 * Wraps the fused location client to deliver last known locations to a listener under
 * caller-chosen names. Callers run init once, then checkSettingsAndStart, which checks the device
 * location settings and on success starts periodic updates; a resolvable failure can prompt the
 * user through the activity. requestLastLocation answers at once when updates are STARTED and
 * otherwise queues the name. The first update result after starting moves the state to STARTED and
 * drains that queue, so state, the resolving flag and the queue are shared between these calls and
 * the callbacks.
 */
package app.scan.dialog;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;


import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import app.log.LogManager;
import app.log.Logger;

public class LocationTracker {

	/** Static location data access log. */
	public static Logger log = LogManager.getLogger("LogLocation");

	/**
	 * Request code passed to startIntentSenderForResult when the user is asked to change the
	 * location settings.
	 */
	public int resolutionRequestCode;
	/**
	 * STOPPED until updates are requested, STARTING once requestLocationUpdates is called, and
	 * STARTED when the first update callback arrives.
	 */
	public enum UpdateState {
		STOPPED, STARTING, STARTED;
	}

	public FusedLocationProviderClient fusedClient = null;
	public LocationRequest locationRequest = null;
	public Listener callback;

	// Tracking support
	public LocationCallback updateCallback = null;
	public UpdateState state = UpdateState.STOPPED;
	/**
	 * Set while a settings resolution prompt is outstanding, so that a repeated failure does not
	 * open another prompt right away.
	 */
	public boolean resolving = false;

	/**
	 * Names of last-location requests made before updates reached STARTED; requestLastLocation
	 * skips a name that is already waiting.
	 */
	public LinkedBlockingQueue<String> pendingQueue = new LinkedBlockingQueue<String>();

	/**
	 * Class constructor.
	 */
	public LocationTracker(Listener callback, int resolutionRequestCode) {
		this.callback = callback;
		this.resolutionRequestCode = resolutionRequestCode;
	}

	public void init(final Activity activity) {
		// Only the first call with a non-null activity sets things up; later calls just log, so
		// the client, request and callback are created once.
		if ((activity != null) && (this.fusedClient == null)) {
			LocationTracker.log.warn("TLocationManager.init()");
			this.fusedClient = LocationServices.getFusedLocationProviderClient(activity);
			this.locationRequest = new LocationRequest();
			// Asks for an update every 30 s, but accepts them as often as every 5 s when they are
			// available.
			this.locationRequest.setInterval(30000);
			this.locationRequest.setFastestInterval(5000);
			this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			this.updateCallback = new LocationCallback() {

				@Override
				public void onLocationResult(LocationResult result) {
					// The first result after startLocationUpdates marks updates as running, so
					// later requestLastLocation calls stop queueing.
					if (state == UpdateState.STARTING) {
						state = UpdateState.STARTED;
					}

					// Process pending forced location requests
					try {
						// The emptiness check keeps take() from waiting; each queued name gets its
						// own last-location lookup.
						while(!pendingQueue.isEmpty()) {
							String key = pendingQueue.take();
							doRequestLastLocation(key);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (result == null) {
						LocationTracker.log.warn("**** null");
					} else {
						for (Location location : result.getLocations()) {
							LocationTracker.log.warn("**** " + location.toString());
						}
					}
				}

			};
		} else {
			LocationTracker.log.warn("TLocationManager.init(): err - already initialized");
		}
	}

	public void checkSettingsAndStart(final Activity activity) {
		LocationTracker.log.warn("TLocationManager.checkSettingsAndStartUpdates()");
		if ((this.fusedClient != null) && (activity != null)) {

			List<LocationRequest> locationRequests = new ArrayList<LocationRequest>();
			if (this.locationRequest != null) {
				locationRequests.add(this.locationRequest);
			}
			SettingsClient settings = LocationServices.getSettingsClient(activity);
			LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).build();
			Task<LocationSettingsResponse> getSettings = settings.checkLocationSettings(settingsRequest);
			getSettings.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {

				@Override
				public void onSuccess(LocationSettingsResponse response) {
					// The settings satisfy the request, so updates start and any earlier
					// resolution prompt counts as finished.
					LocationTracker.this.startLocationUpdates();

					LocationTracker.this.resolving = false;
				}

			});

			OnFailureListener failureListener = new OnFailureListener() {

				@Override
				public void onFailure(Exception e) {
					if (e instanceof ResolvableApiException) {
						// The first resolvable failure shows the system prompt and sets resolving.
						// A second failure while it is set only clears the flag, so the failure
						// after that can prompt again.
						try {
							// Ask the user once to resolve the location settings
							if (!LocationTracker.this.resolving) {
								LocationTracker.this.resolving = true;
								ApiException apiException = (ResolvableApiException)e;
								Status status = apiException.getStatus();
								if (status.hasResolution()) {
									activity.startIntentSenderForResult(
											status.getResolution().getIntentSender(), LocationTracker.this.resolutionRequestCode, null, 0, 0, 0);
								}
							} else {
								LocationTracker.this.resolving = false;
							}
						} catch (IntentSender.SendIntentException e1) {
							// Ignore
						}
					}
				}

			};
			getSettings.addOnFailureListener(failureListener);
		} else {
			LocationTracker.log.warn("TLocationManager.checkSettings(): err - not initialized");
		}
	}

	public void requestLastLocation(final String requestName) {
		LocationTracker.log.warn("TLocationManager.requestLastLocation()");
		// When updates are running, the last location is fetched right away; otherwise the name
		// waits in the queue until the first update result drains it.
		if (this.state == UpdateState.STARTED) {
			this.doRequestLastLocation(requestName);
		} else {
			// Enqueue the request unless it is already pending
			try {
				if (!this.pendingQueue.contains(requestName)) {
					this.pendingQueue.put(requestName);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void startLocationUpdates() {
		if (this.fusedClient != null) {
			LocationTracker.log.warn("TLocationManager.startLocationUpdates()");
			// STARTING is set before the request, and only the callback moves it to STARTED. The
			// null looper makes the client deliver callbacks on the calling thread's looper.
			this.state = UpdateState.STARTING;
			this.fusedClient.requestLocationUpdates(this.locationRequest, this.updateCallback, null);
		} else {
			LocationTracker.log.info("TLocationManager.startLocationUpdates(): err - not initialized");
		}
	}

	public void stopLocationUpdates() {
		if (this.fusedClient != null) {
			LocationTracker.log.warn("TLocationManager.stopLocationUpdates()");
			// Resets the state to STOPPED, so later requestLastLocation calls queue again until
			// the next start yields a result.
			this.state = UpdateState.STOPPED;
			this.fusedClient.removeLocationUpdates(this.updateCallback);
		} else {
			LocationTracker.log.info("TLocationManager.stopLocationUpdates(): err - not initialized");
		}
	}


	//***********************************************************************
	//
	// Location listener
	//
	//***********************************************************************

	/** Receiver of the requested last locations. */
	public interface Listener {

		/**
		 * Receives the request name as id together with the last known location, which may be
		 * null.
		 */
		void onLocationUpdate(String id, Location location);
	}

	//***********************************************************************
	//
	// Implementation
	//
	//***********************************************************************

	/**
	 * Request the last known location and pass it to the listener.
	 */
	public final void doRequestLastLocation(final String requestName) {
		if (this.fusedClient != null) {
			LocationTracker.log.warn("TLocationManager.doRequestLastLocation()");
			// The listener is called only on success; a failed lookup reaches no listener. The
			// location passed on can be null when none is known.
			this.fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					LocationTracker.log.warn("TLocationManager.getLastLocation.onSuccess(): %s", location != null ? location.toString() : "null");
					if (LocationTracker.this.callback != null) {
						LocationTracker.this.callback.onLocationUpdate(requestName, location);
					}
				}

			});
		} else {
			LocationTracker.log.warn("TLocationManager.requestLastLocation(): err - not initialized");
		}
	}

}
