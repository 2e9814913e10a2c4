/*
 * Stand-in for Google Play services' SettingsClient (not served by Maven Central): the settings
 * are met when Android's LocationManager has an enabled provider; otherwise the user is offered
 * the system's location settings.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

  public static final int RESOLUTION_REQUIRED = 6;

  private final Context context;

  SettingsClient(Context context) {
    this.context = context;
  }

  public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
    Task<LocationSettingsResponse> task = new Task<>();
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // The request is ignored and any enabled provider passes, whereas Play services checks the
    // settings against the requests' priorities.
    if (manager != null && !manager.getProviders(true).isEmpty()) {
      task.setResult(new LocationSettingsResponse());
    } else {
      PendingIntent settings = PendingIntent.getActivity(context, 0,
          new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
      task.setException(new ResolvableApiException(new Status(RESOLUTION_REQUIRED, settings)));
    }
    return task;
  }
}
