/* Stand-in for Google Play services' LocationResult (not served by Maven Central). */
package com.google.android.gms.location;

import android.location.Location;
import java.util.List;

public class LocationResult {

  private final List<Location> locations;

  public LocationResult(List<Location> locations) {
    this.locations = locations;
  }

  public List<Location> getLocations() {
    return locations;
  }
}
