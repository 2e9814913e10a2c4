/*
 * Stand-in for Google Play services' FusedLocationProviderClient (not served by Maven Central):
 * it hands on to Android's LocationManager, using the most accurate enabled provider.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

  private final LocationManager manager;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  private String provider(int priority) {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
    return manager.getBestProvider(criteria, true);
  }

  public Task<Location> getLastLocation() {
    Task<Location> task = new Task<>();
    String provider = provider(LocationRequest.PRIORITY_HIGH_ACCURACY);
    task.setResult(provider != null ? manager.getLastKnownLocation(provider) : null);
    return task;
  }

  public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
    Task<Void> task = new Task<>();
    String provider = provider(request.priority);
    // With no enabled provider nothing is registered and the callback never runs, yet the task
    // succeeds; Play services keeps the request and reports once a location is available.
    if (provider != null) {
      LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
      listeners.put(callback, listener);
      // fastestInterval is never read, and interval becomes LocationManager's minimum time; Play
      // services also honours the fastest interval.
      manager.requestLocationUpdates(provider, request.interval, 0, listener, looper != null ? looper : Looper.getMainLooper());
    }
    task.setResult(null);
    return task;
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    Task<Void> task = new Task<>();
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      manager.removeUpdates(listener);
    }
    task.setResult(null);
    return task;
  }
}
