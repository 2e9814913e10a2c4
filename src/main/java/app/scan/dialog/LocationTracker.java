package app.scan.dialog;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;

import c.c.a.a.k.b0;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import app.log.LogManager;
import app.log.Logger;

public class LocationTracker {

	/** Static location data access log. */
	public static Logger log = LogManager.getLogger("LogLocation");

	public int resolutionRequestCode;
	public enum UpdateState {
		STOPPED, STARTING, STARTED;
	}

	public c.c.a.a.h.f_2 fusedClient = null;
	public LocationRequest locationRequest = null;
	public Listener callback;

	// Tracking support
	public c.c.a.a.h.i_2 updateCallback = null;
	public UpdateState state = UpdateState.STOPPED;
	public boolean resolving = false;

	public LinkedBlockingQueue<String> pendingQueue = new LinkedBlockingQueue<String>();

	/**
	 * Class constructor.
	 */
	public LocationTracker(Listener callback, int resolutionRequestCode) {
		this.callback = callback;
		this.resolutionRequestCode = resolutionRequestCode;
	}

	public void init(final Activity activity) {
		// Initialises only once; calling again or passing a null activity just logs.
		if ((activity != null) && (this.fusedClient == null)) {
			LocationTracker.log.warn("TLocationManager.init()");
			this.fusedClient = c.c.a.a.h.k.a(activity);
			this.locationRequest = new LocationRequest();
			// Sets the update intervals to 30000 ms and 5000 ms.
			this.locationRequest.b(30000);
			this.locationRequest.a(5000);
			this.locationRequest.c(LocationRequest.PRIORITY_HIGH_ACCURACY);

			this.updateCallback = new c.c.a.a.h.i_2() {

				@Override
				public void a(LocationResult result) {
					// The first location delivery confirms that updates are running.
					if (state == UpdateState.STARTING) {
						state = UpdateState.STARTED;
					}

					// Process pending forced location requests
					try {
						// Drains the requests queued before updates started, now that locations
						// are flowing.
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
						for (Location location : result.i) {
							LocationTracker.log.warn("**** " + location.toString());
						}
					}
				}

			};
		} else {
			LocationTracker.log.warn("TLocationManager.init(): err - already initialized");
		}
	}

	/**
	 * Checks location settings first; updates start only once those settings are satisfied.
	 */
	public void checkSettingsAndStart(final Activity activity) {
		LocationTracker.log.warn("TLocationManager.checkSettingsAndStartUpdates()");
		if ((this.fusedClient != null) && (activity != null)) {

			List<LocationRequest> locationRequests = new ArrayList<LocationRequest>();
			if (this.locationRequest != null) {
				locationRequests.add(this.locationRequest);
			}
			c.c.a.a.d.l.d_2 settings = c.c.a.a.h.k.b(activity);
			c.c.a.a.h.l settingsRequest = new c.c.a.a.h.l(locationRequests, false, false, null);
			c.c.a.a.k.f_2 getSettings =
					c.c.a.a.d.o.s.a(c.c.a.a.h.k.d.a(settings.g, settingsRequest), new c.c.a.a.h.m());
			getSettings.a(new c.c.a.a.k.d_2() {

				@Override
				public void a(Object response) {
					LocationTracker.this.startLocationUpdates();

					LocationTracker.this.resolving = false;
				}

			});

			c.c.a.a.k.c_2 failureListener = new c.c.a.a.k.c_2() {

				@Override
				public void a(Exception e) {
					if (e instanceof c.c.a.a.d.l.h_2) {
						try {
							// Ask the user once to resolve the location settings
							if (!LocationTracker.this.resolving) {
								LocationTracker.this.resolving = true;
								c.c.a.a.d.l.b_2 apiException = (c.c.a.a.d.l.h_2)e;
								Status status = apiException.i;
								// A resolution dialog is started only if the status carries one.
								if (status.l()) {
									activity.startIntentSenderForResult(
											status.l.getIntentSender(), LocationTracker.this.resolutionRequestCode, null, 0, 0, 0);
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
			((b0) getSettings).a(c.c.a.a.k.h_2.a, failureListener);
		} else {
			LocationTracker.log.warn("TLocationManager.checkSettings(): err - not initialized");
		}
	}

	public void requestLastLocation(final String requestName) {
		LocationTracker.log.warn("TLocationManager.requestLastLocation()");
		// Before updates start, requests are queued instead and served on the first location
		// callback.
		if (this.state == UpdateState.STARTED) {
			this.doRequestLastLocation(requestName);
		} else {
			// Enqueue the request unless it is already pending
			try {
				// Duplicate names are queued only once.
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
			// STARTING moves to STARTED when the first result arrives.
			this.state = UpdateState.STARTING;
			this.fusedClient.a(this.locationRequest, this.updateCallback, null);
		} else {
			LocationTracker.log.info("TLocationManager.startLocationUpdates(): err - not initialized");
		}
	}

	public void stopLocationUpdates() {
		if (this.fusedClient != null) {
			LocationTracker.log.warn("TLocationManager.stopLocationUpdates()");
			this.state = UpdateState.STOPPED;
			this.fusedClient.a(this.updateCallback);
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
			this.fusedClient.b().a(new c.c.a.a.k.d_2() {
				@Override
				public void a(Object result) {
					// The last location may be null; it is passed on unchanged.
					Location location = (Location) result;
					LocationTracker.log.warn("TLocationManager.getLastLocation.onSuccess(): %s", location != null ? location.toString() : "null");
					if (LocationTracker.this.callback != null) {
						// The listener is cast to EditFormFragment, so any other Listener
						// implementation fails here.
						EditFormFragment fragment = (EditFormFragment) LocationTracker.this.callback;
						fragment.onLocationUpdate(requestName, location);
					}
				}

			});
		} else {
			LocationTracker.log.warn("TLocationManager.requestLastLocation(): err - not initialized");
		}
	}

}
