/* Stand-in for Google Play services' LocationSettingsRequest (not served by Maven Central). */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LocationSettingsRequest {

  final List<LocationRequest> requests;

  LocationSettingsRequest(List<LocationRequest> requests) {
    this.requests = requests;
  }

  public static class Builder {
    private final List<LocationRequest> requests = new ArrayList<>();

    public Builder addAllLocationRequests(Collection<LocationRequest> requests) {
      this.requests.addAll(requests);
      return this;
    }

    public LocationSettingsRequest build() {
      return new LocationSettingsRequest(requests);
    }
  }
}
